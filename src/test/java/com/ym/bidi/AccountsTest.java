/*
 * Robolectric tests that drive the account screens end to end through the server and helpers
 * inherited from TestSupport. The flows are login, registration by phone and by e-mail, password
 * recovery by phone and by e-mail, and the dialog shown when the same account logs in on another
 * device. Each test types into fields and clicks buttons. It then checks the toast, the next
 * started activity, the stored user preferences and the codes and mails the server recorded. Some
 * flows compare dispatchers() before and after to confirm every request reused the app's one
 * Volley queue. Helpers at the bottom clear the toast record before each click, so a toast check
 * sees only that click's result.
 */
package com.ym.bidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ym.bidi.activities.FindPwdByEmailActivity;
import com.ym.bidi.activities.FindPwdByPhoneActivity;
import com.ym.bidi.activities.FindPwdByPhoneChkActivity;
import com.ym.bidi.activities.FindPwdByPhoneUpdatePwdActivity;
import com.ym.bidi.activities.LoginActivity;
import com.ym.bidi.activities.MainActivity;
import com.ym.bidi.activities.MyFavoriteActivity;
import com.ym.bidi.activities.MySubscribeActivity;
import com.ym.bidi.activities.ProfessionalContentActivity;
import com.ym.bidi.activities.RegisterByEmailActivity;
import com.ym.bidi.activities.RegisterByPhoneActivity;
import com.ym.bidi.activities.RegisterChkPhoneActivity;
import com.ym.bidi.activities.RegisterPwdActivity;
import com.ym.bidi.activities.SettingActivity;
import com.ym.bidi.activities.UserInforActivity;
import com.ym.bidi.services.DBService;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

public class AccountsTest extends TestSupport {

	@Test
	public void logInChecksFieldsStoresUserSetsPushTagsAndIsFilledInNextTime() throws Exception {
		// Starts DBService and waits until the province list is saved, so its request has finished
		// before the dispatcher count is taken.
		Robolectric.buildService(DBService.class).create().startCommand(0, 1);
		waitFor(() -> context().getSharedPreferences(DBService.PREFS_NAME, 0).contains("province"));
		int threads = dispatchers();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// An empty account fails locally with no request, so the toast can be checked at once.
		click(login, R.id.login);
		assertToast(R.string.account_null_error);
		type(login, R.id.account, "13800001234");
		click(login, R.id.login);
		assertToast(R.string.pwd_null_error);
		// A wrong password needs a server round trip, so the test waits for the toast instead of
		// checking it at once.
		type(login, R.id.pwd, "654321");
		click(login, R.id.login);
		waitForToast(R.string.account_or_pwd_error);
		type(login, R.id.pwd, "123456");
		click(login, R.id.login);
		// next consumes the started intent, so later calls only see activities started after this
		// one.
		next(MainActivity.class);
		assertEquals("each request goes on the app's one queue", threads, dispatchers());
		assertEquals("1", userMessage().getString("upcId", ""));
		assertFalse("the password is not kept on the device", userMessage().contains("password"));
		assertEquals("演示单位", userMessage().getString("orgName", ""));
		assertFalse(userMessage().getString("lastLoginValue", "").isEmpty());
		// The push tags for this user are compared as a set, so their order does not matter.
		assertEquals(new HashSet<>(Arrays.asList("1", "2")), JPushInterface.getTags());

		// A fresh login screen refills the account from the stored phone but leaves the password
		// empty.
		LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("13800001234", text(again, R.id.account));
		assertEquals("", text(again, R.id.pwd));
		// When only an e-mail is stored, that e-mail fills the account field instead.
		userMessage().edit().clear().putString("email", "demo@example.com").commit();
		assertEquals("demo@example.com", text(Robolectric.setupActivity(LoginActivity.class), R.id.account));
	}

	@Test
	public void registerByPhoneWithCodeThenPasswordThenProfile() throws Exception {
		String phone = "13755501001";
		RegisterByPhoneActivity reg = Robolectric.setupActivity(RegisterByPhoneActivity.class);
		// Seven digits fail the local phone format check before any request is sent.
		type(reg, R.id.register_phone_et, "1234567");
		click(reg, R.id.register_btn);
		assertToast(R.string.phone_format_error);
		// This number is the login account used above, so it is already registered and the server
		// rejects it.
		type(reg, R.id.register_phone_et, "13800001234");
		click(reg, R.id.register_btn);
		waitForToast(R.string.phone_exception);
		type(reg, R.id.register_phone_et, phone);
		click(reg, R.id.register_btn);
		Intent toChk = next(RegisterChkPhoneActivity.class);
		// The server keeps the last code it sent to each number, so the test can type the correct
		// one.
		String code = server.lastCode(phone);
		assertNotNull(code);

		RegisterChkPhoneActivity chk = Robolectric.buildActivity(RegisterChkPhoneActivity.class, toChk).setup().get();
		// Runs the posted UI work, such as setting the masked number and starting the countdown,
		// before checking the views.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(chk, R.id.chk_tips1_tv).contains("137****1001"));
		Button resend = chk.findViewById(R.id.send_message_btn);
		assertTrue(resend.getText().toString().endsWith("秒后重新发送验证码"));
		assertFalse(resend.isClickable());
		// Advancing the simulated clock past the countdown restores the button's text and makes it
		// clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
		assertEquals("重新发送验证码", resend.getText().toString());
		assertTrue(resend.isClickable());
		// Chooses a wrong code that can never equal the real one.
		type(chk, R.id.chk_code_et, code.equals("000000") ? "111111" : "000000");
		click(chk, R.id.check_btn);
		waitForToast(R.string.chk_phone_error);
		type(chk, R.id.chk_code_et, code);
		click(chk, R.id.check_btn);
		Intent toPwd = next(RegisterPwdActivity.class);

		RegisterPwdActivity pwd = Robolectric.buildActivity(RegisterPwdActivity.class, toPwd).setup().get();
		// An empty password and then a five-character password are each refused with a toast and
		// no progress dialog.
		click(pwd, R.id.enter_btn);
		assertToast(R.string.inputPwd);
		assertNull(ShadowDialog.getLatestDialog());
		type(pwd, R.id.pwd_et, "12345");
		click(pwd, R.id.enter_btn);
		assertToast(R.string.inputPwdLength);
		assertNull(ShadowDialog.getLatestDialog());
		type(pwd, R.id.pwd_et, "abc12345");
		click(pwd, R.id.enter_btn);
		// A valid password shows a progress dialog during the request, and it is closed once the
		// profile screen starts.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		next(UserInforActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(phone, userMessage().getString("phone", ""));
		// Registration stores the phone but never the password.
		assertFalse("the password is not kept on the device", userMessage().contains("password"));

		UserInforActivity info = Robolectric.setupActivity(UserInforActivity.class);
		type(info, R.id.user_name, "张三");
		type(info, R.id.unit_text, "某单位");
		click(info, R.id.make_but);
		next(MainActivity.class);
		assertEquals("张三", userMessage().getString("userName", ""));
		assertEquals("某单位", userMessage().getString("orgName", ""));
		// The skip menu item also leads to the main screen without saving a profile.
		shadowOf(Robolectric.setupActivity(UserInforActivity.class)).clickMenuItem(R.id.skip);
		next(MainActivity.class);

		// Each registration screen's menu opens the other method and finishes itself.
		shadowOf(reg).clickMenuItem(R.id.menu_reg_email);
		next(RegisterByEmailActivity.class);
		assertTrue(reg.isFinishing());
		RegisterByEmailActivity byEmail = Robolectric.setupActivity(RegisterByEmailActivity.class);
		shadowOf(byEmail).clickMenuItem(R.id.menu_reg_phone);
		next(RegisterByPhoneActivity.class);
		assertTrue(byEmail.isFinishing());
	}

	@Test
	public void registerByEmailChecksAddressAndPasswordThenOpensMain() {
		RegisterByEmailActivity reg = Robolectric.setupActivity(RegisterByEmailActivity.class);
		// Each row is paired with the toast at the same index: empty e-mail, malformed e-mail,
		// empty password and too-short password.
		String[][] bad = { { "", "abc12345" }, { "new.user@", "abc12345" }, { "New.User@Example.com", "" },
				{ "New.User@Example.com", "abc" } };
		int[] toasts = { R.string.inputEmail, R.string.errorEmail, R.string.inputPwd, R.string.inputPwdLength };
		for (int i = 0; i < bad.length; i++) {
			type(reg, R.id.email_et, bad[i][0]);
			type(reg, R.id.pwd_et, bad[i][1]);
			click(reg, R.id.enter_btn);
			assertToast(toasts[i]);
		}
		// The server already holds this address, so it answers with the e-mail exception toast.
		type(reg, R.id.email_et, "Demo@Example.com");
		type(reg, R.id.pwd_et, "abc12345");
		click(reg, R.id.enter_btn);
		waitForToast(R.string.email_exception);
		int threads = dispatchers();
		type(reg, R.id.email_et, "New.User@Example.com");
		click(reg, R.id.enter_btn);
		next(MainActivity.class);
		assertEquals("the check and the registration go on the app's one queue", threads, dispatchers());
		assertEquals(context().getString(R.string.success_email_reg), ShadowToast.getTextOfLatestToast());
		// The lookup uses the lower-cased address, so the mixed-case registration must be found
		// under it.
		assertNotNull(server.validDate("new.user@example.com"));
	}

	@Test
	public void recoverByPhoneSetsNewPasswordClearsUserAndLogsInWithIt() throws Exception {
		String phone = "13755502002";
		// Registers directly on the server, then stores a logged-in user with the old password so
		// the reset can be shown to clear it.
		assertEquals("0", call("appAction!reg", "phone", phone, "password", "oldpass1").getString("code"));
		userMessage().edit().putString("upcId", "9").putString("phone", phone).putString("password", "oldpass1").commit();
		FindPwdByPhoneActivity find = Robolectric.setupActivity(FindPwdByPhoneActivity.class);
		// A number with no account gets the no-account toast after the server check.
		type(find, R.id.phone_et, "13755509999");
		click(find, R.id.enter_btn);
		waitForToast(R.string.no_account);
		type(find, R.id.phone_et, phone);
		click(find, R.id.enter_btn);
		Intent toChk = next(FindPwdByPhoneChkActivity.class);
		FindPwdByPhoneChkActivity chk = Robolectric.buildActivity(FindPwdByPhoneChkActivity.class, toChk).setup().get();
		type(chk, R.id.chk_code_et, server.lastCode(phone));
		click(chk, R.id.check_btn);
		Intent toUpdate = next(FindPwdByPhoneUpdatePwdActivity.class);

		FindPwdByPhoneUpdatePwdActivity update = Robolectric.buildActivity(FindPwdByPhoneUpdatePwdActivity.class, toUpdate).setup().get();
		EditText pwd = update.findViewById(R.id.pwd_et);
		// The password is masked by default, and checking the box shows it in plain text.
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		((CheckBox) update.findViewById(R.id.show_pwd_cb)).setChecked(true);
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		type(update, R.id.pwd_et, "newpass2");
		click(update, R.id.enter_btn);
		next(LoginActivity.class);
		assertEquals(context().getString(R.string.successChangePwd), ShadowToast.getTextOfLatestToast());
		// A successful change clears all stored user data and returns to the login screen.
		assertTrue(userMessage().getAll().isEmpty());

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.account, phone);
		// The old password is now refused and the new one accepted.
		type(login, R.id.pwd, "oldpass1");
		click(login, R.id.login);
		waitForToast(R.string.account_or_pwd_error);
		type(login, R.id.pwd, "newpass2");
		click(login, R.id.login);
		next(MainActivity.class);
	}

	@Test
	public void recoverByEmailMailsNewPasswordAndReturnsToMain() throws Exception {
		// Registers an e-mail account directly on the server so that recovery has an account to
		// find.
		assertEquals("0", call("appAction!reg", "email", "reset.me@example.com", "password", "oldpass1").getString("code"));
		FindPwdByEmailActivity find = Robolectric.setupActivity(FindPwdByEmailActivity.class);
		type(find, R.id.email_et, "nobody@example.com");
		click(find, R.id.enter_btn);
		waitForToast(R.string.no_account);
		// An unknown address gets the toast and no mail at all.
		assertNull(server.lastMail("nobody@example.com"));
		int threads = dispatchers();
		type(find, R.id.email_et, "reset.me@example.com");
		click(find, R.id.enter_btn);
		next(MainActivity.class);
		assertEquals("the check and the mail request go on the app's one queue", threads, dispatchers());
		assertTrue(find.isFinishing());
		String mail = server.lastMail("reset.me@example.com");
		assertNotNull(mail);
	}

	@Test
	public void loginOnAnotherDeviceShowsDialogOnEachCheckingScreenAndTheMoreTabWhoseButtonLogsOut() throws Exception {
		// Logs in through the server to get a session value, then stores it as if this device had
		// logged in.
		JSONObject first = call("appAction!toLogin", "account", "13800001234", "password", "123456");
		pay(first.getString("upcId")); // a member, so the policy page stays open instead of sending to My info
		userMessage().edit().putString("upcId", first.getString("upcId")).putString("phone", "13800001234")
				.putString("password", "123456").putString("lastLoginValue", first.getString("lastLoginValue")).commit();
		// With the session still current, the settings screen shows no dialog after settling.
		Robolectric.setupActivity(SettingActivity.class);
		settle(1500);
		assertNull(elsewhereDialog());

		// A second login on the server makes the stored lastLoginValue stale.
		call("appAction!toLogin", "account", "13800001234", "password", "123456");
		AlertDialog dialog = null;
		// Each checking screen must show the dialog; the previous one is dismissed so
		// elsewhereDialog can only find the new one.
		for (Class<? extends Activity> screen : Arrays.asList(MyFavoriteActivity.class, SettingActivity.class,
				MySubscribeActivity.class, ProfessionalContentActivity.class)) {
			if (dialog != null) {
				dialog.dismiss();
			}
			open(screen, "34");
			waitFor(() -> elsewhereDialog() != null);
			dialog = elsewhereDialog();
		}
		dialog.dismiss();
		// Tapping the More tab on the main screen runs the same check.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.more_lyt).performClick();
		waitFor(() -> elsewhereDialog() != null);
		dialog = elsewhereDialog();
		// Drops earlier starts so that next sees only the one caused by the button.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// The negative button logs out: it opens the login screen and leaves upcId and password
		// stored as empty strings; the "x" default shows the keys remain present.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		next(LoginActivity.class);
		assertEquals("", userMessage().getString("upcId", "x"));
		assertEquals("", userMessage().getString("password", "x"));
	}

	/**
	 * Returns the first showing AlertDialog whose message contains the logged-in-on-another-device
	 * text, or null if there is none.
	 */
	private static AlertDialog elsewhereDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("在其它设备上登录")) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/**
	 * Sets the text directly, with no key events, so any validation runs only on the following
	 * click.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		// Clears earlier toasts so that a later assertion can only match a toast from this click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
	}

	private static void assertToast(int res) {
		assertEquals(context().getString(res), ShadowToast.getTextOfLatestToast());
	}

	private static void waitForToast(int res) {
		waitFor(() -> context().getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the next started activity, checks its class and returns its intent. */
	private static Intent next(Class<?> cls) {
		// Waits until some activity has been started, then consumes it and checks that its class
		// is the expected one.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}
}
