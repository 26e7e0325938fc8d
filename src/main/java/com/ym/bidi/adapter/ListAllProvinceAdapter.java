/*
 * Lists every province as a CheckBox labelled with its "name". The checked state is read from each
 * row map's "flag" and written back to it, so the caller finds the selection in the same list it
 * passed in. The adapter keeps a reference to that list, so changes made elsewhere appear after
 * notifyDataSetChanged.
 */
package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ym.bidi.R;

import java.util.List;
import java.util.Map;

/**
 * 所有省份，flag为"1"的省份选中；勾选变化写回flag
 */
public class ListAllProvinceAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> provinceList;

	public ListAllProvinceAdapter(Context context, List<Map<String, String>> provinceList) {
		this.context = context;
		this.provinceList = provinceList;
	}

	@Override
	public int getCount() {
		return provinceList.size();
	}

	@Override
	public Object getItem(int position) {
		return provinceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with a null parent ignores the root layout params set in the row XML.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_show_all_province, null);
		}
		final Map<String, String> map = provinceList.get(position);
		CheckBox provinceCb = (CheckBox) convertView.findViewById(R.id.province_cb);
		provinceCb.setText(map.get("name"));
		// 复用的格子先去掉旧监听，勾选变化记入flag，滚出屏幕的格子不丢失勾选
		provinceCb.setOnCheckedChangeListener(null);
		provinceCb.setChecked("1".equals(map.get("flag")));
		provinceCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// "1" and "0" match the format getSelectProvince produces, so the list can be fed
				// back into the same kind of flag check.
				map.put("flag", isChecked ? "1" : "0");
			}
		});
		return convertView;
	}
}
