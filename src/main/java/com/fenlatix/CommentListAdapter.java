/*
 * Binds comments to list rows, showing the author, the text and a date line whose colour and "time
 * ago" suffix depend on the comment's age. The arrays are parallel and indexed by position.
 * getCount trusts the title array's length, so the others need at least that many entries. Dates
 * are strings in the form dd-MM-yyyy HH.mm.ss. An empty string or the all-zero date shows as not
 * available.
 */
package com.fenlatix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CommentListAdapter extends BaseAdapter {

	static class ViewHolder {
		TextView txtTitle;
		TextView txtComment;
		TextView txtDate;
	}

	/*************  CustomAdapter Variables declarations ************/
	private Context context;
	private String[] mTitle;
	private String[] mcomments;
	private String[] mdate;
	private String[] mautoreid;
	private String[] midcommento;

	/**
	 * Keeps the given arrays. The context must be an Activity, because getView casts it to get the
	 * inflater.
	 */
	CommentListAdapter(Context context, String[] mTitle, String[] mcomments, String[] mdate, String[] mautoreid, String[] midcommento) {

		this.context = context;
		this.mTitle = mTitle;
		this.mcomments = mcomments;
		this.mdate = mdate;
		this.mautoreid = mautoreid;
		this.midcommento = midcommento;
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			ViewHolder viewHolder = new ViewHolder();

			// inflate the layout
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(R.layout.commentlist_item, parent, false);

			viewHolder.txtTitle = convertView.findViewById(R.id.topcommentlayout);
			viewHolder.txtDate = convertView.findViewById(R.id.datecommentlayout);
			viewHolder.txtComment = convertView.findViewById(R.id.textcommentlayout);

			convertView.setTag(viewHolder);
		}

	    ViewHolder holder = (ViewHolder) convertView.getTag();

		holder.txtTitle.setText(context.getString(R.string.author_string) + " " + mTitle[position]);

		holder.txtComment.setText(mcomments[position]);

		String mytextdata;
		if ((!mdate[position].equals(""))&&(!mdate[position].equals("00-00-0000 00.00.00"))) {
			long diffInSec = 0;
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss");
			try {
				Date date = df.parse(mdate[position]);
				// The current time goes through the same format and back, so both dates lose their
				// milliseconds and their difference is a whole number of seconds, read in the
				// default time zone.
				Date now = df.parse(df.format(c.getTime()));
				long diff = now.getTime() - date.getTime();
				diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// recent comments are shown white, fading to red as they get older
			int ucolor;
			// Each 8 seconds of age lowers green and blue by one step, while alpha and red stay at
			// ff; mul*256+mul puts mul into both bytes. Age 0 gives mul 255, which is white. Age
			// 800 s gives subsec 100 and mul 155 (0x9b), so 0xffff9b9b. From 2048 s on, subsec
			// passes 255 and the text is plain red.
			long subsec = diffInSec/8;
			if (subsec <= 255) {
				subsec = 255 - subsec;
				int mul = (int)subsec;
				ucolor = 0xffff0000;
				ucolor = ucolor | (mul * 256 + mul);
			} else {
				ucolor = Color.RED;
			}

			holder.txtDate.setTextColor(ucolor);

			// Each threshold picks a singular or plural string. 3600 to 7199 s always reads 1
			// hour, and 86400 to 172799 s reads 1 day. Beyond 60 days the count is in 30-day
			// months, so 5,300,000 s shows 2 months. Under a minute there is no suffix.
			if (diffInSec < 60) {
				mytextdata = "";
			} else if (diffInSec < 3600) {
				mytextdata = " (" + (diffInSec/60) + " " + context.getString(R.string.min_ago_string) + ")";
			} else if (diffInSec < 7200) {
				mytextdata = " (" + (diffInSec/3600) + " " + context.getString(R.string.hour_ago_string) + ")";
			} else if (diffInSec < 86400) {
				mytextdata = " (" + (diffInSec/3600) + " " + context.getString(R.string.hours_ago_string) + ")";
			} else if (diffInSec < (86400 * 2)) {
				mytextdata = " (" + (diffInSec/86400) + " " + context.getString(R.string.day_ago_string) + ")";
			} else if (diffInSec < (86400 * 60)) {
				mytextdata = " (" + (diffInSec/86400) + " " + context.getString(R.string.days_ago_string) + ")";
			} else {
				mytextdata = " (" + (diffInSec/(86400 * 30)) + " " + context.getString(R.string.months_ago_string) + ")";
			}
			// Only the time part holds dots (the date part uses dashes), so only the time turns
			// into colon form.
			mytextdata = context.getString(R.string.date_string) + " " + mdate[position].replace(".", ":") + " " + mytextdata;
			holder.txtDate.setText(mytextdata);
		} else {
			mytextdata = context.getString(R.string.date_string) + " " + context.getString(R.string.not_available_string);
			holder.txtDate.setText(mytextdata);
		}

		return convertView;
	}
}
