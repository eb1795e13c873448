/*
 * A ListView that shows a list of strings and narrows it by case-insensitive prefix through the
 * standard Filter mechanism. Callers pass data to setData, which wraps it in the private
 * LookupAdapter that inflates lookup_item rows. getFilter returns a new Filter from that adapter.
 * Each filtering pass matches against the full list in mOriginalList and publishes the matches
 * into lookupItemList, which getCount, getItem and getView all read.
 */
package com.vellevan.collectlibrary.controls.answerdialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.R;

import java.util.ArrayList;
import java.util.List;

public class FilteredListView extends ListView implements Filterable {

	public FilteredListView(Context context) {
		super(context);
	}

	public FilteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FilteredListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Every adapter has to come from setData, because getFilter casts the current adapter to
		// LookupAdapter.
		throw new RuntimeException(
				"This component doesn't support custom adapter. Use setData method to supply some data to show.");
	}

	public void setData(List<String> data) {
		if (data != null) {
			// A null list removes the adapter, and getFilter then returns null.
			super.setAdapter(new LookupAdapter(getContext(), R.layout.lookup_item, data));
		} else {
			super.setAdapter(null);
		}
	}

	@Override
	public Filter getFilter() {
		LookupAdapter lookAdapter = (LookupAdapter) super.getAdapter();
		return lookAdapter != null ? lookAdapter.getFilter() : null;
	}

	private class LookupAdapter extends ArrayAdapter<String> implements Filterable {
		public LookupAdapter(Context context, int textViewResourceId, List<String> items) {
			super(context, textViewResourceId, items);
			// Both fields start out pointing at the caller's list. Filtering only replaces
			// lookupItemList, so mOriginalList keeps the full set for later passes.
			this.mOriginalList = items;
			this.lookupItemList = items;
			this.didStart = false;
		}

		private List<String> lookupItemList;
		private List<String> mOriginalList;
		private final Object mLock = new Object();
		/**
		 * Set to true after the first pass with an empty prefix has returned the full list.
		 */
		private boolean didStart;

		@Override
		public int getCount() {
			return (lookupItemList != null) ? lookupItemList.size() : 0;
		}

		@Override
		public String getItem(int position) {
			return lookupItemList.get(position);
		}

		@Override
		public Filter getFilter() {
			return new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// The published list becomes the visible one. When nothing matches, the data
					// set is invalidated rather than just marked as changed.
					lookupItemList = (List<String>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The standard Filter calls this on its worker thread and calls publishResults
					// on the UI thread.
					return getFilteredResults(constraint);
				}

				public FilterResults getFilteredResults(CharSequence prefix) {
					FilterResults results = new FilterResults();
					// A first filtering pass with no prefix returns the full list.
					if (!didStart && (prefix == null || prefix.length() == 0)) {
						results.values = mOriginalList;
						results.count = mOriginalList.size();
						didStart = true;
					} else {

						if (mOriginalList == null) {
							synchronized (mLock) {
								mOriginalList = new ArrayList<String>(lookupItemList);
							}
						}

						if (prefix == null || prefix.length() == 0) {
							synchronized (mLock) {
								results.values = mOriginalList;
								results.count = mOriginalList.size();
							}
						} else {
							// Matching is case-insensitive, but results keep their original case.
							// For example, prefix "Ba" becomes "ba", so "Banana" matches and
							// "Abba" does not.
							String prefixString = prefix.toString().toLowerCase();

							final List<String> values = mOriginalList;
							final int count = values.size();

							// Sized to the full count so the list never grows, even when every
							// value matches.
							final ArrayList<String> newValues = new ArrayList<String>(count);

							for (String value : values) {
								final String valueText = value.toLowerCase();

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
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final LayoutInflater vi;
			View v = convertView;
			if (v == null) {
				vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A new row is inflated only when there is no view to reuse.
				v = vi.inflate(R.layout.lookup_item, null);
			}
			// The position is checked against the filtered list, which can be shorter than the
			// list the view was built for.
			if (lookupItemList.size() > position) {
				final String item = lookupItemList.get(position);
				if (item != null) {
					final TextView tt1 = (TextView) (v != null ? v.findViewById(R.id.text1) : null);
					if (tt1 != null) {
						tt1.setText(item);
						// The tag holds the row's position within the current filtered list.
						tt1.setTag(position);
					}
				}
			}
			return v;
		}
	}
}
