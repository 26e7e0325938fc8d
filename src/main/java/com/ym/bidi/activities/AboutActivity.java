/*
 * Shows the about screen from its layout and turns the action bar's home icon into an up arrow,
 * which the base class handles by finishing.
 */
package com.ym.bidi.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.ym.bidi.R;

/**
 * 关于我们：机构电话、QQ、微信与网址
 */
public class AboutActivity extends AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}
}
