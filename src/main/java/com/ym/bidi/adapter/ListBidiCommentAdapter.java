/*
 * Supplies list rows for BidiComment items held in an internal list filled through clear and
 * addAll, which leave redrawing to a later notifyDataSetChanged. getView reuses recycled
 * list_comment rows through a ViewHolder in the row tag and shows each comment with its date and a
 * masked phone number.
 */
package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ym.bidi.R;
import com.ym.bidi.common.MainApplication;
import com.ym.bidi.po.BidiComment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListBidiCommentAdapter extends BaseAdapter {
	private final List<BidiComment> list = new ArrayList<BidiComment>();
	private Context context;
	/**
	 * Reassigned in every getView call, holding only the most recently bound row's holder.
	 */
	private ViewHolder viewHolder;
	private String selectedId;
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private MainApplication mainApp;

	public ListBidiCommentAdapter(Context context) {
		this.context = context;
		mainApp = (MainApplication) context.getApplicationContext();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BidiComment p = list.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_comment, null);
			viewHolder = new ViewHolder();
			viewHolder.accountTv = (TextView) convertView
					.findViewById(R.id.account);
			viewHolder.createDateTv = (TextView) convertView
					.findViewById(R.id.createDate);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String phone=p.getPhone();
		// Keeps the first three characters and everything from index 7, hiding indexes 3 to 6:
		// "12345678901" becomes "123****8901". The phone must have at least 7 characters or
		// substring throws StringIndexOutOfBoundsException.
		phone=phone.substring(0,3)+"****"+phone.substring(7);
		viewHolder.accountTv.setText(phone);
		// Dates are shown as yyyy-MM-dd with no time of day.
		viewHolder.createDateTv.setText(simpleDateFormat.format(p
				.getCreateDate()));
		viewHolder.comment.setText(p.getComment());

		return convertView;
	}

	public void clear() {
		list.clear();
	}

	public void addAll(List<BidiComment> list) {
		this.list.addAll(list);
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		// Stores the id and triggers a redraw of the attached list.
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private TextView accountTv;
		private TextView comment;
		private TextView createDateTv;
	}
}
