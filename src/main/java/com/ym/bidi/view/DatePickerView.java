/*
 * A dialog with two DatePickers preset to a start date and an end date. Both the apply button and
 * the clear button close the dialog and report both pickers' current dates to the listener; the
 * boolean argument is true only for apply. Months are zero-based, as in DatePicker, so the sm and
 * em arguments and the reported months run from 0 to 11.
 */
package com.ym.bidi.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.ym.bidi.R;

/**
 * Dialog that picks a date range; apply hands the range on, clear asks to drop it.
 */
public class DatePickerView extends Dialog implements View.OnClickListener {

	public interface OnDateSetListener {
		void onDateSet(int startYear, int startMonthOfYear, int startDayOfMonth,
				int endYear, int endMonthOfYear, int endDayOfMonth, boolean apply);
	}

	private OnDateSetListener listener;
	private DatePicker startPicker;
	private DatePicker endPicker;

	public DatePickerView(Context context, int sy, int sm, int sd, int ey,
			int em, int ed) {
		super(context);
		setContentView(R.layout.datas_picker);
		setTitle(R.string.title_date);
		startPicker = (DatePicker) findViewById(R.id.startDatePicker);
		endPicker = (DatePicker) findViewById(R.id.endDatePicker);
		// No change listener is set, so the dates are read only when a button is clicked.
		startPicker.init(sy, sm, sd, null);
		endPicker.init(ey, em, ed, null);
		findViewById(R.id.btn_apply).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(this);
	}

	public void setOnDateSetListener(OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// The dialog is dismissed before the listener check, so it closes even when no listener is
		// set.
		dismiss();
		if (listener != null) {
			listener.onDateSet(startPicker.getYear(), startPicker.getMonth(),
					startPicker.getDayOfMonth(), endPicker.getYear(),
					endPicker.getMonth(), endPicker.getDayOfMonth(),
					v.getId() == R.id.btn_apply);
		}
	}
}
