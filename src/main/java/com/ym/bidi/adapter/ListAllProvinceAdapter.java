package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.ym.bidi.R;

import java.util.List;
import java.util.Map;

/**
 * 所有省份，flag为"1"的省份选中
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
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_show_all_province, null);
		}
		Map<String, String> map = provinceList.get(position);
		CheckBox provinceCb = (CheckBox) convertView.findViewById(R.id.province_cb);
		provinceCb.setText(map.get("name"));
		provinceCb.setChecked("1".equals(map.get("flag")));
		return convertView;
	}
}
