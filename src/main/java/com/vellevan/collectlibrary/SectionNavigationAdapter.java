package com.vellevan.collectlibrary;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.vellevan.collectlibrary.helpers.LauncherIcon;

import java.util.List;

/**
 * The navigation drawer's menu: one row per LauncherIcon (its icon and text), grouped under the
 * section titles. Every position is a LauncherIcon; a section's title is drawn above its first
 * row, inside that row, and a section without a title or without rows shows none.
 */
public class SectionNavigationAdapter extends BaseAdapter implements SectionIndexer {
	static class ViewHolder {
		View header;
		TextView headerText;
		TextView text;
	}

	private final List<Pair<String, List<LauncherIcon>>> sections;

	/**
	 * The list is kept by reference: first is the section title, second its rows.
	 */
	public SectionNavigationAdapter(List<Pair<String, List<LauncherIcon>>> sections) {
		this.sections = sections;
	}

	public int getCount() {
		int count = 0;
		for (Pair<String, List<LauncherIcon>> section : sections) {
			count += section.second.size();
		}
		return count;
	}

	public LauncherIcon getItem(int position) {
		final int section = getSectionForPosition(position);
		return sections.get(section).second.get(position - getPositionForSection(section));
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			LinearLayout row = new LinearLayout(parent.getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			holder = new ViewHolder();
			holder.header = inflater.inflate(R.layout.item_nav_header, row, false);
			holder.headerText = (TextView) holder.header.findViewById(R.id.header);
			View item = inflater.inflate(R.layout.drawer_list_item, row, false);
			holder.text = (TextView) item.findViewById(R.id.menu_item_text);
			row.addView(holder.header);
			row.addView(item);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final int section = getSectionForPosition(position);
		final String title = sections.get(section).first;
		if (position == getPositionForSection(section) && title != null && title.length() > 0) {
			holder.headerText.setText(title);
			holder.header.setVisibility(View.VISIBLE);
		} else {
			holder.header.setVisibility(View.GONE);
		}

		final LauncherIcon li = getItem(position);
		holder.text.setText(li.text);
		// A negative or zero imgId names no drawable, so the row shows text only.
		holder.text.setCompoundDrawablesWithIntrinsicBounds(li.imgId > 0 ? li.imgId : 0, 0, 0, 0);
		return convertView;
	}

	/**
	 * The section titles, in order; a missing title is "".
	 */
	public Object[] getSections() {
		String[] titles = new String[sections.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = sections.get(i).first == null ? "" : sections.get(i).first;
		}
		return titles;
	}

	/**
	 * The position of the section's first row. Past the last section this is getCount().
	 */
	public int getPositionForSection(int section) {
		int position = 0;
		for (int i = 0; i < section && i < sections.size(); i++) {
			position += sections.get(i).second.size();
		}
		return position;
	}

	/**
	 * The section the row belongs to; past the last row, the last section.
	 */
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < sections.size(); i++) {
			start += sections.get(i).second.size();
			if (position < start) {
				return i;
			}
		}
		return sections.size() - 1;
	}
}
