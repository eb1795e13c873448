/*
 * Shows one page of the home dashboard: a banner, a footer and a grid of launcher buttons, all
 * taken from AppHelper for the page number in the "index" argument. onCreateView inflates the
 * layout, then onActivityCreated reads the index and builds the page through buildUI, which calls
 * addViewToGroup for each icon. Each button's tag carries its icon position. onClick turns the
 * page index and that position into an Intent from AppHelper. It then either starts an activity or
 * asks the host, which must implement DashboardPageChanger, to switch pages.
 */
package com.vellevan.collectlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellevan.collectlibrary.controls.DashboardLayout;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.AppInfo;
import com.vellevan.collectlibrary.helpers.HomeScreen;
import com.vellevan.collectlibrary.helpers.LauncherIcon;

import java.util.ArrayList;

public class DashboardFragment extends Fragment implements View.OnClickListener {
    private DashboardLayout dashLayout;
	/**
	 * Host activity, set in onAttach and again in onActivityCreated; onClick uses it only for page
	 * switches.
	 */
	private DashboardPageChanger mCallback;
	/**
	 * Selects the entry in both AppHelper.ICONS and appInfo.homeScreen. It stays 0 when the
	 * "index" argument is absent, and in that case buildUI is not run.
	 */
	private int pageIndex;
	private View root;

	public interface DashboardPageChanger {
		public void setCurrentPage(int index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.dashboard_layout, null, false);
		// Resetting dashLayout to null lets onActivityCreated build the grid again for each newly
		// inflated view.
		dashLayout = null;
		return root;
	}
	
	/**
	 * Returns the view kept from onCreateView, which is null until that method runs.
	 */
	public View getView() {
		return root;
	}

	private void buildUI() {
		dashLayout = (DashboardLayout) root.findViewById(R.id.dashboard_layout);
		Context context = CollectApp.getCollectContext();
		
		AppInfo appInfo = AppHelper.appInfo;
		if (appInfo != null) {
			ArrayList<HomeScreen> homeScreen = appInfo.homeScreen;
			if (homeScreen != null) {
				HomeScreen currentScreen = homeScreen.get(pageIndex);
				if (currentScreen != null) {
					ImageView topBanner = (ImageView) root.findViewById(R.id.imageView1);
					if (topBanner != null) {
						String bannerString = currentScreen.banner;
						if (bannerString != null && !bannerString.isEmpty()) {
							// A lookup result of -1 hides the banner, as does a null or empty
							// banner name.
							int resId = AppHelper.getResDrawableId(AppHelper.drawClass, bannerString);
							if (resId != -1) {
								topBanner.setImageResource(resId);
								topBanner.setVisibility(View.VISIBLE);
							} else {
								topBanner.setVisibility(View.GONE);
							}
						} else {
							topBanner.setVisibility(View.GONE);
						}
					}
					
					TextView footview = (TextView) root.findViewById(R.id.textViewFooter);
					if(footview != null){
                        String footerString = currentScreen.footer;
                        if (footerString != null && !footerString.isEmpty()) {
                    footview.setText(footerString);
                    footview.setVisibility(View.VISIBLE);
                        } else
                            footview.setVisibility(View.GONE);
					}
				}
			}
		} else {
			// With no app info, neither the banner nor the footer has content, so both are hidden.
			ImageView topBanner = (ImageView) root.findViewById(R.id.imageView1);
			topBanner.setVisibility(View.GONE);
			TextView footview = (TextView) root.findViewById(R.id.textViewFooter);
			footview.setVisibility(View.GONE);
		}
		
		// Icons are added in list order and each keeps its list index as its position, so onClick
		// can ask AppHelper for the matching intent.
		for (int index = 0; index < AppHelper.ICONS.get(pageIndex).size(); index++) {
			LauncherIcon li = AppHelper.ICONS.get(pageIndex).get(index);
			
			if (li.imgId >= 0) {
				addViewToGroup(dashLayout, li, index, context);
			} else {
		 		View view = new TextView (context);
		 		dashLayout.addView(view);
			}
		}	

	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		
		try {
			// Fails at once with a ClassCastException naming the activity if the host does not
			// implement DashboardPageChanger.
			mCallback = (DashboardPageChanger) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement DashboardPageChanger");
		}

	}
		
	/**
	 * The page is built only when the arguments carry "index", and once per inflated view:
	 * dashLayout stays null until buildUI runs, and root must already be inflated.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null && getArguments().containsKey("index")) {
			pageIndex = getArguments().getInt("index");
			Activity act = getActivity();
			if (act != null) {
				try {
					mCallback = (DashboardPageChanger) act;
				} catch (ClassCastException e) {
					throw new ClassCastException(act.toString()
							+ " must implement DashboardPageChanger");
				}
			}
			if (dashLayout == null) {
				if (root != null) {
					buildUI();
				}
			}
		}
	}
	
	static class ViewHolder {
		public int position;
	}
	
	/**
	 * Builds one launcher button: a transparent rounded background, the icon scaled to a square
	 * above the label, a text size chosen from screen size and density, and a fixed width taken
	 * from the column count.
	 */
	private void addViewToGroup(DashboardLayout viewGroup, final LauncherIcon launchIcon, final int position, Context context) {
		// we can cast this to the individual child view if we need to access it uniquely
		Button  btn = new Button(context); 
		
		ViewHolder holder = new ViewHolder();
		holder.position = position;
		
		final int border = 30;
		float[] outerR = new float[] {border,border, border,border, border,border, border,border};
		RoundRectShape rr = new RoundRectShape(outerR, null, null);

		ShapeDrawable bg = new ShapeDrawable(rr);
		bg.getPaint().setColor(Color.TRANSPARENT);
		bg.getPaint().setAlpha(0);
		
	
		// Every space becomes a line break, so each word of the label sits on its own line.
		btn.setText(launchIcon.text.replace(' ', '\n'));
		btn.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small );
		btn.setBackgroundDrawable(bg);
		
		int textColor = getResources().getColor(R.color.primaryColor);
		btn.setTextColor(textColor);
		btn.setGravity(Gravity.CENTER);
		btn.setTag(holder);
		btn.setTypeface(Typeface.DEFAULT_BOLD);
	 		
    	Resources r = CollectApp.getCollectResources();
  		DisplayMetrics metrics = r.getDisplayMetrics();

  		// imgId must name a bitmap drawable, because it is cast to BitmapDrawable to get a bitmap
  		// to scale.
  		Drawable drawable = r.getDrawable(launchIcon.imgId);
  		Bitmap b = null;
  		if (drawable != null) {
  			b = ((BitmapDrawable)drawable).getBitmap();
  		}
        // Square icon edge in pixels. Example: a normal-size screen at medium density with 12
        // icons keeps 90 px with text size 12, while a large screen wider than 720 px gets 100 px
        // with size 20.
        int bitDimension = 90;
 		int scrnSizeMask = 0;
		Configuration config = getResources().getConfiguration(); 
		scrnSizeMask = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK; 
		if (scrnSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE || scrnSizeMask == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			if (metrics.widthPixels > 720) {
   				bitDimension = 100;
   		        btn.setTextSize(20);
			} else if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
   				bitDimension = 80;
   		        btn.setTextSize(12);
			} else {
	   			// bitDimension is already 90, so on this branch the icon count changes only
	   			// nothing; the text size is 18 either way.
	   			if (AppHelper.ICONS.get(pageIndex).size() <= 9) {
	   				bitDimension = 90;
				}
   		        btn.setTextSize(18);
			}
		}
		else {
			if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH ||
					metrics.densityDpi == DisplayMetrics.DENSITY_XXXHIGH) {
   				bitDimension = 80;
   		        btn.setTextSize(12);
			} else {
	   			if (AppHelper.ICONS.get(pageIndex).size() <= 9) {
	   				bitDimension = 90;
	   		        btn.setTextSize(18);
				} else {
	   		        btn.setTextSize(12);
				}
			}
		}
        
  		if (b != null) {
	 		// The bitmap is scaled with filtering to a bitDimension square, whatever the source
	 		// aspect ratio.
	 		Bitmap scaled = Bitmap.createScaledBitmap(b, bitDimension, bitDimension, true);
	 		Drawable d = new BitmapDrawable(getResources(), scaled);
	 		
	 		btn.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
	 		
  		}

  		// pick the number of columns from the icon count
  		
  		int iconColumn = 0;
  		
  		// The column count favours values that divide the icon count evenly, so that rows fill up.
  		// Tablets: 20 icons give 5, 12 give 4, 9 give 3, 17 give 5, 11 give 4 and 7 give 3.
  		boolean tablet = getResources().getBoolean(R.bool.isTablet);
  		int numItems = (int)AppHelper.ICONS.get(pageIndex).size();
  		if(tablet) { 

			if((numItems % 5 == 0) && (numItems > 15))
  		 	{ 
				iconColumn = 5;
			} 
  		 	else if(numItems % 4 == 0)
  		 	{ 
				iconColumn = 4;
			}
  		 	else if(numItems % 3 == 0)
  		 	{ 
				iconColumn = 3;
			}
  		 	else if(numItems > 15)
  		 	{ 
				iconColumn = 5;
			} 
			else if(numItems > 10)
  		 	{ 
				iconColumn = 4;
			}
			else {
				iconColumn = 3;
			}
  		
  	    } else { 
				if(numItems % 4 == 0)
  				{ 
					iconColumn = 4;
				}
  				else if(numItems % 5 == 0)
  				{ 
					// On phones, a multiple of 5 that is not a multiple of 4 gives numItems / 5
					// columns: 5 icons give 1, 10 give 2 and 15 give 3.
					iconColumn = numItems / 5;
				}
				else if(numItems % 3 == 0)
  				{ 
					iconColumn = 3;
				}
				else if(numItems > 15)
  		 		{ 
					iconColumn = 5;
				} 
			else if(numItems > 10)
  		 	{ 
				iconColumn = 4;
			}
			else { 
				iconColumn = 3;
			} 
  		}  
		// Each column gets an equal share of the screen width after 10 px per column is taken off;
		// for 720 px and 4 columns that is (720 - 40) / 4 = 170 px. Every branch gives at least 1
		// column, so the division is defined.
		int minWidth = (metrics.widthPixels - (iconColumn * 10)) / iconColumn;
  		btn.setMaxWidth( minWidth );
        btn.setMinWidth( minWidth );
        btn.setOnClickListener(this);
       
        viewGroup.addView(btn);
	}

	 @Override 
	 public void onClick(View view) { 
		 // The tag set in addViewToGroup gives the icon's list position on this page.
		 ViewHolder vh = (ViewHolder) view.getTag();

		 final Activity act = getActivity();
		 final Intent intent = AppHelper.getIntent(pageIndex, vh.position);
		 // An intent carrying request_code is started for a result with request code 1, using the
		 // slide transition.
		 if (act != null && intent.hasExtra("request_code")) {
			 Runnable runnable = new Runnable() {
                 public void run() {

                	 act.startActivityForResult(intent, 1);
                	 act.overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in); 
                	 
                 }
			 };
			 act.runOnUiThread(runnable);
		 }
		 else if(act != null) {
			// A currentPage extra means switching dashboard pages through the host instead of
			// starting an activity; nothing happens if mCallback is null.
			if (intent.hasExtra("currentPage")) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					final int page = extras.getInt("currentPage");
					if (mCallback != null) {
						Runnable runnable = new Runnable() {
	                         public void run() {
	                        	 mCallback.setCurrentPage(page);
	                         }
	        			 };
	        			 act.runOnUiThread(runnable);
					}
				}
			} else {
				Runnable runnable = new Runnable() {
                    public void run() {
                   	 // Intents marked with prefsIntent are started for
                   	 // SettingsActivity.REQUEST_CODE_SETTINGS so the host gets their result; all
                   	 // other intents start plainly.
                   	 if (intent.hasExtra("prefsIntent")) {
                   		 act.startActivityForResult(intent, SettingsActivity.REQUEST_CODE_SETTINGS);
                   	 } else {
                   		 act.startActivity(intent);
                   	 }
                   	 act.overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in); 
                    }
       			 };
       			 act.runOnUiThread(runnable);
			}
		}
	 }

}
