/*
 * Supplies list rows for Professional items, reusing the list_bidi row layout. Items enter the
 * internal list through clear and addAll, which leave the redraw to a caller's
 * notifyDataSetChanged. getView inflates a row only when none is recycled, caches the TextViews it
 * uses in a ViewHolder tag, and rebinds title, summary, date, click rate and comment count each
 * call.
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
import com.ym.bidi.po.Professional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListProfessionalAdapter extends BaseAdapter {
	private final List<Professional> list = new ArrayList<Professional>();
	private Context context;
	/**
	 * Reassigned in each getView call.
	 */
	private ViewHolder viewHolder;
	private String selectedId;
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private MainApplication mainApp;

	public ListProfessionalAdapter(Context context) {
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
		Professional p = list.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_bidi, null);
			viewHolder = new ViewHolder();
			viewHolder.articleTitleTv = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.summaryTv = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.releaseDateTv = (TextView) convertView
					.findViewById(R.id.updatetime);
			viewHolder.clickRate = (TextView) convertView
					.findViewById(R.id.clickRate);
			viewHolder.commentCount = (TextView) convertView
					.findViewById(R.id.commentCount);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		// Article name and title are joined with no separator.
		viewHolder.articleTitleTv.setText(p.getArticleName() + p.getTitle());
		viewHolder.summaryTv.setText(p.getSummary());
		viewHolder.releaseDateTv.setText("发布于："
				+ simpleDateFormat.format(p.getReleaseDate()));
		// Appending "" selects the String overload of setText; an int argument would be read as a
		// resource id.
		viewHolder.clickRate.setText(p.getClickRate() + "");
		viewHolder.commentCount.setText(p.getCommentCount() + "");
		return convertView;
	}

	public void clear() {
		list.clear();
	}

	public void addAll(List<Professional> list) {
		this.list.addAll(list);
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		// Stores the id and redraws the attached list.
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private TextView articleTitleTv;
		private TextView articleTypeTv;
		private TextView summaryTv;
		private TextView releaseDateTv;
		private TextView clickRate;
		private TextView commentCount;
	}
}
