/*
 * Supplies list rows for Bidi items kept in an internal list that callers fill through clear and
 * addAll. getView inflates list_bidi only when no recycled row is offered, caches its TextViews in
 * a ViewHolder stored as the row's tag, and rebinds the text on every call. clear and addAll do
 * not notify the list, so callers must call notifyDataSetChanged afterwards; setSelectedId does
 * that itself.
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
import com.ym.bidi.po.Bidi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListBidiAdapter extends BaseAdapter {
	private final List<Bidi> list = new ArrayList<Bidi>();
	private Context context;
	/**
	 * Overwritten on each getView call, so it only refers to the holder of the row last bound.
	 */
	private ViewHolder viewHolder;
	private String selectedId;
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private MainApplication mainApp;

	public ListBidiAdapter(Context context) {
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
		// Positions double as ids, so an id names a different item once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Bidi p = list.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_bidi, null);
			viewHolder = new ViewHolder();
			viewHolder.articleTitleTv = (TextView) convertView
					.findViewById(R.id.title);
			viewHolder.provinceTv = (TextView) convertView
					.findViewById(R.id.province);
			viewHolder.summaryTv = (TextView) convertView
					.findViewById(R.id.content);
			// Hidden once at inflation; recycled rows keep the GONE state.
			viewHolder.provinceTv.setVisibility(View.GONE);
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

		// Region and title are joined with no separator.
		viewHolder.articleTitleTv.setText(p.getRegion() + p.getTitle());
		viewHolder.summaryTv.setText(p.getSummary());
		viewHolder.releaseDateTv.setText("发布于："
				+ simpleDateFormat.format(p.getReleaseDate()));
		// Appending "" picks the String overload of setText; a bare int would be taken as a
		// resource id.
		viewHolder.clickRate.setText(p.getClickRate() + "");
		viewHolder.commentCount.setText(p.getCommentCount() + "");

		return convertView;
	}

	public void clear() {
		list.clear();
	}

	public void addAll(List<Bidi> list) {
		this.list.addAll(list);
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private TextView articleTitleTv;
		private TextView provinceTv;
		private TextView summaryTv;
		private TextView releaseDateTv;
		private TextView clickRate;
		private TextView commentCount;
	}
}
