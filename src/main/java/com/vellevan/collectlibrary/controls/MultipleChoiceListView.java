/*
 * Shows a list of strings with checkboxes that can be narrowed by a case-insensitive prefix
 * filter. setData installs the internal LookupAdapter, and setAdapter refuses any other adapter.
 * setCheckedData, setFilter and getCheckedData cast getAdapter() to that type, so they need
 * setData to have run with a non-null list. Check states are keyed by each item's index in the
 * unfiltered list, and getView tags every checkbox with that index, so checks survive when a
 * filter hides rows.
 */
package com.vellevan.collectlibrary.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View that is similar to AutocompleteEditText component. It supports (text) filtering and multiple choice.
 * 
 */
public class MultipleChoiceListView extends ListView implements Filterable {
    
    /** {@inheritDoc} */
    public MultipleChoiceListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** {@inheritDoc} */
    public MultipleChoiceListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    /** {@inheritDoc} */
    public MultipleChoiceListView(Context context) {
        super(context);
    }
    
    /**
     * {@inheritDoc}
     * Custom adapter (because of the filtering feature) is not supported here. Use {@link #setData method} to show some data in this component.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Throws for any adapter, so data only arrives through setData, which installs the
        // LookupAdapter type that the other methods cast to.
        throw new RuntimeException("This component doesn't support custom adapter. Use setData method to supply some data to show.");
    }
    
    /**
     * null removes the adapter; any non-null list gets a new adapter, so earlier check states are
     * dropped.
     */
    public void setData(List<String> data) {
        if (data != null) {
        	super.setAdapter(new LookupAdapter(getContext(), android.R.layout.simple_list_item_multiple_choice, data));
        	super.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
        	super.setAdapter(null);
        }
    }
    /**
     * Each string is matched against the unfiltered list; strings that are not found are skipped.
     */
    public void setCheckedData(List<String> checkedData) {
        LookupAdapter lookAdapter =  (LookupAdapter)super.getAdapter();
        for (String item : checkedData) {
        	lookAdapter.checkItem(item);
        }
    }
    /**
     * Filtering runs through Filter, and the shown rows change when publishResults runs.
     */
    public void setFilter(CharSequence s) {
       LookupAdapter lookAdapter =  (LookupAdapter)super.getAdapter();
       lookAdapter.getFilter().filter(s);
    }
    
    /** Returns list of data checked by the user */
    public List<String> getCheckedData() {
       LookupAdapter lookAdapter =  (LookupAdapter)super.getAdapter();
       List<String> checkedResult = new ArrayList<String>();
       for (int i = 0; i < lookAdapter.getCheckedSize(); i++) {
           if (lookAdapter.isChecked(i)) 
        	   checkedResult.add(lookAdapter.getCheckedItem(i));
       }
       return checkedResult;
    }

    /** {@inheritDoc} */
    @Override
    public Filter getFilter() {
       // Returns null before setData or after setData(null).
       LookupAdapter lookAdapter =  (LookupAdapter)super.getAdapter();
       return lookAdapter != null ? lookAdapter.getFilter() : null;
    }


private class LookupAdapter extends ArrayAdapter<String> implements Filterable, CompoundButton.OnCheckedChangeListener {
		private final Object mLock = new Object();
        /**
         * mOriginalList is the unfiltered list and lookupItemList is the list currently shown;
         * both start as the list passed in.
         */
        private List<String> mOriginalList;
        private List<String> lookupItemList;
        /**
         * Keys are indexes into mOriginalList, not visible row positions.
         */
        private SparseBooleanArray mCheckStates;               
        
        public LookupAdapter(Context context, int textViewResourceId, List<String> items) {
            super(context, textViewResourceId, items);
            mOriginalList = items;
            lookupItemList = items;
            mCheckStates = new SparseBooleanArray(items.size());
        }
        
        /** {@inheritDoc} */
        @Override
        public int getCount() {
            // Counts the filtered list, so the ListView shows only matching rows.
            return lookupItemList != null ? lookupItemList.size() : 0;
        }
        public int getCheckedSize() {
        	return mCheckStates.size();
        }
        /**
         * position indexes the stored states (0 to getCheckedSize()-1); keyAt turns it into a
         * full-list index.
         */
        public String getCheckedItem(int position) {
        	int itemIdx = mCheckStates.keyAt(position);
            return mOriginalList.get(itemIdx);
        }
        
        @Override
        public String getItem(int position) {
            return lookupItemList.get(position);
        }
        
        public boolean isChecked(int position) {
        	return mCheckStates.valueAt(position);
        }
        /**
         * Strings not in the list read as unchecked. Duplicate strings resolve to the first match
         * through indexOf, so they share one state.
         */
        public boolean isChecked(String item) {
        	int pos = mOriginalList.indexOf(item);
        	boolean bRet = false;
        	if (pos >= 0)
        		bRet = mCheckStates.get(pos, false);
        	return bRet;
        }
        public void checkItem(String item) {
        	int pos = mOriginalList.indexOf(item);
        	if (pos >= 0)
        		setChecked(pos, true);
        }

        public void setChecked(int position, boolean isChecked) {
        	mCheckStates.put(position, isChecked);
        	notifyDataSetChanged();
        }

        public void toggle(int position) {
        	setChecked(position, !isChecked(position));
        }
        
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the full-list index set in getView, so the state is stored under the same
			// key that isChecked(String) reads.
			int tagIndex = (Integer)buttonView.getTag();
			mCheckStates.put(tagIndex, isChecked);
		}
        
        /** {@inheritDoc} */
        @Override
        public Filter getFilter() {
            return new Filter() {
            	
                @Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
                	// Swaps in the filtered list; an empty result invalidates the view instead of
                	// only refreshing it.
                	lookupItemList = (ArrayList<String>) results.values;
    	            if (results.count > 0) {
    	                notifyDataSetChanged();
    	            } else {
    	                notifyDataSetInvalidated();
    	            }
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
                	return getFilteredResults(constraint);
				}

				/**
                 * Applies search filter to the original list.
                 * 
                 * @param prefix
                 *            Search sequence.
                 * 
                 * @return FilterResults item.
                 */
                public FilterResults getFilteredResults(CharSequence prefix) {
                    FilterResults results = new FilterResults();
                    // The original list is rebuilt from the shown list only when it is null.
                    if (mOriginalList == null) {
                    	synchronized (mLock) {
                    		mOriginalList = new ArrayList<String>(lookupItemList);
                    	}
                    }
                    // A null or empty prefix brings back the whole list.
                    if (prefix == null || prefix.length() == 0) {
                    	synchronized (mLock) {
                    		results.values = mOriginalList;
                    		results.count = mOriginalList.size();
                    	}
                    } else {
                        // Both sides are lower-cased, so "ab" matches "Abby" but not "Cabin".
                        String prefixString = prefix.toString().toLowerCase();
                        
                        final ArrayList<String> values = (ArrayList<String>)mOriginalList;
                        final int count = values.size();
                        
                        final ArrayList<String> newValues = new ArrayList<String>(count);
                        
                        for (int i = 0; i < count; i++) {
                            final String value = values.get(i);
                            final String valueText = value.toString().toLowerCase();
                            if (valueText.startsWith(prefixString)) {
                                newValues.add(value);
                            }
                        }
                        results.values = newValues;
                        results.count = newValues.size();
                    }
                    return results;
                }
            };
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	
                View v = convertView;
                // Recycled rows are reused, and a row is inflated only when none is offered.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)CollectApp.getCollectContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.lookup_item_multi, null);
                }
                // Skips filling a row whose position lies past the end of the current filtered
                // list.
                if (lookupItemList.size() > position) {
                    String o = lookupItemList.get(position);
                    if (o != null) {
                        TextView tt1 = (TextView) v.findViewById(R.id.text1);
                        if (tt1 != null) {
                            tt1.setText(o);
                            tt1.setTag(position);
                        }
						CheckBox cb1 = (CheckBox) v.findViewById(R.id.checkBox1);
                        if (cb1 != null) {
							// The tag is set before setChecked, so the change callback that
							// setChecked can fire writes under this row's index, not under the
							// index of the row that used this view before.
							cb1.setTag(mOriginalList.indexOf(o));
							cb1.setOnCheckedChangeListener(this);
							cb1.setChecked(isChecked(o));
                        }
                    }
                }
            return v;
        }
    }

}
