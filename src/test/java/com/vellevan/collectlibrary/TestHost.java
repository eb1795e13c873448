package com.vellevan.collectlibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import javax.net.ssl.SSLContext;

import java.util.Locale;

import com.vellevan.collectlibrary.controls.DashboardLayout;
import com.vellevan.collectlibrary.helpers.FileUtils;
import com.vellevan.collectlibrary.helpers.SingletonReportHelper;
import com.vellevan.collectlibrary.helpers.WebServiceHelper;

import stubserver.StubServer;

/**
 * The base of the job tests, one test class per job or group of jobs: each class runs in its own JVM
 * (surefire reuseForks=false), as the app keeps process-wide state in static fields and runs its
 * dashboard once per process. The host around the app: the replacement server, a device with mounted storage
 * and playable media, and the user's steps that many jobs share (log in, open a dashboard icon,
 * download a program). Waits are bounded polls of the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp")
public abstract class TestHost {

	static StubServer server;

	interface Cond {
		boolean ok() throws Exception;
	}

	interface Steps {
		void run() throws Exception;
	}

	/** Runs the steps with this as the device's default locale, then puts the one before back. */
	static void inLocale(Locale locale, Steps steps) throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(locale);
		try {
			steps.run();
		} finally {
			Locale.setDefault(before);
		}
	}

	/** Starts the server; TLS is set up first, before the test's security providers come in. */
	@BeforeClass
	public static void startServer() throws Exception {
		SSLContext.getDefault().createSSLEngine();
		server = StubServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Device and app setup before the first screen: storage mounted, media playable, server address. */
	static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtils.initializeStorage();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		WebServiceHelper.setServiceAddress(server.serviceAddress());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds or ms have passed; returns whether it holds. */
	static boolean waitFor(Cond cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (cond.ok()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** The next activity the given one started, waited for. */
	static Intent started(final Activity from) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Cond() {
			public boolean ok() {
				return (next[0] = shadowOf(from).getNextStartedActivity()) != null;
			}
		}, 20000);
		assertNotNull("no activity started by " + from.getClass().getSimpleName(), next[0]);
		return next[0];
	}

	static <T extends Activity> T build(Class<T> type, Intent intent) {
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Types user and password on a new Login screen and presses OK. */
	static Login typeLogin(String user, String password) {
		return typeLogin(Robolectric.buildActivity(Login.class).setup().visible().get(), user, password);
	}

	/** Types user and password on the given Login screen and presses OK. */
	static Login typeLogin(Login login, String user, String password) {
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.okbutton).performClick();
		return login;
	}

	/** Logs in on the Login screen (device setup first) and returns the dashboard Login started. */
	static DashboardActivity login(String user, String password) throws Exception {
		device();
		DashboardActivity dash = build(DashboardActivity.class, started(typeLogin(user, password)));
		idle();
		return dash;
	}

	static DashboardActivity login() throws Exception {
		return login("alice", "alice123");
	}

	/** Taps the dashboard icon with this label and returns the intent it started. */
	static Intent tapIcon(DashboardActivity dash, String label) throws Exception {
		DashboardLayout icons = (DashboardLayout) dash.findViewById(R.id.dashboard_layout);
		for (int i = 0; i < icons.getChildCount(); i++) {
			View icon = icons.getChildAt(i);
			if (icon instanceof Button && ((Button) icon).getText().toString().replace('\n', ' ').equals(label)) {
				icon.performClick();
				return started(dash);
			}
		}
		throw new AssertionError("no icon " + label + " on " + text(icons));
	}

	static <T extends Activity> T open(DashboardActivity dash, int label, Class<T> type) throws Exception {
		return build(type, tapIcon(dash, dash.getString(label)));
	}

	/** Downloads the program through the Add screen: its row, then Yes. Returns the Add screen. */
	static AddTab downloadProgram(DashboardActivity dash, String program) throws Exception {
		final AddTab add = open(dash, R.string.label_tab_title_add, AddTab.class);
		clickRow(list(add, R.id.ListViewPrograms), program);
		yes();
		list(add, R.id.ListViewAsmnts);
		return add;
	}

	static AddTab downloadProgram(DashboardActivity dash) throws Exception {
		return downloadProgram(dash, "Field Inspections");
	}

	/** The activity's list with this id once it shows rows (waited for). */
	static ListView list(final Activity activity, final int id) throws Exception {
		waitFor(new Cond() {
			public boolean ok() {
				View list = activity.findViewById(id);
				return list instanceof ListView && ((ListView) list).getChildCount() > 0;
			}
		}, 60000);
		View list = activity.findViewById(id);
		assertTrue("no rows in " + text(activity.getWindow().getDecorView()) + " toast " + toast() + (list instanceof ListView
				? " adapter " + ((ListView) list).getAdapter() + " height " + list.getHeight() : ""),
				list instanceof ListView && ((ListView) list).getChildCount() > 0);
		return (ListView) activity.findViewById(id);
	}

	/** Taps the first list row whose text contains the given text. */
	static void clickRow(ListView list, String contains) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i)).contains(contains)) {
				list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + contains + " in " + text(list));
	}

	/** Picks the item starting with label in the latest list dialog. */
	static void clickItem(String label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].toString().startsWith(label)) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + label + " in " + java.util.Arrays.toString(items));
	}

	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the report's first assessment from the Add screen as the app starts it. */
	static ReportActivity newReport(AddTab add, String assessment) throws Exception {
		clickRow(list(add, R.id.ListViewAsmnts), assessment);
		return report(started(add));
	}

	/** Opens the report form the app started, once its questions are built. */
	static ReportActivity report(Intent started) throws Exception {
		final ReportActivity report = build(ReportActivity.class, started);
		assertTrue("report questions", waitFor(new Cond() {
			public boolean ok() {
				ListView l = (ListView) report.findViewById(R.id.detaillist);
				return l.getAdapter() != null && l.getAdapter().getCount() > 0;
			}
		}, 30000));
		return report;
	}

	/** The report form's row of this question, as the list draws it. */
	static View row(ReportActivity report, String question) {
		ListView l = (ListView) report.findViewById(R.id.detaillist);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View row = l.getAdapter().getView(i, null, l);
			if (text(row).startsWith(question + " | ")) {
				return row;
			}
		}
		throw new AssertionError("no question " + question);
	}

	/** Taps the answer button of the question row and returns the latest dialog. */
	static AlertDialog answer(ReportActivity report, String question) {
		// the form ignores taps in quick succession
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		row(report, question).findViewById(R.id.buttonAnswer).performClick();
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the answer into the question's text dialog. */
	static void type(ReportActivity report, String question, String value) {
		AlertDialog d = answer(report, question);
		editText(d.getWindow().getDecorView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the answer in the question's choice dialog. */
	static void choose(ReportActivity report, String question, String value) {
		AlertDialog d = answer(report, question);
		ListView l = d.getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (String.valueOf(l.getAdapter().getItem(i)).equals(value)) {
				shadowOf(d).clickOnItem(i);
				idle();
			}
		}
		if (d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	/** Fills the header fields and the answers a complete report needs. */
	static void fill(ReportActivity report, String subject) {
		type(report, "Subject", subject);
		choose(report, "Location Type", "Bridge");
		choose(report, "Operational Area", "North District");
		type(report, "Describe the site", "Deck cracked");
		choose(report, "Overall rating", "Fair");
	}

	/** Fills a new report's header and saves it as a draft. */
	static void saveDraft(AddTab add, String subject) throws Exception {
		ReportActivity report = newReport(add, "Site Survey");
		fill(report, subject);
		save(report);
	}

	/** The id of the report in the Reports list row showing this text. */
	static String guid(ListView reports, String text) {
		for (int i = 0; i < reports.getChildCount(); i++) {
			if (text(reports.getChildAt(i)).contains(text)) {
				return SingletonReportHelper.getInstance().getReportItemAtIndex(i).getRepHdrGuid();
			}
		}
		throw new AssertionError("no row " + text + " in " + text(reports));
	}

	/** The report as the server gives it to the app, once it holds the text (waited for). */
	static String onServer(final String guid, final String text) throws Exception {
		final String[] xml = new String[1];
		waitFor(new Cond() {
			public boolean ok() {
				xml[0] = WebServiceHelper.convertStreamToString(WebServiceHelper.getAssessment(guid, false, true).httpStream);
				return xml[0].contains(text);
			}
		}, 20000);
		return xml[0];
	}

	/** Runs this many IntentServices the app starts, one after the other, each on its own thread. */
	static void runServices(int count) throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent[] next = new Intent[1];
		while (count > 0) {
			assertTrue("service not started", waitFor(new Cond() {
				public boolean ok() {
					return (next[0] = shadowOf(app).getNextStartedService()) != null;
				}
			}, 20000));
			Class<?> type = Class.forName(next[0].getComponent().getClassName());
			if (android.app.IntentService.class.isAssignableFrom(type)) {
				android.app.IntentService service = Robolectric.buildIntentService(
						type.asSubclass(android.app.IntentService.class), next[0]).create().get();
				service.onStartCommand(next[0], 0, 1);
				Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
				shadowOf(worker).idle();
				idle();
				count--;
			}
		}
	}

	static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** Searches the server's Site Survey reports by subject and checks the found row out; returns the started intent. */
	static Intent checkOut(DashboardActivity dash, String subject, String row) throws Exception {
		SearchActivity search = open(dash, R.string.label_search, SearchActivity.class);
		search.findViewById(R.id.buttonSearchIn).performClick();
		clickItem(search.getString(R.string.label_subject));
		search.findViewById(R.id.buttonAssessment).performClick();
		clickItem("Site Survey");
		search.findViewById(R.id.buttonSearchText).performClick();
		AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(words).getView()).setText(subject);
		yes();
		search.findViewById(R.id.buttonSearch).performClick();
		clickRow(list(search, R.id.filterlist), row);
		clickItem(search.getString(R.string.label_checkout));
		yes();
		return started(search);
	}

	/** The text of the latest toast (the app's toasts carry their own views). */
	static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView());
	}

	/** The visible text of a view and its children. */
	static String text(View v) {
		StringBuilder b = new StringBuilder();
		text(v, b);
		return b.toString();
	}

	private static void text(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				text(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** Saves the report with its Save button and waits until it closes. */
	static void save(final ReportActivity report) throws Exception {
		report.findViewById(R.id.saveButton).performClick();
		assertTrue("report closed", waitFor(new Cond() {
			public boolean ok() {
				return report.isFinishing();
			}
		}, 20000));
	}

	/** The first row the query finds in the user's database, its columns joined by " | "; null when none. */
	static String stored(String sql, String... args) {
		android.database.Cursor c = com.vellevan.collectlibrary.helpers.UserHelper.getCurrentUserDB().getReadableDatabase().rawQuery(sql, args);
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			StringBuilder b = new StringBuilder(String.valueOf(c.getString(0)));
			for (int i = 1; i < c.getColumnCount(); i++) {
				b.append(" | ").append(c.getString(i));
			}
			return b.toString();
		} finally {
			c.close();
		}
	}

	/** Downloads the program through the dashboard's program menu and waits for "Update complete." */
	static void downloadFromMenu(final DashboardActivity dash, String program) throws Exception {
		final android.app.Dialog[] menu = new android.app.Dialog[1];
		// the menu lists the programs once the dashboard has fetched them (until then it fetches again)
		assertTrue("program menu", waitFor(new Cond() {
			public boolean ok() {
				menu[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				if (menu[0] == null || !menu[0].isShowing()) {
					shadowOf(dash).clickMenuItem(R.id.city_menu_item);
					idle();
					menu[0] = org.robolectric.shadows.ShadowDialog.getLatestDialog();
				}
				return menu[0] instanceof com.vellevan.collectlibrary.controls.LookupDialog && menu[0].isShowing();
			}
		}, 20000));
		clickRow((ListView) menu[0].findViewById(R.id.itemList), program);
		assertTrue("downloaded", waitFor(new Cond() {
			public boolean ok() {
				return (dash.getString(R.string.progress_update_complete) + " | ").equals(toast());
			}
		}, 30000));
	}

	/** Waits for the login's list of data sources. */
	static void dataSources() throws Exception {
		assertTrue("data source list", waitFor(new Cond() {
			public boolean ok() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && d.getListView() != null && d.getListView().getCount() > 0;
			}
		}, 20000));
	}

	/** Picks Camera and high resolution in the open picture menu, writes the photo the camera would take, and returns its file. */
	static java.io.File takePhoto(ReportActivity report) throws Exception {
		clickItem(report.getString(R.string.label_camera));
		clickItem(report.getString(R.string.camera_hi_res));
		Intent camera = started(report);
		assertTrue(camera.toString(), camera.getComponent().getClassName().equals(CameraActivity.class.getName()));
		java.io.File photo = new java.io.File(camera.getStringExtra("file_name"));
		photo.getParentFile().mkdirs();
		java.io.FileOutputStream out = new java.io.FileOutputStream(photo);
		android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return photo;
	}

	/** Taps the layer named so in the map's open layers dialog. */
	static void tapLayer(String name) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (((TextView) v).getText().toString().equals(name)) {
				v.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no layer " + name);
	}

	/** Connects the device to Wi-Fi. */
	static void wifi() {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
				android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Grants the location permission and gives the device a last-known GPS position. */
	static void lastKnownLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.8977);
		here.setLongitude(-77.0365);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Taps the dashboard icon with this label that turns the page; returns the text of the page it turns to. */
	static String turnPage(DashboardActivity dash, String label) {
		DashboardLayout icons = (DashboardLayout) dash.findViewById(R.id.dashboard_layout);
		for (int i = 0; i < icons.getChildCount(); i++) {
			if (icons.getChildAt(i) instanceof Button && ((Button) icons.getChildAt(i)).getText().toString().equals(label)) {
				icons.getChildAt(i).performClick();
				idle();
				return text(dash.findViewById(R.id.dashboard_layout));
			}
		}
		throw new AssertionError("no icon " + label + " on " + text(icons));
	}
}
