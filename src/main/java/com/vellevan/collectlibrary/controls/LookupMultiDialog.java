/*
 * Shows text items as a multiple-choice list in a dialog and reports the checked items, or null,
 * to an OnAnswerEventListener. The constructor hands the items and the preset checked items to a
 * MultipleChoiceListView. When there are more than MIN_ANSWER_FILTER items, it attaches a watcher
 * that passes the search text to the list's setFilter. OK reports the list's checked data; the
 * Cancel button and back report null, and all three call dismiss(). cleanupDialog runs only from
 * the cancel listener, since the dismiss listener here does nothing.
 */
package com.vellevan.collectlibrary.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.InputHelper;

import java.util.List;

public class LookupMultiDialog extends Dialog implements android.view.View.OnClickListener  {
	
	/**
	 * Receives the checked items on OK, or null on Cancel, back or a dialog cancel.
	 */
	public interface OnAnswerEventListener {
        void answerEvent(List<String> answers);
    }
	
    /**
     * The search box shows only with more than this many items, e.g. 6 or more.
     */
    private static final int MIN_ANSWER_FILTER = 5; 
	private TextView tvTitle;
    private MultipleChoiceListView lvAnswers;
    private EditText editSearch;
    private Button okButton;
    private Button cancelButton;
    private OnAnswerEventListener mAnswerListener;
    private Handler messageHandler;
     
    /**
     * checked gives the items that start out checked; there is no preset search text here.
     */
    public LookupMultiDialog(Context context, String answerTitle, List<String> dataItems, List<String> checked, OnAnswerEventListener answerListener) {
        super(context);

        mAnswerListener = answerListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lookup_dialog_multi);

        ViewGroup.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.FILL_PARENT;
        getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        
        ViewGroup root = (ViewGroup) this.findViewById(R.id.LinearLayoutLookup).getRootView();
        root.setVisibility(View.VISIBLE);               
        ViewGroup content = (ViewGroup) root.getChildAt(0);
        content.setPadding( 0, 0, 0, 0);
        
        lvAnswers = ((MultipleChoiceListView) findViewById(R.id.itemList));
        lvAnswers.setData(dataItems);
        lvAnswers.setCheckedData(checked);
        
        editSearch = ((EditText) findViewById(R.id.search_box));
        if (dataItems.size() > MIN_ANSWER_FILTER) {
            editSearch.addTextChangedListener(filterTextWatcher);
        } else {
            editSearch.setVisibility(View.GONE);
        }        
        
        okButton = (Button) findViewById(R.id.buttonOk);
        okButton.setOnClickListener(this);
        
        cancelButton = (Button) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(this);        
        
        tvTitle = ((TextView) findViewById(R.id.search_title));
        tvTitle.setText(answerTitle);  
        
        // Add focus listener for default InputMethod
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
            }
        };
        InputHelper.addFocusListeners(editSearch, messageHandler);

        findViewById(R.id.LinearLayoutLookup).requestFocus();                
        
        // A plain dismiss, as from the buttons or back, leaves fields and listeners in place;
        // nothing is cleaned up on this path.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });
        
        // A cancel reports null and is the only path that runs cleanupDialog.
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
     * Detaches listeners, clears the list data with setData(null) and nulls every view field; the
     * null checks let it run more than once.
     */
    private void cleanupDialog() {
    	setOnDismissListener(null);
        setOnCancelListener(null);
        if (tvTitle != null) {
        	tvTitle = null;
        }
        if (lvAnswers != null) {
        	lvAnswers.setData(null);
        	lvAnswers.setOnItemClickListener(null);
        	lvAnswers = null;
        }        
        // Remove the listeners on the search field
        if (editSearch != null) {
            // Removal must come before filterTextWatcher is nulled below, as it needs the same
            // instance.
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
        if (okButton != null) {
        	okButton.setOnClickListener(null);
        	okButton = null;
        }        
        if (cancelButton != null) {
        	cancelButton.setOnClickListener(null);
        	cancelButton = null;
        }
    }
    
    /*
     * OnClick handler for OK and Cancel buttons
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
    	// Buttons are told apart by identity against the stored fields; a click from any other
    	// view does nothing.
    	if (v == okButton) {
    		if (mAnswerListener != null) {
                mAnswerListener.answerEvent(lvAnswers.getCheckedData());
            }
            // editSearch is still set here because only the cancel path clears it.
            editSearch.removeTextChangedListener(filterTextWatcher);
            dismiss();
    	} else if (v == cancelButton) {
    		if (mAnswerListener != null) {
                mAnswerListener.answerEvent(null);
            }
            editSearch.removeTextChangedListener(filterTextWatcher);
    		dismiss();
    	}
    }
    
    /*
     * TextWatcher to filter the answers based on user typed text
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Each text change passes the full current text to the list's setFilter.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // apply the filter
        	lvAnswers.setFilter(s);
        }
    };

    /**
     * Back reports null and dismisses rather than cancelling, so the cancel listener does not
     * report a second null.
     */
    @Override
    public void onBackPressed() {
        if (mAnswerListener != null) {
            mAnswerListener.answerEvent(null);
        }

        editSearch.removeTextChangedListener(filterTextWatcher);
        dismiss();
    }    
}
