/*
 * Shows the "name" of each selected province map as one text row, reusing recycled row views. The
 * adapter keeps the caller's list, so additions and removals appear after notifyDataSetChanged.
 */
package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ym.bidi.R;

import java.util.List;
import java.util.Map;

/**
 * 已订阅省份
 */
public class ListMySubSelectedAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> selectedList;

	public ListMySubSelectedAdapter(Context context, List<Map<String, String>> selectedList) {
		this.context = context;
		this.selectedList = selectedList;
	}

	@Override
	public int getCount() {
		return selectedList.size();
	}

	@Override
	public Object getItem(int position) {
		return selectedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_my_sub_selected, null);
		}
		TextView nameTv = (TextView) convertView.findViewById(R.id.area_name_item);
		// A map without "name" shows empty text.
		nameTv.setText(selectedList.get(position).get("name"));
		return convertView;
	}
}
