/*
 * Activity screen where the user builds a search from button-chosen values and shows the matching
 * report items newest first. The button labels are the state: a placeholder string means "not
 * chosen yet", and each chooser dialog rewrites its button, then calls checkForSearchReady to
 * colour the search button and clearFilterAdapter to drop results that no longer match. The search
 * click packs the choices into a ReportFilterReq and hands it to ReportHelper, whose done-listener
 * closes the wait dialog and passes the items to handleFilterDone. The question list is read on a
 * background thread and shown through runOnUiThread. A navigation drawer built in onCreate gives
 * links to other screens.
 */
package com.vellevan.collectlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.vellevan.collectlibrary.controls.AmazingListView;
import com.vellevan.collectlibrary.helpers.AppHelper;
import com.vellevan.collectlibrary.helpers.AssessmentHelper;
import com.vellevan.collectlibrary.helpers.AssessmentItem;
import com.vellevan.collectlibrary.helpers.InputHelper;
import com.vellevan.collectlibrary.helpers.LauncherIcon;
import com.vellevan.collectlibrary.helpers.ProgramDBHelper;
import com.vellevan.collectlibrary.helpers.ProgramHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper;
import com.vellevan.collectlibrary.helpers.ReportHelper.OnFilterDoneListener;
import com.vellevan.collectlibrary.helpers.ReportHelper.ReportFilterItem;
import com.vellevan.collectlibrary.helpers.ReportHelper.ReportFilterReq;
import com.vellevan.collectlibrary.helpers.ToastMaster;
import com.vellevan.collectlibrary.helpers.UserDBHelper;
import com.vellevan.collectlibrary.helpers.UserHelper;
import com.vellevan.rdmscollect.storage.QuestionMobileDTOStorage;
import com.vellevan.rdmscollect.storage.SQuestionItem;
import com.vellevan.rdmscollect.storage.SlotBindingMobileDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotScopeDTOStorage;
import com.vellevan.rdmscollect.storage.refSlotTypeDTOStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchActivity extends ActionBarActivity {

	/**
	 * Id shared by showDialog, removeDialog and onCreateDialog for the blocking progress dialog
	 * shown during the search and the question loading.
	 */
	private static final int WAIT_DIALOG_ID = 160;
	/**
	 * Static, so one Handler serves every instance; it is passed to InputHelper for the search
	 * text box and to FilterAdapter.
	 */
	private static Handler handler = new Handler();
	private AssessmentHelper asmntHelper;
	private ProgressDialog waitDialog;
	private ReportHelper reportHelper;
	/**
	 * Last non-empty result list; handleFilterDone sorts it in place and gives it to the adapter.
	 */
	private List<ReportFilterItem> mFilterList;
	/**
	 * Assessment id set by the assessment chooser and read by the question loader thread; it stays
	 * 0 until an assessment is picked.
	 */
	private int selectedAsseId;
	/**
	 * Question id set by the question chooser; mySearchClickHandler copies it into the request
	 * only when the search-in button reads exactly "Answer".
	 */
	private int selectedQuesId;
	private TextView searchText;
	private TextView assessmentText;
	private TextView questionText;
	private TextView headerText;
	private Button buttonSearchText;
	private Button buttonAsmnt;
	private Button buttonSearchIn;
	private Button searchButton;
	private Button buttonQuestion;
	private ListView lvFilterItems;
	/**
	 * Created on the first non-empty result and reused after that; clearFilterAdapter empties it
	 * when any choice changes.
	 */
	private FilterAdapter m_filterAdapter;
	/**
	 * Pattern comes from a string resource; parseDate uses it to read each item's posted date for
	 * sorting.
	 */
	private SimpleDateFormat dateFmt;
    private DrawerLayout mDrawerLayout;
    private AmazingListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private SectionNavigationAdapter adapter;
    
    /**
     * Both titles get the same value in onCreate; the drawer toggle puts one or the other on the
     * action bar as the drawer closes or opens.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    
    /**
     * Intent extra key a caller can use to replace the default screen title.
     */
    public static final String TITLE = "Title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.applySharedTheme(this);
		setContentView(R.layout.search);	        
		// The TITLE extra wins when present; with no intent extras, or no such key, the title
		// falls back to the label_search string.
		Bundle extras = null;
		
		if (getIntent() != null) {
			extras = getIntent().getExtras();			
		}
		
		if (extras != null) {
			if (extras.containsKey(TITLE)) {
				mTitle = mDrawerTitle = extras.getString(TITLE);
			}
			else {
				mTitle = mDrawerTitle = getString(R.string.label_search);
			}
		}
		else {
			mTitle = mDrawerTitle = getString(R.string.label_search);
		}
		// Runs after setContentView because it looks up the drawer views, and before the action
		// bar title is set.
		buildMenuDrawer();

		questionText = (TextView) findViewById(R.id.questionText);
		questionText.setTextColor(Color.BLACK);
		assessmentText = (TextView) findViewById(R.id.assessmentText);
		assessmentText.setTextColor(Color.BLACK);
		searchText = (TextView) findViewById(R.id.labelSearchFor);
		searchText.setTextColor(Color.BLACK);
		headerText = (TextView) findViewById(R.id.headerText);
		headerText.setTextColor(Color.BLACK);
		buttonSearchText = (Button) findViewById(R.id.buttonSearchText);
		buttonAsmnt = (Button) findViewById(R.id.buttonAssessment);
		buttonSearchIn = (Button) findViewById(R.id.buttonSearchIn);
		searchButton = (Button) findViewById(R.id.buttonSearch);
		buttonQuestion = (Button) findViewById(R.id.buttonQuestion);
		// Built once here so every parseDate call during a sort reuses the same formatter.
		dateFmt = new SimpleDateFormat(this.getString(R.string.datefmt_view_tab));
		reportHelper = new ReportHelper();
		asmntHelper = new AssessmentHelper();
		ActionBar ab = getSupportActionBar();
		ab.setTitle(mTitle);
	}
	
	 @Override
	    protected void onStart() {
	        super.onStart();
	        // Analytics start and stop are paired with the activity's visible lifetime.
	        EasyTracker.getInstance().activityStart(this); 
	    }
	 @Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance().activityStop(this); 
	    }

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityPaused in onPause, so CollectApp is told each time this screen comes
		// to the front or leaves it.
		CollectApp.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CollectApp.activityPaused();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as a drawer item that has no intent.
		overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
	}

	/**
	 *  Create this dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int Id)
	{
		Dialog dialog = null;
		
		// Only WAIT_DIALOG_ID builds a dialog; any other id returns null. The dialog cannot be
		// cancelled, so it stays until removeDialog is called, and because removeDialog discards
		// it, the next showDialog builds a new one here.
		switch( Id ) {
			case WAIT_DIALOG_ID:	
				waitDialog = new ProgressDialog(SearchActivity.this);
				Resources res = CollectApp.getCollectResources();
				waitDialog.setMessage(res.getString(R.string.progress_please_wait));
				waitDialog.setCancelable(false);
				waitDialog.show();
				dialog = waitDialog;
				break;
			default:
				break;
		}
		
		return dialog;
	}

	/**
	 * Wires the drawer toggle, the sectioned menu list and its click listener, and turns on the
	 * action bar home button that opens the drawer.
	 */
	private void buildMenuDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            
			public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        mDrawerList = (AmazingListView) findViewById(R.id.left_drawer);
        // The adapter is kept in a field so DrawerItemClickListener can map a clicked position
        // back to its LauncherIcon.
        mDrawerList.setAdapter(adapter = new SectionNavigationAdapter(AppHelper.buildMenu(this)));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The pinned header view is inflated without attaching it, so the list can draw it as a
        // sticky section header.
        mDrawerList.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.item_nav_header, mDrawerList, false));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
	}
	
	 /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Three cases: a null intent just closes this screen; an intent carrying a
        	// "request_code" extra is started for a result with code 1, keeping this screen; any
        	// other intent replaces this screen.
        	LauncherIcon li = adapter.getItem(position);
        	if(li.intent == null) {
        		SearchActivity.this.finish();
        		overridePendingTransition(R.anim.left_slide_out, R.anim.right_slide_in);
        	} else if(li.intent.hasExtra("request_code")) {
        		startActivityForResult(li.intent, 1);
        		overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
        	} else {
        		SearchActivity.this.finish();
        		startActivity(li.intent);
        		overridePendingTransition(R.anim.right_slide_out, R.anim.left_slide_in);
        	}
        }
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle takes the home button click to open or close the drawer; other items go to
		// the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
        return super.onOptionsItemSelected(item);
    }
	
	
	/**
	 * Opens a text prompt for the search string, prefilled with the current button text unless it
	 * is still the placeholder.
	 */
	public void mySearchTextClickHandler(View v){

		try {

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			final EditText input = new EditText(this);
			Button searchText = (Button) findViewById(R.id.buttonSearchText);
			
			InputHelper.addFocusListeners(input, handler);
			
			if(searchText.getText() != null && !searchText.getText().equals(this.getString(R.string.label_enter_search_text)))
				input.setText(searchText.getText());
		
			// Remember this view for later
			final Button searchTextFr = searchText;
			alert.setMessage(this.getString(R.string.label_enter_search_text));
			alert.setView(input);
			alert.setPositiveButton(this.getString(R.string.label_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// input value received.
							String value = input.getText().toString();
							// The focus listener is removed on both OK and Cancel, so the dialog's
							// EditText keeps no link to it after closing.
							input.setOnFocusChangeListener(null);

							// Empty input puts the placeholder back, and checkForSearchReady then
							// treats the search text as not chosen; for example, clearing "pump"
							// and pressing OK turns the search button black again.
							if (!"".equals(value)) {
								searchTextFr.setText(value);
							}
							else {

								searchTextFr.setText(SearchActivity.this.getString(R.string.label_enter_search_text));
							}
							// The readiness check runs before the old results are cleared, and
							// both run whatever the new value is.
							checkForSearchReady();
							clearFilterAdapter();// Reset on Change event
						}
					});

			alert.setNegativeButton(this.getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// unreferences view to avoid leaks
							input.setOnFocusChangeListener(null);
						}
					});

			alert.show();
		}
		catch (Exception exp) {
			exp.printStackTrace();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result with data whose "sendAfterSave" extra is true opens ViewTab and
		// closes this screen; the request code is not checked.
		if(resultCode == RESULT_OK && data != null) {
			boolean doSend = data.getBooleanExtra("sendAfterSave", false);
			if(doSend) {
				Intent intent = new Intent(this, ViewTab.class);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Turns the search button green only when the search text, assessment and search-in buttons
	 * all differ from their placeholders, and the question button is hidden or has a question
	 * chosen. Example: text "pump", an assessment chosen, search-in "Answer", question still
	 * "please choose" gives black.
	 */
	public void checkForSearchReady() {
		// Check if all Buttons are ready for search to enable/disable Buttons
		// accordingly
		if ((buttonSearchText != null && !buttonSearchText.getText().equals(this.getString(R.string.label_enter_search_text)) 
			&& (buttonAsmnt != null && !buttonAsmnt.getText().equals(this.getString(R.string.label_please_choose))) 
			&& (buttonSearchIn != null && !buttonSearchIn.getText().equals(this.getString(R.string.label_please_choose))))) {
			if(buttonQuestion.getVisibility() == View.VISIBLE && buttonQuestion.getText().toString().equals(this.getString(R.string.label_please_choose))) {
					searchButton .setBackgroundResource(R.drawable.btn_black);
			} else {
				searchButton.setBackgroundResource(R.drawable.btn_green_matte);
			}
		} else {
			searchButton.setBackgroundResource(R.drawable.btn_black);
		}
	}

	/**
	 * Does nothing when the adapter has not been created yet or is already empty.
	 */
	private void clearFilterAdapter(){

		if (m_filterAdapter != null && !m_filterAdapter.isEmpty()) {

			m_filterAdapter.clear();
			m_filterAdapter.notifyDataSetChanged();

		}
	}
	
	/**
	 * Checks the three required labels again, because the button colour alone does not stop a
	 * click; an incomplete form shows a toast and sends nothing.
	 */
	public void mySearchClickHandler(View v) {

		// Get all data populated for searching
		Button searchText = (Button)findViewById(R.id.buttonSearchText);
		Button asmnt = (Button) findViewById(R.id.buttonAssessment);
		Button searchIn = (Button) findViewById(R.id.buttonSearchIn);
		
		// The button texts are cast straight to String, and the labels are compared as strings
		// below.
		String searchString = (String) searchText.getText();
		String asmntString = (String) asmnt.getText();
		String columnString = (String) searchIn.getText();
		
		if (!searchText.getText().equals(this.getString(R.string.label_enter_search_text)) 
			&& !asmntString.equals(this.getString(R.string.label_please_choose)) 
			&& !columnString.equals(this.getString(R.string.label_please_choose))) {

			// The lookup gets the button label, which the assessment chooser sets to the name
			// followed by the sector in parentheses.
			AssessmentItem ai = asmntHelper.getAssessmentByName(asmntString);
			if (ai != null) {
				// assessment selected and search on/search in string to be
				// performed
				final ReportFilterReq req = new ReportFilterReq();
				req.progId = ai.getProgramId();
				req.sectId = ai.getSectorId();
				req.asmntId = ai.getAssessmentId();
				req.searchVal = searchString;
				// This compares against the literal "Answer", while the column mapping below
				// compares against the label_answer resource.
				if (buttonSearchIn.getText().toString().equals("Answer")) {
					req.questionId = selectedQuesId;
				}
				// This should be column in server DB
				if (columnString.equals(this.getString(R.string.label_subject))) {
					req.searchCol = columnString;
				} else if (columnString.equals(this
						.getString(R.string.label_oparea))) {
					req.searchCol = "OpareaID";
				} else if (columnString.equals(this
						.getString(R.string.label_loctype))) {
					req.searchCol = "LocationTypeId";
				} else if (columnString.equals(this
						.getString(R.string.label_answer))) {
					req.searchCol = "Details";
				}

				// Set Listener
				reportHelper
						.setOnFilterDoneListener(new OnFilterDoneListener() {

							@Override
							public void onFilterDone(
									ArrayList<ReportFilterItem> items) {
								removeDialog(WAIT_DIALOG_ID);
								handleFilterDone(items);
							}
						});

				// The dialog is shown before the request starts, so it is already up when the
				// callback removes it.
				showDialog(WAIT_DIALOG_ID);
				// Get the objects from server. Async call, once o/p object is
				// ready, callback will be fired
				reportHelper.getFilterItems(req);	

			} else {
				// Should not happen, but show error msg to user
				ToastMaster.showLongCenteredToast(this, this.getString(R.string.error_asmnt_list_empty));
			}
		} 
		else {
			// we have invalid search text/search in/assessment field
			ToastMaster.showLongCenteredToast(this,this.getString(R.string.error_search_input_incomplete));
		}
		

	}

	/**
	 * Shows the sorted results, or hides the list and reports no results or a server error; any
	 * exception is only printed.
	 */
	public void handleFilterDone(ArrayList<ReportFilterItem> items) {
		try {
			lvFilterItems = (ListView) findViewById(R.id.filterlist);
			
			if (items != null && items.size() > 0) {
				mFilterList = items;
				lvFilterItems.setVisibility(View.VISIBLE);
				// First sort items as per descending date
				Collections.sort(mFilterList,
						new Comparator<ReportFilterItem>() {

							@Override
							public int compare(ReportFilterItem object1,
									ReportFilterItem object2) {
								Calendar date1 = parseDate(object1
										.getDatePosted());
								Calendar date2 = parseDate(object2
										.getDatePosted());
								if (date1 == null || date2 == null) {
									return (date1 == null ? 1 : 0) - (date2 == null ? 1 : 0);
								}
								return date2.compareTo(date1);
							}

						});
				// set the custom FileReport adapter
				if (m_filterAdapter == null) {
					m_filterAdapter = new FilterAdapter(SearchActivity.this,
							mFilterList, lvFilterItems, reportHelper, handler);
				} else {
					if (mFilterList != null && mFilterList.size() > 0) {
						m_filterAdapter.setItems(mFilterList);
					}
				}
				m_filterAdapter.notifyDataSetChanged();

				// Point ListView to the Adapter
				lvFilterItems.setAdapter(m_filterAdapter);

			} else {
				// no items, hide the list
					lvFilterItems.setVisibility(View.GONE);
				// An empty error string means the request worked but found nothing; a null or
				// non-empty error sends the error text to the toast.
				if (reportHelper.getFilterError() != null && reportHelper.getFilterError().isEmpty()) {
					ToastMaster.showLongCenteredToast(this,this.getString(R.string.error_search_no_results));	
				}
				else {
					// Server Error
					ToastMaster.showLongCenteredToast(this, reportHelper.getFilterError());
				}
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Returns null when the text does not parse, so the comparator can push such items to the end.
	 */
	private Calendar parseDate(String date) {
		Date d = null;
		Calendar cal = null;
		try {
			d = dateFmt.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (d != null) {
			cal = Calendar.getInstance();
			// Copies the year, month, day, hour, minute and second from Date's deprecated getters;
			// the getYear value counts from 1900, hence the added 1900.
			cal.set(d.getYear() + 1900, d.getMonth(), d.getDate(),
					d.getHours(), d.getMinutes(), d.getSeconds());
		}
		return cal;
	}

	/**
	 * Offers Subject or Answer; updateBoxes resets the other choices only when the pick differs
	 * from the current label.
	 */
	public void mySearchInClickHandler(View v) {

		final CharSequence[] choiceArray = { 
			this.getString(R.string.label_subject),
			this.getString(R.string.label_answer)
		};

		// Now construct dialog list and display to user
		AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
		alertChoice.setTitle(this.getString(R.string.label_choose_column));
		alertChoice.setItems(choiceArray, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				final String choice = choiceArray[item].toString();
				final Button searchIn = (Button) findViewById(R.id.buttonSearchIn);
				String preValue = searchIn.getText().toString();
				// The button is updated before the comparison, but preValue was read first, so
				// choosing the same column again keeps the assessment and question.
				searchIn.setText(choice);

				if (!preValue.equals(choice)) {
					updateBoxes();
				}
				checkForSearchReady();
				clearFilterAdapter();  //Reset on Change event
			}
		});

		alertChoice.show();
	}

	/**
	 * Puts the assessment and question buttons back to placeholders and hides the question row, so
	 * after a column change the user must choose an assessment again, which shows the question
	 * button when the column is Answer.
	 */
	private void updateBoxes() {
		buttonQuestion
				.setText(this.getString(R.string.label_please_choose));
		buttonQuestion.setVisibility(View.INVISIBLE);
		buttonAsmnt.setVisibility(View.VISIBLE);
		buttonAsmnt.setText(this.getString(R.string.label_please_choose));
		assessmentText.setVisibility(View.VISIBLE);
		questionText.setVisibility(View.INVISIBLE);
	}

	/**
	 * Lists every assessment as "name(sector)", for example "Intake(North)"; an empty or null list
	 * shows a toast instead.
	 */
	public void mySearchAsmntClickHandler(View v) {

		final CopyOnWriteArrayList<AssessmentItem> assessments = asmntHelper.getAssessmentList();

		if (assessments != null && assessments.size() > 0) {
			final CharSequence[] choiceArray = new CharSequence[assessments.size()];
			// first construct assessment list and page it to user
			int itemIdx = 0;
			for (AssessmentItem item : assessments) {
				choiceArray[itemIdx++] = item.getAssessmentName() + "("+ item.getSectorName() + ")";
			}

			// Now construct dialog list and display to user
			AlertDialog.Builder alertChoice = new AlertDialog.Builder(this);
			alertChoice.setTitle(this.getString(R.string.label_asmnt_choose));
			alertChoice.setItems(choiceArray,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int item) {

							// The list position indexes the same list the labels came from, so
							// label and item stay in step.
							AssessmentItem asmntItem = assessments.get(item);
							final Button asmnt = (Button) findViewById(R.id.buttonAssessment);
							asmnt.setText(asmntItem.getAssessmentName() + "("+ asmntItem.getSectorName() + ")");
							selectedAsseId = asmntItem.getAssessmentId();
							
							// The question row appears only when searching answers; setQuestionUI
							// also resets any earlier question to the placeholder.
							if (buttonSearchIn.getText().toString()
									.equals("Answer")) {
								setQuestionUI();
							}
							checkForSearchReady();
							clearFilterAdapter();// Value has changed so clear existing elements
						}
					});

			alertChoice.show();
		} else {
			// The assessment list is empty
			ToastMaster.showLongCenteredToast(this,this.getString(R.string.label_asmnt_list_empty));
		}

	}

	/**
	 * Reads the questions of the selected assessment on a new thread behind the wait dialog, keeps
	 * the ones whose collector type is Text, Alphanumeric or Numeric, then shows them in a chooser
	 * on the UI thread.
	 */
	public void mySearchQuestionClickHandler(View v) {
	    showDialog(WAIT_DIALOG_ID);
        new Thread(new Runnable() {
            @Override
			public void run() {			        
  		// Uses selectedAsseId, which is 0 if no assessment has been picked.
  		List<SQuestionItem> qlist = QuestionMobileDTOStorage.getQuestions(UserHelper.getCurrentProgramDB(), selectedAsseId);
  		
  		// add only "Text", "Numeric" and "Alphanumeric" collector type
  		final List<SQuestionItem> textQList = new ArrayList<SQuestionItem>();
  		// Each question costs a getCollectorType call, which queries the user and program
  		// databases.
  		for (SQuestionItem item : qlist){
            String questType = SearchActivity.this.getCollectorType(ProgramHelper.getCurrentProgram(), item.getId());
            if (questType !=null && ( questType.equals("Text") || questType.equals("Alphanumeric") || questType.equals("Numeric") )){
                textQList.add(item);
            }
  		}

  		final CharSequence[] choiceArray = new CharSequence[textQList.size()];
  		final Integer[] idArray = new Integer[textQList.size()];
  		

  		// Runs the type check again on the kept questions so that index i in choiceArray and
  		// idArray names the same question; the chooser's position then maps straight to the id.
  		for (int i = 0; i < textQList.size(); i++) {
  		        SQuestionItem item = textQList.get(i);
  		        String questType = SearchActivity.this.getCollectorType(ProgramHelper.getCurrentProgram(), item.getId());
  		        if (questType !=null && ( questType.equals("Text") || questType.equals("Alphanumeric") || questType.equals("Numeric") )){
  		            idArray[i] = item.getId();
  		            choiceArray[i] = item.getText();
  		        }
  		}
        //
        // Back to UI thread
        //
  		runOnUiThread(new Runnable(){
		    @Override
			public void run(){

		         removeDialog(WAIT_DIALOG_ID);

		         // With no matching questions, the toast reuses the empty-assessment-list message.
		         if (choiceArray.length > 0) {
		                // Now construct dialog list and display to user
		                AlertDialog.Builder alertChoice = new AlertDialog.Builder(SearchActivity.this);
		                alertChoice.setTitle(SearchActivity.this.getString(R.string.label_choose_question));
		                alertChoice.setItems(choiceArray,
		                        new DialogInterface.OnClickListener() {
	
		                            @Override
		                            public void onClick(final DialogInterface dialog,
		                                    final int item) {
	
		                                // The chosen text goes on the button and its id is kept
		                                // for the next search request.
		                                buttonQuestion.setText(choiceArray[item]);
		                                selectedQuesId = idArray[item];
	
		                                checkForSearchReady();
		                                clearFilterAdapter(); //Reset on Change event
		                            }
		                        });
	
		                alertChoice.show();
		            } else {
		                // The question list is empty
		                ToastMaster.showLongCenteredToast(SearchActivity.this,SearchActivity.this.getString(R.string.label_asmnt_list_empty));
		            }



		    }
		});

            }
        }).start();

	}

	/**
	 * Shows the question row with a reset placeholder, so a question chosen for an earlier
	 * assessment is not kept.
	 */
	private void setQuestionUI() {
		buttonQuestion.setVisibility(View.VISIBLE);
		buttonQuestion
				.setText(this.getString(R.string.label_please_choose));
		questionText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Looks up the scope id described as "Question", then the "SIP" slot type in that scope, then
	 * the slot expression bound to the question, and removes its first character. It returns ""
	 * when either database is missing and passes a null expression through unchanged.
	 */
	public String getCollectorType(int programId, int questionId) {
	        String retVal = "";
	        // The slot types come from the current user database, and the binding comes from the
	        // program database.
	        ProgramDBHelper db = UserHelper.getProgramDB(programId);
	        if(db != null) {
	            UserDBHelper userDb = UserHelper.getCurrentUserDB();
	            if(userDb != null) {
	                int asmntScopeId = refSlotScopeDTOStorage.getSlotScopeIdByDesc(userDb, "Question");
	                int slotTypeId = refSlotTypeDTOStorage.getSlotTypeId(userDb, asmntScopeId, "SIP");
	                retVal = SlotBindingMobileDTOStorage.getSlotExpression(db, slotTypeId, questionId);
	                // drop the leading marker character of the expression
	                if(retVal != null && !"".equals(retVal))
	                    retVal = retVal.substring(1);
	            }
	        }
	        return retVal;
	    }
}
