/*
 * Robolectric tests that drive the login, registration, password reset, account deletion and
 * forced logout screens by clicking their views. They check the results in stored preferences, in
 * the screens that open and in the latest dialog. StandInServer.call reaches the server directly
 * to create users, read the last SMS code, and reset or kick accounts. Results that follow a
 * server answer arrive after the click, so checks on them poll through host.waitUntil with a 10
 * second limit. tip reads the text of the most recently shown dialog.
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvotor.dialog.OneBtnDialog;
import com.calvotor.util.SPUtil;
import com.calvotor.util.StringUtil;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Account jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Host host = new Host();

	@Test
	public void logInWithPhoneAndPassword() {
		String phone = StandInServer.newUser("Secret123");
		host.login(phone, "Secret123");
		assertEquals(phone, SPUtil.getUsername(host.app));
	}

	@Test
	public void logInRefusesAnInvalidNumberOrNoNetworkAndShowsTheServersReasonForAnOldPassword() {
		String phone = StandInServer.newUser("Old12345");
		// Changes the password without the app: request a code, read the serial and code of the
		// last SMS, and post StringUtil.getMd5 of the new password to /resetPwd, so Old12345 no
		// longer matches.
		StandInServer.call("GET", "/verify", "phone", phone);
		JSONObject sms = StandInServer.call("GET", "/sms/last", "phone", phone);
		StandInServer.call("POST", "/resetPwd", "phone", phone, "password", StringUtil.getMd5("New12345"),
				"serial", sms.optString("serial"), "code", sms.optString("code"));
		LoginActivity login = host.loginScreen();
		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber("0033612");
		((EditText) login.findViewById(R.id.txtpassword)).setText("Old12345");
		login.findViewById(R.id.btnLogin).performClick();
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(host.app.getString(R.string.pleaseEnterEdit), tip());

		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber(phone);
		// The active network is kept so it can be put back after the offline attempt.
		ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		login.findViewById(R.id.btnLogin).performClick();
		assertNull(shadowOf(host.app).peekNextStartedService());
		assertEquals(host.app.getString(R.string.no_network_please_check), tip());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		login.findViewById(R.id.btnLogin).performClick();
		// Only this third attempt gets past the device checks, and the server's refusal text must
		// appear in the tip.
		waitTip("Wrong phone number or password.");
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerWithTheSmsCode() {
		String phone = StandInServer.newPhone();
		LoginReg2_Activity reg2 = openRegister(phone);
		tap(reg2, R.id.tv_privacy_clause);
		assertEquals(host.app.getString(R.string.settingPrivacyClause), text(host.next(WebViewActivity.class), R.id.title_text));
		submit(reg2, smsCode(phone), "Secret123");
		host.next(MainActivity.class);
		// Polls because the connect status and stored username change only after the server
		// answers.
		assertTrue(host.waitUntil(() -> SWApplication.getInstance().connectStatus == 0 && phone.equals(SPUtil.getUsername(host.app)), 10000));
	}

	@Test
	public void registerRefusesAShortCodeAWeakPasswordAndAWrongCode() {
		String phone = StandInServer.newPhone();
		LoginReg2_Activity reg2 = openRegister(phone);
		String code = smsCode(phone);
		// Each bad submit stays on the screen, so the same reg2 is reused: five digits, then a
		// letters-only password, then a well-formed code that is not the real one.
		submit(reg2, "12345", "Secret123");
		assertEquals(host.app.getString(R.string.pleaseEnterVerificationCode), tip());
		submit(reg2, code, "lettersonly");
		assertEquals(host.app.getString(R.string.passwordRegexInvalid), tip());
		// Uses 111111 only when the real code is 000000, so the wrong code never matches by
		// chance.
		submit(reg2, code.equals("000000") ? "111111" : "000000", "Secret123");
		waitTip("Wrong or expired verification code.");
		assertFalse(reg2.isFinishing());
	}

	@Test
	public void resetPasswordThenTheNewOneLogsIn() {
		String phone = StandInServer.newUser("Old12345");
		LoginActivity login = host.loginScreen();
		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber(phone);
		tap(login, R.id.forget);
		LoginForget1_Activity forget1 = host.next(LoginForget1_Activity.class);
		// The number typed on the login screen carries over to the first reset step.
		assertEquals(phone, text(forget1, R.id.forphoneinput));
		tap(forget1, R.id.btn_next);
		LoginForget2_Activity forget2 = host.next(LoginForget2_Activity.class);
		submit(forget2, smsCode(phone), "New12345");
		host.next(MainActivity.class);
		assertTrue(host.waitUntil(() -> SWApplication.getInstance().connectStatus == 0 && phone.equals(SPUtil.getUsername(host.app)), 10000));
	}

	@Test
	public void deleteAccountShowsTheServersAnswer() {
		String phone = StandInServer.newUser("Secret123");
		LoginActivity login = host.loginScreen();
		tap(login, R.id.btnRemoveUser);
		// With no number entered, tapping delete shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());

		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber(phone);
		tap(login, R.id.btnRemoveUser);
		waitTip("The account " + phone + " has been removed.");
		// A second tap after removal gets the server's not-found answer, which shows the removal
		// took effect.
		tap(login, R.id.btnRemoveUser);
		waitTip("No account uses the number " + phone + ".");
	}

	@Test
	public void laterStartWithTheStoredTokenLogsInByItself() {
		String phone = StandInServer.newUser("Secret123");
		host.login(phone, "Secret123");
		String token = SPUtil.getAuthToken(host.app);
		// After the restart the app reaches connectStatus 0 with no input on any screen, and the
		// stored token is the same one.
		Host later = host.restart();
		assertTrue(later.waitUntil(() -> SWApplication.getInstance().connectStatus == 0, 10000));
		assertEquals(token, SPUtil.getAuthToken(host.app));
	}

	@Test
	public void forcedLogoutShowsTheReasonAndReturnsToLogin() {
		String phone = StandInServer.newUser("Secret123");
		host.login(phone, "Secret123");
		// The server kicks the logged-in account with a reason. That reason must show up in a
		// OneBtnDialog and the stored token must be cleared. After the button, LoginActivity opens
		// with connectStatus -2.
		StandInServer.call("POST", "/admin/kick", "phone", phone, "n", "-9", "reason", "Removed by the operator.");
		assertTrue(host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof OneBtnDialog, 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Removed by the operator.", text(dialog, R.id.dialog_content));
		assertTrue(StringUtil.isEmpty(SPUtil.getAuthToken(host.app)));
		dialog.findViewById(R.id.dialog_btn_sure).performClick();
		LoginActivity login = host.next(LoginActivity.class);
		assertEquals(-2, SWApplication.getInstance().connectStatus);

		// The number stays; a login by password goes on after a forced logout.
		((EditText) login.findViewById(R.id.txtpassword)).setText("Secret123");
		login.findViewById(R.id.btnLogin).performClick();
		host.next(MainActivity.class);
		assertTrue(host.waitUntil(() -> SWApplication.getInstance().connectStatus == 0, 10000));
	}

	@Test
	public void privacyAndTermsPagesFromTheLoginScreen() {
		LoginActivity login = host.loginScreen();
		tap(login, R.id.show_privacy_tv);
		page(R.string.settingPrivacyClause, R.string.settingPrivacyClauseLink);
		tap(login, R.id.show_tos_tv);
		page(R.string.settingTermsOfService, R.string.settingTermsOfServiceUrl);
	}

	private void page(int title, int url) {
		WebViewActivity page = host.next(WebViewActivity.class);
		assertEquals(host.app.getString(title), text(page, R.id.title_text));
		// The page must have loaded exactly the URL string resource, and back must finish it.
		assertEquals(host.app.getString(url), shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
		tap(page, R.id.tvback);
		assertTrue(page.isFinishing());
	}

	/** Login -> register -> phone -> the second step, once it reports the code as sent. */
	private LoginReg2_Activity openRegister(String phone) {
		tap(host.loginScreen(), R.id.reg);
		LoginReg1_Activity reg1 = host.next(LoginReg1_Activity.class);
		((EditText) reg1.findViewById(R.id.regphoneinput)).setText(phone);
		tap(reg1, R.id.btn_next);
		LoginReg2_Activity reg2 = host.next(LoginReg2_Activity.class);
		String sent = host.app.getString(R.string.verificationCodeSendTo, phone);
		// Waits for tv_state to show the code-sent text before any step reads the SMS code.
		assertTrue(host.waitUntil(() -> sent.equals(text(reg2, R.id.tv_state)), 10000));
		return reg2;
	}

	private void submit(Activity step, String code, String password) {
		((EditText) step.findViewById(R.id.et_checkCode)).setText(code);
		((EditText) step.findViewById(R.id.et_password)).setText(password);
		tap(step, R.id.btn_ok);
		host.pump();
	}

	private void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		host.pump();
	}

	/** The code the server "sent" by SMS to that phone. */
	private String smsCode(String phone) {
		// A one-element array lets the lambda keep the code it read, since a lambda cannot assign
		// a captured local; polling goes on until /sms/last returns a non-empty code.
		String[] code = {""};
		assertTrue(host.waitUntil(() -> !(code[0] = StandInServer.call("GET", "/sms/last", "phone", phone).optString("code")).isEmpty(), 10000));
		return code[0];
	}

	private void waitTip(String expected) {
		// The result of waitUntil is ignored, so a timeout fails on the assertEquals below with
		// the expected and actual tip.
		host.waitUntil(() -> expected.equals(tip()), 10000);
		assertEquals(expected, tip());
	}

	private static String tip() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null while no dialog has been shown.
		return dialog == null ? null : text(dialog, R.id.dialog_content);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
