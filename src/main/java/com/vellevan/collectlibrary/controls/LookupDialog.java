/*
 * Shows a list of named items in a dialog, lets the user narrow it by typing the start of a name,
 * and reports the picked name to an OnAnswerEventListener, or null on back or cancel. The
 * constructor builds the views and wires the inner LookupAdapter to the ListView. It attaches the
 * search watcher only when there are more than MIN_ANSWER_FILTER items. Each text change goes
 * through filterTextWatcher to the adapter's Filter, whose results replace the adapter's shown
 * list. A row click or back press reports the answer and calls dismiss(); the dismiss and cancel
 * listeners then run cleanupDialog, which drops listeners and views and empties the item lists.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.InputHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog itself is the ListView's first click handler, set in the constructor.
 */
public class LookupDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Receives the chosen item's name, or null when the dialog is backed out of or cancelled.
     */
    public interface OnAnswerEventListener {
        void answerEvent(String answer);
    }
    
    /**
     * The search box is used only with more than this many items: 6 items show it, 5 hide it.
     */
    private static final int MIN_ANSWER_FILTER = 5; 
    /**
     * Created before the search box is wired, so the watcher and a preset filter text always have
     * an adapter to filter.
     */
    private LookupAdapter mLookupAdapter;
    private TextView tvTitle;
    private ListView lvAnswers;
    private EditText editSearch;
    private OnAnswerEventListener mAnswerListener;
    /**
     * Given to InputHelper together with the search box; its own handleMessage ignores every
     * message, and cleanupDialog removes anything still queued on it.
     */
    private Handler messageHandler;
     
    /**
     * filterText presets the search text only when the box is in use; with 5 or fewer items it is
     * ignored and the box is hidden.
     */
    public LookupDialog(Context context, String lookupTitle, List<LookupItem> lookupAnswers, String filterText, OnAnswerEventListener answerListener) {
        super(context);
        mAnswerListener = answerListener;
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);       
        setContentView(R.layout.lookup_dialog);
        
        // Widens the dialog window to the full screen width; the cast back works because a
        // Window's attributes are WindowManager.LayoutParams.
        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        
        // Walks up from the layout to the window's root view and clears the padding of its first
        // child.
        ViewGroup root = (ViewGroup) this.findViewById(R.id.LinearLayoutLookup).getRootView();
        root.setVisibility(View.VISIBLE);               
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        content.setPadding( 0, 0, 0, 0);
        
        mLookupAdapter = new LookupAdapter(context, R.layout.lookup_item, lookupAnswers);
        lvAnswers = ((ListView) findViewById(R.id.itemList));
        lvAnswers.setAdapter(mLookupAdapter);
        lvAnswers.setTextFilterEnabled(true);
        // This dialog's onItemClick handles rows until getView installs its own listener on the
        // same ListView.
        lvAnswers.setOnItemClickListener(this);
        
        editSearch = ((EditText) findViewById(R.id.search_box));
        if (lookupAnswers.size() > MIN_ANSWER_FILTER) {
            editSearch.addTextChangedListener(filterTextWatcher);
            
            // set default filter text if provided
            if (filterText != null && !"".equals(filterText)) {
                // Setting the text fires the watcher, so the first filter pass runs here. That
                // first pass shows only the items that match the text.
                editSearch.setText(filterText);
            }
        } else {
            editSearch.setVisibility(View.GONE);
        }        
        
        tvTitle = ((TextView) findViewById(R.id.search_title));
        tvTitle.setText(lookupTitle);  
        
        // Add focus listener for default InputMethod
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            }
        };
        InputHelper.addFocusListeners(editSearch, messageHandler);
        
        findViewById(R.id.LinearLayoutLookup).requestFocus();              
        
        // A plain dismiss, as after a row click or back press, only cleans up; no answer is sent
        // from here.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                cleanupDialog();
            }
        });
        
        // A cancel reports a null answer so the caller still hears back, then cleans up.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (mAnswerListener != null) {
                    mAnswerListener.answerEvent(null);
                }
                cleanupDialog();
            }
        });
    }
    
    /**
     * Detaches listeners, adapter and views and nulls the fields so the dialog keeps no references
     * once closed. Each step checks for null, so a second run does nothing more. getInputText and
     * setInputText must only be called before this runs.
     */
    private void cleanupDialog() {
        setOnDismissListener(null);
        setOnCancelListener(null);
        if (tvTitle != null) {
        	tvTitle = null;
        }
        if (lvAnswers != null) {
        	lvAnswers.setAdapter(null);
        	lvAnswers.setOnItemClickListener(null);
        	lvAnswers = null;
        }
        // Remove the listeners on the search field
        if (editSearch != null) {
            // The watcher must be removed before filterTextWatcher is nulled below, because
            // removal needs the same instance.
            editSearch.removeTextChangedListener(filterTextWatcher);
            editSearch.setOnFocusChangeListener(null);
            editSearch = null;
        }
        if (filterTextWatcher != null) {
            filterTextWatcher = null;
        }
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        if (mAnswerListener != null) {
        	mAnswerListener = null;
        }        
        if (mLookupAdapter != null) {
        	// clearItems empties the lists the adapter holds, and unless filtering rebuilt it, the
        	// original one is the very list passed to the constructor, so the caller's list ends
        	// up empty as well.
        	mLookupAdapter.clearItems();         
        	mLookupAdapter = null;
        }
    }
    
    /**
     * Reads the current search text; needs editSearch, which cleanupDialog sets to null.
     */
    public String getInputText() {
    	return editSearch.getText().toString();
    }
    
    public void setInputText(String text) {
    	editSearch.setText(text);
    }
    
    /*
     * TextWatcher to filter the answers based on user typed text
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // apply the filter
            mLookupAdapter.getFilter().filter(s);
        }
    };

    /**
     * position indexes the adapter's shown list, which after filtering is the filtered one, so
     * getText returns the name of the row actually tapped. The answer goes out before dismiss(),
     * whose listener runs cleanupDialog and nulls mAnswerListener.
     */
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        if (mAnswerListener != null) {
            mAnswerListener.answerEvent(mLookupAdapter.getText(position));
        }
        editSearch.removeTextChangedListener(filterTextWatcher);
        dismiss();
    }
    
    /**
     * Back reports null and dismisses instead of cancelling, so the cancel listener does not send
     * a second null; the dismiss listener still cleans up.
     */
    @Override
    public void onBackPressed() {
        if (mAnswerListener != null) {
            mAnswerListener.answerEvent(null);
        }
        if (editSearch != null) {
        	editSearch.removeTextChangedListener(filterTextWatcher);
        }
        dismiss();
    }
    
    /**
     * mOriginalList is the full item set and lookupItemList is what the list shows; getCount,
     * getItem, getText and getView all read lookupItemList, and only the filter replaces it.
     */
    private class LookupAdapter extends ArrayAdapter<LookupItem> implements Filterable{
        /**
         * Guards reading and rebuilding mOriginalList during filtering, which runs off the UI
         * thread.
         */
        private final Object mLock = new Object();
        /**
         * A first filter call with no text publishes the whole original list.
         */
        private boolean didStart;
        /**
         * Width of the detail view as set in the item layout, taken from the first inflated row
         * and restored on rows that have detail text.
         */
        private int mDetailWidth;
        private List<LookupItem> mOriginalList;
        private List<LookupItem> lookupItemList;
         
        /**
         * Both lists start as the very list passed in, not copies, so the adapter shares it with
         * the caller and the ArrayAdapter base.
         */
        public LookupAdapter(Context context, int textViewResourceId, List<LookupItem> objects) {
            super(context, textViewResourceId, objects);
            mOriginalList = objects;
            lookupItemList = objects;
            didStart = false;
        }
         
        /**
         * getCount
         */
        public int getCount() {
            // A null shown list counts as empty.
            return((lookupItemList != null) ? lookupItemList.size() : 0);
        }
         
        /**
         * getItem
         */
        public LookupItem getItem(int index) {
            return lookupItemList.get(index);
        }
        
        /**
         * getText
         */
        public String getText(int index) {
            return lookupItemList.get(index).itemName;
        }
        
        /**
         * clearItems - clears the original and the shown item lists
         */
        public void clearItems() {
            mOriginalList.clear();
            lookupItemList.clear();
        }        
         
        /**
         * getFilter
         */
        public Filter getFilter() {
            // A new Filter is built on each call, but didStart and both lists are adapter fields,
            // so their state carries from one filter to the next.
            Filter filter = new Filter() {
         
                /** 
                 * publishResults
                 */
                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the UI thread and makes the results list the shown list.
                    lookupItemList = (ArrayList<LookupItem>) results.values;
                    // An empty result, e.g. text that no name starts with, invalidates the data
                    // set instead of reporting a change.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
         
                /**
                 * performFiltering
                 */
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return getFilteredResults(constraint);                  
                }
         
                /**
                 * getFilteredResults
                 */
                public FilterResults getFilteredResults(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                     
                    // On the first empty filter, the full original list is returned and didStart
                    // is set; later empty filters reach the same list through the branch below.
                    if (didStart == false && (constraint == null || constraint.length() == 0)) {
                        results.values = mOriginalList;
                        results.count = mOriginalList.size();
                        didStart = true;
                    } else {
                        // If no original list is held, one is rebuilt under mLock as a copy of the
                        // shown list.
                        if (mOriginalList == null) {
                            synchronized (mLock) {
                                mOriginalList = new ArrayList<LookupItem>(lookupItemList);
                            }
                        }
                         
                        if (constraint == null || constraint.length() == 0) {
                            synchronized (mLock) {
                                results.values = mOriginalList;
                                results.count = mOriginalList.size();
                            }
                        } else {
                            // Matching is a case-insensitive prefix test: typing "Ab" gives "ab",
                            // which keeps "Abbey" ("abbey") and drops "Cabin".
                            String prefixString = constraint.toString().toLowerCase();
                            // Each pass scans the full original list, not the previous result, so
                            // deleting characters widens the match again.
                            ArrayList<LookupItem> values = (ArrayList<LookupItem>) mOriginalList;
                            int count = values.size();
                            // Sized for the case where every item matches.
                            ArrayList<LookupItem> newValues = new ArrayList<LookupItem>(count);
                             
                            // only keep items whose name starts with the typed text
                            for (int i = 0; i < count; i++) {
                                LookupItem value = values.get(i); 
                                String valueText = value.itemName.toLowerCase(); 
                                if (valueText.startsWith(prefixString)) {
                                    newValues.add(value);
                                }
                            }
                             
                            results.values = newValues;
                            results.count = newValues.size();
                        }
                    }
                    return results;
                }                
            };
            return filter;
        }

         
        /**
         * getView
         */
        public View getView(int position, View view, ViewGroup parent) {
             
            View v = view;
             
            if (v == null) {
                // Inflation uses the application context from CollectApp and no parent view.
                LayoutInflater vi = (LayoutInflater) CollectApp.getCollectContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.lookup_item, null);
                TextView detailView = (TextView) v.findViewById(R.id.text2);
                if (detailView != null) {
                    // Captures the detail view's layout width as inflated, before any row changes
                    // it.
                    mDetailWidth = detailView.getLayoutParams().width;
                }
                 
                ListView lv = (ListView) parent;
                // Each newly inflated row replaces the ListView's click listener with this one,
                // which, like the dialog's onItemClick, answers with the tapped row's name and
                // dismisses.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                     
                    @Override
                    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                        if (mAnswerListener != null) {
                            mAnswerListener.answerEvent(getText(position));
                        }
                        editSearch.removeTextChangedListener(filterTextWatcher);
                        dismiss();
                    }
                 
                });
            }
 
            // Position is checked against the shown list's size, so an out-of-range position
            // leaves the row view as it was.
            if (lookupItemList.size() > position) {
                LookupItem lookupItem = lookupItemList.get(position);
                if (lookupItem != null) {
                    TextView tt1 = (TextView) v.findViewById(R.id.text1);
                    if (tt1 != null) {
                        tt1.setText(lookupItem.itemName);
                        tt1.setTag(position);
                    }

                    TextView tt2 = (TextView) v.findViewById(R.id.text2);
                    // if there's no detail, let the detail view wrap its content
                    if (tt2 != null) {
                        // An item with null or empty detail gets a wrap-content, empty detail
                        // view; otherwise the detail view gets back the width in mDetailWidth and
                        // shows the detail text.
                        if (lookupItem.itemDetail == null || lookupItem.itemDetail.equals("")) {
                            ViewGroup.LayoutParams lp = tt2.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            tt2.setLayoutParams(lp);
                            tt2.setText("");
                        } else {
                            ViewGroup.LayoutParams lp = tt2.getLayoutParams();
                            lp.width = mDetailWidth;
                            tt2.setLayoutParams(lp);
                            tt2.setText(lookupItem.itemDetail);
                            tt2.setTag(position);
                        }
                    } else {
                        ViewGroup.LayoutParams lp = tt2.getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        tt2.setLayoutParams(lp);
                    }
                }
            }
            return v;
        }
    }
}
