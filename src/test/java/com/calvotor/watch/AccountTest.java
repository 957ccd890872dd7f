package com.calvotor.watch;

import static org.junit.Assert.assertEquals;

import com.calvotor.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
