/*
 * Shows one row per string in mTitle, inflating the searchresult_item layout and setting its title
 * text. Every row is enabled, and both getItem and getItemId return the position itself.
 */
package com.fenlatix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SearchResultListAdapter extends BaseAdapter {
	
	Context context;
	String[] mTitle;
	
	LayoutInflater inflater;
	
	public SearchResultListAdapter(Context context, String[] mTitle){
		this.context = context;
		this.mTitle = mTitle;
	}
	
	@Override
	public int getCount() {
		return mTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Inflates a new view on every call and ignores convertView; position must be less than
		// mTitle.length.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View listItemView = inflater.inflate(R.layout.searchresult_item,parent, false);
		TextView title =  listItemView.findViewById(R.id.title);
		title.setText(mTitle[position]);
		
		return listItemView;
	}
}
