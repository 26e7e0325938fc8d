/*
 * A full-width popup inflated from the share layout. Its session and timeline buttons share the
 * one click listener passed in, which must tell them apart by view id. It is focusable and
 * touchable outside, so tapping outside it or pressing back dismisses it.
 */
package com.ym.bidi.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.ym.bidi.R;

/**
 * Bottom popup offering the two WeChat share targets; both go to the given listener.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		View menuView = LayoutInflater.from(context).inflate(R.layout.share_window, null);
		menuView.findViewById(R.id.wXSceneSession).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.wXSceneTimeline).setOnClickListener(itemsOnClick);
		setContentView(menuView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A translucent black background. PopupWindow needs a non-null background for outside
		// touches and back presses to dismiss it on older platform versions.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
