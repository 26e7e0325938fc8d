package com.ym.bidi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ym.bidi.R;

/**
 * Shows each entry of pushTime as a delay label. The array is held as given, not copied, so later
 * changes to it show on the next redraw.
 */
public class ListPushTimeAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int[] pushTime;

	// Constructor
	public ListPushTimeAdapter(Context context, int[] pushTimeArr) {
		inflater = LayoutInflater.from(context);
		pushTime = pushTimeArr;

	}

	public int getCount() {
		return pushTime.length;
	}

	/**
	 * Returns the position, not the hour value; read pushTime for that.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls
		// to findViewById() on each row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.push_time, null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.pust_time_text);

			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextView.
			holder = (ViewHolder) convertView.getTag();
		}
		// Zero shows as immediate (即时). Any other value is shown in hours, e.g. 3 becomes "3小时".
		if (pushTime[position] == 0) {
			holder.textView.setText("即时");
		} else {
			holder.textView.setText(pushTime[position] + "小时");
		}
		return convertView;
	}

	private class ViewHolder {
		TextView textView;
	}
}
