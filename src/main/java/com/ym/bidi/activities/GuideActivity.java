/*
 * Shows three inflated guide pages in a ViewFlipper with a matching row of dot indicators, and
 * highlights the dot of the page on display. A fling anywhere on the screen moves one page and
 * stops at the first and last pages. The start button records in "my_pref" that the guide was
 * seen, opens MainActivity and finishes, so Back does not return to the guide.
 */
package com.ym.bidi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ym.bidi.R;

/**
 * 首次启动的引导页面，左右滑动切换，最后一页进入主界面
 */
public class GuideActivity extends Activity {
	private static final String SHAREDPREFERENCES_NAME = "my_pref";
	private static final String KEY_GUIDE_ACTIVITY = "guide_activity";
	private static final int[] PAGES = { R.layout.activity_guide_page1,
			R.layout.activity_guide_page2, R.layout.activity_guide_page3 };

	private ViewFlipper guidePages;
	/**
	 * One dot per page, sized from PAGES.length, so adding a layout to PAGES also adds a dot.
	 */
	private ImageView[] dots = new ImageView[PAGES.length];
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);
		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < PAGES.length; i++) {
			// attachToRoot is false, so the page gets layout params from the flipper but is added
			// explicitly.
			guidePages.addView(inflater.inflate(PAGES[i], guidePages, false));
			dots[i] = new ImageView(this);
			dots[i].setPadding(10, 0, 10, 0);
			viewGroup.addView(dots[i]);
		}
		showDots();
		findViewById(R.id.guide_btn_start).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setGuided();
						startActivity(new Intent(GuideActivity.this, MainActivity.class));
						finish();
					}
				});
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						int current = guidePages.getDisplayedChild();
						// A negative velocityX is a right-to-left swipe and moves forward. On the
						// last page, index 2 of 3, a forward fling falls through to return false
						// and nothing changes.
						if (velocityX < 0 && current < PAGES.length - 1) {
							guidePages.showNext();
						} else if (velocityX > 0 && current > 0) {
							guidePages.showPrevious();
						} else {
							return false;
						}
						showDots();
						return true;
					}
				});
	}

	private void showDots() {
		for (int i = 0; i < dots.length; i++) {
			dots[i].setImageResource(i == guidePages.getDisplayedChild() ? R.drawable.guide_link_hover
					: R.drawable.guide_link_default);
		}
	}

	private void setGuided() {
		getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(KEY_GUIDE_ACTIVITY, "false").commit();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the detector first, even ones a child will consume, and then through
		// normal dispatch, so buttons on the pages still get clicks.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
