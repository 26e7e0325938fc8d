/*
 * Renders a list of id/name maps as list_type rows, filling each row with the name entry and
 * highlighting the row whose id entry equals selectId.
 */
package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ym.bidi.R;

import java.util.List;
import java.util.Map;

/**
 * 类型 选择Adapter
 */
public class ListSelectAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Only the two- and three-argument constructors set it; with the one-argument constructor
	 * getCount has no list to size.
	 */
	private List<Map<String, String>> selectList;
	private String selectId = null;

	public ListSelectAdapter(Context pContext) {
		this.context = pContext;
	}

	public ListSelectAdapter(Context pContext,
			List<Map<String, String>> selectList) {
		this.context = pContext;
		this.selectList = selectList;
	}

	public ListSelectAdapter(Context pContext,
			List<Map<String, String>> selectList, String pSelectId) {
		this.context = pContext;
		this.selectList = selectList;
		this.selectId = pSelectId;
	}

	@Override
	public int getCount() {
		return selectList.size();
	}

	@Override
	public Object getItem(int position) {
		return selectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_type, null);
		}
		
		
		// Views are looked up on every call, since no holder is kept.
		LinearLayout typeLyt = (LinearLayout) convertView.findViewById(R.id.type_lyt);
		 
		
		TextView typeTv = (TextView) convertView.findViewById(R.id.type_tv);
		Map<String, String> map = selectList.get(position);
		typeTv.setText(map.get("name"));

		String id = map.get("id");
		// Each branch sets a background because rows are recycled and would otherwise keep an
		// earlier highlight. With selectId "3", the row whose id is "3" gets menuBackground and
		// all others light_gray2; a null or empty selectId highlights nothing.
		if (selectId != null && !"".equals(selectId)) {
			if (selectId.equals(id)) {
				typeLyt.setBackgroundResource(R.color.menuBackground);
			} else {
				typeLyt.setBackgroundResource(R.color.light_gray2);
			}
		} else {
			typeLyt.setBackgroundResource(R.color.light_gray2);
		}

		return convertView;
	}
}
