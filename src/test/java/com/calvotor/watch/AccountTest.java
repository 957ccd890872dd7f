package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.calvotor.util.SPUtil;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Account jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final Host host = new Host();

	@Test
	public void logInWithPhoneAndPassword() {
		SPUtil.setBoolean(host.app, "agreementPrivacyPolicy", true);
		SPUtil.setBoolean(host.app, "agreementTOS", true);
		SPUtil.setBoolean(host.app, "introduceScene", true);
		host.launch();
		host.next(StartActivity.class);
		host.idleFor(2300);
		LoginActivity login = host.next(LoginActivity.class);
		((IntlPhoneInput) login.findViewById(R.id.loginphoneinput)).setNumber("+33600000001");
		((EditText) login.findViewById(R.id.txtpassword)).setText("Parent2024");
		login.findViewById(R.id.btnLogin).performClick();
		MainActivity main = host.next(MainActivity.class);
		assertEquals("0033600000001", SPUtil.getUsername(host.app));
	}
}
