/*
 * Supplies list rows for MyFavorite items from an internal list filled through clear and addAll,
 * neither of which notifies the list; the caller must call notifyDataSetChanged. getView inflates
 * list_myfavorite only when no recycled row is given, keeps the row's TextViews in a ViewHolder
 * set as its tag, and binds title, article name, release date and summary on every call.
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
import com.ym.bidi.po.MyFavorite;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListMyFavoriteAdapter extends BaseAdapter {
	private final List<MyFavorite> list = new ArrayList<MyFavorite>();
	private Context context;
	private ViewHolder viewHolder;
	private String selectedId;
	private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");
	private MainApplication mainApp;

	public ListMyFavoriteAdapter(Context context) {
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
		// Position doubles as the id, so ids shift when items are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyFavorite p = list.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_myfavorite, null);
			viewHolder = new ViewHolder();
			viewHolder.articleTitleTv = (TextView) convertView
					.findViewById(R.id.title);
			// The article name goes into the view with id province in list_myfavorite.
			viewHolder.articleTypeTv = (TextView) convertView
					.findViewById(R.id.province);
			viewHolder.releaseDateTv = (TextView) convertView
					.findViewById(R.id.updatetime);
			viewHolder.contentTv = (TextView) convertView
					.findViewById(R.id.content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Unlike the Bidi rows, the title is shown without a prefix.
		viewHolder.articleTitleTv.setText(p.getTitle());
		viewHolder.articleTypeTv.setText(p.getArticleName());
		// Prefixes the label to the date formatted as yyyy-MM-dd, dropping the time of day.
		viewHolder.releaseDateTv.setText("发布于："
				+ simpleDateFormat.format(p.getReleaseDate()));
		viewHolder.contentTv.setText(p.getInfoSummary());

		return convertView;
	}

	public void clear() {
		list.clear();
	}

	public void addAll(List<MyFavorite> list) {
		this.list.addAll(list);
	}

	public void setSelectedId(String selectedId) {
		this.selectedId = selectedId;
		notifyDataSetChanged();
	}

	private class ViewHolder {
		private TextView articleTitleTv;
		private TextView articleTypeTv;
		private TextView contentTv;
		private TextView releaseDateTv;
	}
}
