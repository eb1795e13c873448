/*
 * Loads the app's layout from raw JSON resources with Gson into static state, turns each
 * configured shortcut into a launcher icon with an intent, and builds dashboard pages, menus and
 * preference menus from those icons; it also wraps shared-preference reads and writes for theme,
 * storage and camera preview size, and resolves drawable and string ids by reflection.
 * initAppConfig must run first, since it sets the resource ids and classes that
 * buildConfigContent, getUserConfig and shortcutToLauncher read, and it fills appInfo, ICONS and
 * dashFragList. buildMenu, buildPrefsMenu, getIconList, getFragment, getIntent and getTitleString
 * then read that shared state by page or menu index.
 */
package com.vellevan.collectlibrary.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Display;

import com.google.gson.Gson;
import com.vellevan.collectlibrary.AddTab;
import com.vellevan.collectlibrary.AlertTab;
import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.DashboardActivity;
import com.vellevan.collectlibrary.DashboardFragment;
import com.vellevan.collectlibrary.FullScreenImage;
import com.vellevan.collectlibrary.HealthTab;
import com.vellevan.collectlibrary.MapTab;
import com.vellevan.collectlibrary.MessagingTab;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.ReportActivity;
import com.vellevan.collectlibrary.SearchActivity;
import com.vellevan.collectlibrary.SettingsActivity;
import com.vellevan.collectlibrary.ViewTab;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AppHelper {

	
	public static final String PREF_IMAGE = "image_preference";
	public static final String PREF_MESSAGE = "message_preference";
	public static final String PREF_THEME = "theme_preference";
	public static final String PREF_IMAGE_CHUNK = "chunkSize";
	public static final String PREF_SERVICE_VERSION = "serviceVersionPref";
	public static final String PREF_VERSION = "versionPref";
	public static final String PREF_CALL_GRT = "callGrt";
	public static final String PREF_EMAIL_GRT = "emailGRT";
	public static final String PREF_SEND_LOG_2GRT = "sendLog2GRT";
	public static final String PREF_DEVICE_NAME = "DeviceName";
	public static final String PREF_DEVICE_ID = "DeviceId";
	public static final String PREF_CURRENT_USER = "sUreaNem";
	public static final String PREF_CURRENT_PASS = "aPssowdr";
	public static final String PREF_DATA_SRC = "adatoSruec";
	public static final String PREF_SVCADD = "eSvrciAedderss";
	public static final String PREF_CURRENT_PROG = "CurrentProgram";
	public static final String PREF_SYNC_MSGS = "syncMessages";
	public static final String PREF_SYNC_REQUEST = "syncLastRequest";
	public static final String PREF_SYNC_RESPONSE = "syncLastResponse";
	public static final String PREF_SYNC_TIMEOUTS = "syncTimeouts";
	public static final String PREF_SYNC_ASMNTS = "syncAssessments";
	public static final String PREF_PREVIEW_WIDTH = "camera_preview_width";
	public static final String PREF_PREVIEW_HEIGHT = "camera_preview_height";
	public static final String PREF_USE_EXTERNAL_STORAGE = "useExternalStorage";
	/**
	 * -1 means not yet computed; getCameraPreview fills this and cameraWidth once, and
	 * saveCameraPreview overwrites both.
	 */
	public static int cameraHeight = -1;
	
	public static int cameraWidth = -1;
	/**
	 * When false, initAppConfig also loads user info, and buildMenu adds a "Log Out" entry only
	 * when this is true.
	 */
	public static boolean isCollectApp = false;
	public static int configResourceId = -1;
	public static int homeResourceId = -1;
	/**
	 * App-side classes searched by reflection: drawClass after the library's drawables,
	 * stringClass before the library's strings.
	 */
	public static Class<?> drawClass = null;
	public static Class<?> stringClass = null;
	/**
	 * One icon list per dashboard page, kept in step with dashFragList so the same index gives a
	 * page's icons and its fragment.
	 */
	public static final ArrayList<ArrayList<LauncherIcon>> ICONS =
			new ArrayList<ArrayList<LauncherIcon>>(10);
	public static AppInfo appInfo = null;
	private static final ArrayList<DashboardFragment> dashFragList = 
			new ArrayList<DashboardFragment>(10);
	public static int gcmProjNum = -1;
	/**
	 * Cached theme preference; isDarkTheme() reads the preference only while this is null, and
	 * applySharedTheme replaces it.
	 */
	private static String themeName;


 	public static boolean isUseExternalStorage() {
    	Context ctx = CollectApp.getCollectContext();
		SharedPreferences prefs =
 	                PreferenceManager.getDefaultSharedPreferences(ctx);
 	    // Defaults to true when the preference was never written, so external storage is used
 	    // until setUseInternalStorage stores false.
 	    boolean retVal = prefs.getBoolean(PREF_USE_EXTERNAL_STORAGE, true);
 	    return retVal;
 	}
 

	public static void setUseInternalStorage () {
    	Context ctx = CollectApp.getCollectContext();

    	SharedPreferences prefs =
    			PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putBoolean(PREF_USE_EXTERNAL_STORAGE, false);
	    // commit writes synchronously, so the value is stored before FileUtils.initializeStorage
	    // is called.
	    edit.commit();     
	    
		FileUtils.initializeStorage();
    }
    
 	public static int getThemeResource(String themeString) {
 		// Only a string equal to the dark-theme resource gives BlackTheme; empty, null or any
 		// other value gives LightTheme.
 		int retVal = isDarkTheme(themeString) ? 
 				R.style.BlackTheme : R.style.LightTheme;
 		return retVal;
 	}
 	 
  	public static boolean isDarkTheme(String theme) {
 		final Context ctx = CollectApp.getCollectContext();
 		final boolean retVal = ctx.getString(R.string.theme_dark).equals(theme);
 		
  		return retVal;
  	}  	
 	
 	public static String getTheme(Activity act) {
 	    SharedPreferences prefs =
 	                PreferenceManager.getDefaultSharedPreferences(act);
 	    final String themePref = prefs.getString(PREF_THEME, "");
 	    return themePref;
 	}

	/**
	 * After the first call the cached name is reused, so a theme change written elsewhere is not
	 * seen here until applySharedTheme runs.
	 */
	public static boolean isDarkTheme() {
		if (themeName == null) {
			final Context ctx = CollectApp.getCollectContext(); 
			SharedPreferences prefs =
		                PreferenceManager.getDefaultSharedPreferences(ctx);
		    final String themePref = prefs.getString(PREF_THEME, "");
		    themeName = themePref;
		} 
 		return isDarkTheme(themeName);
	}
 	
 	public static void applySharedTheme(Activity act) {
 	    SharedPreferences prefs =
 	                PreferenceManager.getDefaultSharedPreferences(act);
 	    final String activeTheme = prefs.getString(PREF_THEME, "");
 	    final Context ctx = CollectApp.getCollectContext(); 

 	    // The test is on the light-theme string, so empty or unknown values select BlackTheme
 	    // here, the reverse default of getThemeResource.
 	    int resId = ctx.getString(R.string.theme_light).
 				equals(activeTheme) ?
 	    		R.style.LightTheme : R.style.BlackTheme;

 		act.setTheme(resId);
 		// An empty stored theme (the "" default on first run) is saved as the dark theme, matching
 		// the BlackTheme just applied.
 		if (activeTheme != null && activeTheme.isEmpty()) {
 		    SharedPreferences.Editor edit = prefs.edit();
 		    edit.putString(AppHelper.PREF_THEME, 
 		    		ctx.getString(R.string.theme_dark));
 		    edit.commit();    
 		}
 		// themeName holds the value read at the top of this call, not the one just written above.
 		themeName = activeTheme;
 	} 
 	
	public static void saveCameraPreview(Activity act, int width, int height) { 
		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(act);
		
		// Each size is committed by its own editor; the static fields are updated too so this
		// process keeps the same values.
		prefs.edit().putInt(PREF_PREVIEW_WIDTH, width).commit();
		prefs.edit().putInt(PREF_PREVIEW_HEIGHT, height).commit();
		
		cameraHeight = height; 
		cameraWidth = width;
	}
	

	public static int[] getCameraPreview(Activity act) {
		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(act);

		// Computed once per process: the largest camera preview size that fits the display, or the
		// display size when none is found.
		if (cameraHeight == -1) {
			Camera.Size bestSize = getBestPreviewSize(act);
			Display display = act.getWindowManager().getDefaultDisplay();
			cameraWidth  = bestSize != null ? bestSize.width : display.getWidth();
			cameraHeight = bestSize != null ? bestSize.height : display.getHeight();
		}
		
		// Stored preferences win and the computed sizes are only defaults; for example a saved
		// 640x480 returns {640, 480} whatever the camera supports.
		Integer width = prefs.getInt(PREF_PREVIEW_WIDTH, cameraWidth);
		Integer height = prefs.getInt(PREF_PREVIEW_HEIGHT, cameraHeight);
		 
		int[] parameters = new int[] {width, height};
		
		return parameters;
	}

	// Largest supported preview size that fits on the display
	private static Camera.Size getBestPreviewSize(Activity act) {
		// Returns null when no size fits or when opening the camera or reading its parameters
		// throws, since exceptions are swallowed. Example: display 1280x720 with sizes 1920x1080,
		// 1280x720 and 640x480 rejects the first, and 1280x720 (area 921600) beats 640x480 (area
		// 307200); equal areas keep the earlier size.
		Camera.Size result=null;
		Display display = act.getWindowManager().getDefaultDisplay();

		try {
		Camera camera = Camera.open();
		Camera.Parameters p=camera.getParameters(); 
	   
			for (Camera.Size size : p.getSupportedPreviewSizes()) {
			  if (size.width<=display.getWidth()) {
			    if (size.height<=display.getHeight()) {
			      if (result==null) {
			        result=size;
			      }
			      else {
			        int resultArea=result.width*result.height;
			        int newArea=size.width*size.height;
			        
			        if (newArea>resultArea) result=size;
			      }
			    }
			  }
			}
			// Releases the camera so the preview code can open it afterwards.
			camera.release();
		} catch (Exception e) {
		}
		
		return(result);
	}
  
	// Looks in the library's drawables first, then in the app's
	public static int getResDrawableId(Class<?> appClass, String variableName) {
		// -1 marks "not found". getInt on a static field ignores its argument, so passing the
		// Field itself works; a null or unknown name throws and is caught, moving on to appClass.
		int retVal = -1;
		
		try {
			Field idField = R.drawable.class.getDeclaredField(variableName);
		    retVal = idField.getInt(idField);
		} catch (Exception e) {
		} finally {
			// The finally block runs after a success too, but the -1 check skips the app lookup
			// once the library has the drawable.
			if (retVal == -1) {
				try {
					Field idField = appClass.getDeclaredField(variableName);
		    		       retVal = idField.getInt(idField);
		        } catch (Exception e) {
		        }
			}
		}
		return retVal;
    }
    
    
    // Looks in the app's strings first, then in the library's
    public static int getResStringId(Class<?> appClass, String variableName) {
    	// The app's string class is searched first, so an app string overrides a library string of
    	// the same name; if neither has it the trace is printed and -1 returned.
    	int retVal = -1;
    	
		try {
			Field idField = appClass.getDeclaredField(variableName);
		    retVal = idField.getInt(idField);
		} catch (Exception e) {
		} finally {
			if (retVal == -1) {
				try {
					Field idField = R.string.class.getDeclaredField(variableName);
		    		       retVal = idField.getInt(idField);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	retVal = -1;
		        }
			}
		}
		
		return retVal;
    }
    
    public static String getResString(Class<?> appClass, String resStringName) {
    	// Falls back to the name itself, so a shortcut named "Add" with no string resource shows
    	// "Add".
    	String retVal = resStringName;
    	int resId = AppHelper.getResStringId(appClass, resStringName);
    	if (resId != -1) {
    	    Resources resources = CollectApp.getCollectResources();
            retVal = resources.getString(resId);
		} 

    	return retVal;
    }
    
    public static void initAppConfig(boolean isCollect, int cfgResId, 
    		int userInfoResId, int gcmProjNum,
    		Class<?> drawCls, Class<?> strCls) {
    	isCollectApp = isCollect;
    	// cfgResId becomes homeResourceId, read by buildConfigContent, and userInfoResId becomes
    	// configResourceId, read by getUserConfig.
    	homeResourceId = cfgResId;
    	configResourceId = userInfoResId;
    	drawClass = drawCls;
    	stringClass = strCls;
    	AppHelper.gcmProjNum = gcmProjNum;
    	
    	// User info is loaded before the layout so service and user settings exist when shortcuts
    	// are built.
    	if (!isCollectApp) {
    		AppHelper.getUserConfig();
    	}
    	// buildConfigContent appends without clearing, so a second initAppConfig call adds another
    	// set of pages; reloadConfigContent clears first.
    	buildConfigContent();
    }

	private static void buildConfigContent() {
		Gson gson = new Gson();
		
		// Any failure, such as a missing resource, bad JSON or a null homeScreen list, is printed
		// and leaves the pages built so far.
		try {

			InputStream inputStream = CollectApp.getCollectResources().openRawResource(
					homeResourceId);
			InputStreamReader in = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(in);
			
			appInfo = gson.fromJson(br, AppInfo.class);
						
			// Screens with a null or empty shortcut list get no page, so ICONS and dashFragList
			// count only non-empty screens while the fragment's "index" argument keeps the
			// position i. Example: screens [A with none, B with two] give one page at 0 whose
			// fragment has index 1.
			for (int i = 0; i < appInfo.homeScreen.size();i++) {
				if ((appInfo.homeScreen.get(i).shortcuts != null) && (appInfo.homeScreen.get(i).shortcuts.size()>0)) {
					ArrayList<LauncherIcon> iconList = 
							new ArrayList<LauncherIcon>(10);
					
					DashboardFragment dashfrag = new DashboardFragment();
					Bundle args = new Bundle();
			        args.putInt("index", i);
			        dashfrag.setArguments(args);

					// Null shortcuts and those shortcutToLauncher cannot turn into an icon are
					// dropped, so a page may hold fewer icons than shortcuts, or none.
					for (Shortcut s : appInfo.homeScreen.get(i).shortcuts) {
						if (s != null) {
							LauncherIcon li = shortcutToLauncher(s);
							if (li != null) {
								iconList.add(li);
							}
						}
					}
					
					AppHelper.ICONS.add(iconList);
					dashFragList.add(dashfrag);
				}
			
			}

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void reloadConfigContent() {
		// getIconList hands out these lists themselves, so clearing them empties any list a caller
		// still holds instead of leaving it stale.
		for(List<LauncherIcon> iconList: AppHelper.ICONS) {
			iconList.clear();
		} 

		AppHelper.ICONS.clear();
		dashFragList.clear();

		buildConfigContent();
	}
	
	/**
	 * Builds one titled group per non-null prefsMenu entry; an icon whose intent targets myObj's
	 * own class is left out, so a screen does not list itself.
	 */
	public static List<Pair<String, List<LauncherIcon>>> buildPrefsMenu(Object myObj) {
		List<Pair<String, List<LauncherIcon>>> retVal = 
				new ArrayList<Pair<String, List<LauncherIcon>>>(10);
		
		for (int menuIdx = 0; menuIdx < appInfo.prefsMenu.size(); menuIdx++) {
			AppMenuItem ami = AppHelper.appInfo.prefsMenu.get(menuIdx);
			if (ami != null) {
				List<LauncherIcon> iconList = 
						new ArrayList<LauncherIcon>(10);  
				for (int subIdx = 0; subIdx < ami.items.size(); subIdx++) {
					Shortcut s = ami.items.get(subIdx);
					
					if (s != null) {
						LauncherIcon li = shortcutToLauncher(s);
						if (li != null) {
							boolean addToList = true;
							
							// Intents without a component, such as type 3 link intents, and all
							// icons when myObj is null, are always kept.
							if ((li.intent != null) && 
									(li.intent.getComponent() != null) && 
									(myObj != null) && 
									(myObj.getClass() != null) &&
									(myObj.getClass().getName() != null))   {
								final String clsName = li.intent.getComponent().getClassName();
								final String objName = myObj.getClass().getName();
								
								addToList = !objName.equals(clsName);
							}
							
							if (addToList) {
								iconList.add(li);
							}
						}
					}
				}
				
				// A group is added even when every item was filtered out, so callers may get an
				// empty icon list under a title.
				retVal.add(new Pair<String, List<LauncherIcon>>(ami.title,iconList));
			}
		}
		return retVal;
	}

	/**
	 * Same filtering as buildPrefsMenu but over appInfo.menu, with a leading entry that has no
	 * intent.
	 */
	public static List<Pair<String,  List<LauncherIcon>>> buildMenu(Object myObj) {
		List<Pair<String, List<LauncherIcon>>> retVal = 
				new ArrayList<Pair<String, List<LauncherIcon>>>(10);
		
		for (int menuIdx = 0; menuIdx < appInfo.menu.size(); menuIdx++) {
			AppMenuItem ami = AppHelper.appInfo.menu.get(menuIdx);
			if (ami != null) {
				List<LauncherIcon> iconList = 
						new ArrayList<LauncherIcon>(10);  
				// Outside DashboardActivity only group 0 gets "Home"; inside DashboardActivity in
				// the collect app every group gets "Log Out" instead.
				if ((menuIdx == 0)  && 
						!(myObj instanceof DashboardActivity)) { 
					iconList.add(new LauncherIcon(R.drawable.edit_white, "Home",null));
				} else if ((myObj instanceof DashboardActivity) && 
						AppHelper.isCollectApp) {  
					iconList.add(new LauncherIcon(R.drawable.edit_white, "Log Out",null));
				}
				for (int subIdx = 0; subIdx < ami.items.size(); subIdx++) {
					Shortcut s = ami.items.get(subIdx);
					if (s != null) {
						LauncherIcon li = shortcutToLauncher(s);
						if (li != null) {
							
							boolean addToList = true;
							
							if ((li.intent != null) && 
									(li.intent.getComponent() != null) && 
									(myObj != null) && 
									(myObj.getClass() != null) &&
									(myObj.getClass().getName() != null))   {
								final String clsName = li.intent.getComponent().getClassName();
								final String objName = myObj.getClass().getName();
								addToList = !objName.equals(clsName);
							}
							
							if (addToList) {
								iconList.add(li);
							}
						}
					}
				}
				
				retVal.add(new Pair<String, List<LauncherIcon>>(ami.title,iconList));
			}
		}
		return retVal;
	}
	
	public static ArrayList<LauncherIcon> getIconList(int pageNum) {
		// Returns the stored list, not a copy; a page outside 0..ICONS.size()-1 makes
		// ArrayList.get throw rather than return null.
		return ICONS.get(pageNum);
	}
	
	public static Fragment getFragment(int pageNum) { 
		// Returns null for any page outside 0..size-1 instead of throwing.
		return dashFragList != null && dashFragList.size() > pageNum && pageNum >= 0 ? dashFragList.get(pageNum) : null;
		
	}

	public static Intent getIntent(int pageNum, int position) {
		Intent retVal = null;
		// A page or position out of range throws from ArrayList.get; a placeholder icon gives a
		// null intent.
		ArrayList<LauncherIcon> icons = ICONS.get(pageNum);
		if (icons != null) {
			LauncherIcon launcherIcon = icons.get(position);
			if (launcherIcon != null) {
				retVal = launcherIcon.intent;
			}
		}
		return retVal;
	}
	
	public static String getTitleString(int pageNum) {
		String retVal = null;
		// Indexes appInfo.homeScreen directly, including screens that got no page in
		// buildConfigContent; null for an out-of-range index or null entry.
		ArrayList<HomeScreen> homeScreens = AppHelper.appInfo.homeScreen;
		if ((homeScreens != null) && (pageNum >= 0) &&
				(pageNum < homeScreens.size())) {
			HomeScreen home = homeScreens.get(pageNum);
			if (home != null) {
				retVal = home.title;
			}
		}
		return retVal;
	}
	
	private static LauncherIcon shortcutToLauncher(Shortcut s) {
		// Type 1 opens an assessment report, 2 a named built-in screen, 3 a URL, 4 a full-screen
		// image, and any other type a dashboard page whose number is the link. Types 1 to 3 return
		// null when unresolved; type 4 and other types return a placeholder icon (-1, "", null)
		// when img has no drawable.
		LauncherIcon retVal = null;
		boolean mapsAvailable = DeviceHelper.mapsAvailable(null);
		int resid = -1;
		if (s.type == 1) {
			// Example: link "3.12" gives program 3 and assessment 12; a link without exactly one
			// dot gives no icon, and non-numeric parts throw NumberFormatException out of this
			// method.
			final String[] ids = s.link.split("\\.");
			if (ids.length == 2) {
				final int pid = Integer.parseInt(ids[0]);
				final int aid = Integer.parseInt(ids[1]);
				final AssessmentItem asmntItem = 
						AssessmentHelper.getAssessmentById(pid, aid);
				if (asmntItem != null) {
					final Intent asmntInt = 
							new Intent(CollectApp.getCollectContext(), 
									ReportActivity.class);
					asmntInt.putExtra("request_code", 1);
					asmntInt.putExtra("program_id", asmntItem.getProgramId());
					asmntInt.putExtra("sector_id", asmntItem.getSectorId());
					asmntInt.putExtra("assessment_id", asmntItem.getAssessmentId());
					asmntInt.putExtra("key", 2);
			    	asmntInt.putExtra("value", "");
			    	// Defaults to edit_white; a non-empty img that names no drawable still yields
			    	// an icon, with id -1.
			    	int resId = R.drawable.edit_white;
			    	if ((s.img != null) && (!"".equals(s.img)))
		    		{
						resId = AppHelper.getResDrawableId(drawClass, s.img);
					} 
			    	retVal = new LauncherIcon(resId,
							asmntItem.getAssessmentName(),asmntInt);
				}
			}
		} else if (s.type == 2) {
			Intent intent = null;
			// Only the Map screen sets this false, so its icon is kept only when maps are
			// available.
			boolean mapOk = true;
			final String name = AppHelper.getResString(stringClass, s.name);
			
			// A link matching none of these names leaves intent null and no icon is made.
			if ("Add".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),AddTab.class);
				intent.putExtra("Title", name);
			} else if ("View".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),ViewTab.class);
				intent.putExtra("Title", name);
			} else if ("Map".equals(s.link)) {
				mapOk = false;
				intent = new Intent(CollectApp.getCollectContext(),MapTab.class);
				intent.putExtra("Title", name);
			} else if ("Search".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),SearchActivity.class);
				intent.putExtra("Title", name);
			} else if ("Messaging".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),MessagingTab.class);
				intent.putExtra("Title", name);
			} else if ("Status".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),HealthTab.class);
				intent.putExtra("Title", name);
			} else if ("Alerts".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),AlertTab.class);
				intent.putExtra("Title", name);
			} else if ("Preferences".equals(s.link)) { 
				intent = new Intent(CollectApp.getCollectContext(),SettingsActivity.class);
			    intent.putExtra("prefsIntent", 55);
				intent.putExtra("Title", name);
			} 
			
			if (intent != null) {
				// Type 2 icons need a drawable for img; without one the shortcut is dropped.
				resid = AppHelper.getResDrawableId(drawClass, s.img);
				if ((resid != -1) && (mapOk || mapsAvailable)) {
					retVal = new LauncherIcon(resid, name, intent);
				}
			}
			
		} else if (s.type == 3) {
			// open link
			resid = AppHelper.getResDrawableId(drawClass, s.img);
			if (resid != -1) {
				final Intent newsInt = 
						new Intent(Intent.ACTION_VIEW);
				final String name = AppHelper.getResString(stringClass, s.name);
				newsInt.setData(Uri.parse(s.link));
		    	retVal = new LauncherIcon(resid, name,newsInt);
			}
		} else if (s.type == 4) {
			//show image intent
			resid = AppHelper.getResDrawableId(drawClass, s.img);
			if (resid != -1) {
				final Intent picInt = 
						new Intent(CollectApp.getCollectContext(),
								FullScreenImage.class);
				final String name = AppHelper.getResString(stringClass, s.name);
				// Here link names the drawable to show full screen; an unknown name passes -1 as
				// the extra.
				final int resId = AppHelper.getResDrawableId(drawClass, s.link);
				picInt.putExtra(FullScreenImage.FS_IMAGE_ID,resId);
		    	retVal = new LauncherIcon(resid, name,picInt);
			} else {
				retVal = new LauncherIcon(-1,"",null); 
			}
		} else {
			// open dashboard page
			resid = AppHelper.getResDrawableId(drawClass, s.img);
			if (resid != -1) {
				final Intent picInt = 
						new Intent(CollectApp.getCollectContext(),
								DashboardActivity.class);
				final String name = AppHelper.getResString(stringClass, s.name);
				// link must be a whole number page index, or Integer.parseInt throws
				// NumberFormatException.
				picInt.putExtra("currentPage",
						Integer.parseInt(s.link));
		    	retVal = new LauncherIcon(resid, name,picInt);
			} else {
				retVal = new LauncherIcon(-1,"",null); 
			}
		}
		return retVal;
	}
	
	private static void getUserConfig() {
		// Values from the JSON only fill settings whose getters return null, so stored service
		// address, data source and user are not overwritten.
		Gson gson = new Gson();
		try {
			InputStream inputStream = CollectApp.getCollectResources().openRawResource(
					configResourceId);
			InputStreamReader in = new InputStreamReader(inputStream);
			BufferedReader br = new BufferedReader(in);
			
			UserInfo userInfo = gson.fromJson(br, UserInfo.class);			
			// The device id is set on every call, before the other settings.
			DeviceHelper.setDeviceID(DeviceHelper.getDeviceId());
			if (WebServiceHelper.getServiceAddress() == null) {
				WebServiceHelper.setServiceAddress(userInfo.serviceadd);
			}
			
			if (WebServiceHelper.getDataSource() == null) {
				WebServiceHelper.setDataSource(userInfo.datasource);
			}
			if (UserHelper.getCurrentUsername() == null) {
				UserHelper.setCurrentUser(userInfo.username,userInfo.password);
			}
			
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
