/*
 * Stand-in for the JPush push SDK's InstrumentedActivity, written for this project (the SDK and
 * its push service can't be had here). WelcomeActivity extends it; it is a plain Activity.
 */
package cn.jpush.android.api;

import android.app.Activity;

public class InstrumentedActivity extends Activity {
}
