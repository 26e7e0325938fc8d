package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.ym.bidi.activities.GuideActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndTabsTest extends TestSupport {

	@Test
	public void firstStartShowsGuideThenMainAndSecondStartGoesStraightToMain() {
		final WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		waitFor(() -> welcome.isFinishing());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		((Button) guide.findViewById(R.id.guide_btn_start)).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

		final WelcomeActivity again = Robolectric.setupActivity(WelcomeActivity.class);
		waitFor(() -> again.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
