/*
 * Drives the launcher path under Robolectric and checks the consent gate that comes before the
 * splash. The first test walks the privacy dialog and then the terms dialog; each stays up until
 * its checkbox is ticked. The splash's timer then hands over to the introduction pager. The second
 * test stores both agreement flags first, so the launcher goes straight to the splash.
 */
package com.calvotor.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvotor.dialog.WebviewCheckboxDialog;
import com.calvotor.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Consent, splash and the first-run introduction, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit makes a new instance of the class for each test, so every test starts with a Host of
	 * its own.
	 */
	private final Host host = new Host();

	@Test
	public void firstLaunchAsksBothConsentsThenShowsSplashAndIntro() {
		assertTrue(host.launch() instanceof PrivacyActivity);
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof WebviewCheckboxDialog && privacy.isShowing());
		assertEquals(host.app.getString(R.string.settingPrivacyClause), text(privacy, R.id.titleText));

		// With the box unticked, confirm must not close the dialog: it shows the error toast and
		// turns the checkbox text red.
		privacy.findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
		assertEquals(host.app.getString(R.string.checkboxPrivacyClauseError), ShadowToast.getTextOfLatestToast());
		assertEquals(host.app.getResources().getColor(R.color.red), ((TextView) privacy.findViewById(R.id.checkbox)).getCurrentTextColor());

		((CheckBox) privacy.findViewById(R.id.checkbox)).setChecked(true);
		privacy.findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
		Dialog terms = ShadowDialog.getLatestDialog();
		// After ticking, confirm must open a second, distinct dialog for the terms rather than
		// retitle the first one.
		assertNotSame(privacy, terms);
		assertFalse(privacy.isShowing());
		assertEquals(host.app.getString(R.string.settingTermsOfService), text(terms, R.id.titleText));

		terms.findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
		assertEquals(host.app.getString(R.string.checkboxTermsOfServiceError), ShadowToast.getTextOfLatestToast());
		((CheckBox) terms.findViewById(R.id.checkbox)).setChecked(true);
		terms.findViewById(R.id.dialog_btn_sure).performClick();
		host.pump();
		assertFalse(terms.isShowing());
		// Once both are accepted, the consent screen finishes, and host.next then picks up the
		// splash it started.
		assertTrue(host.current.isFinishing());

		StartActivity splash = host.next(StartActivity.class);
		assertTrue(SWApplication.getMyDbUtils() != null);
		// The splash moves on by itself after a delay; 2300 ms of idle clock lets that timer fire.
		host.idleFor(2300);
		IntroduceActivity intro = host.next(IntroduceActivity.class);
		ViewPager pager = intro.findViewById(R.id.viewpager);
		assertEquals(1, pager.getAdapter().getCount());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterLaunchSkipsTheConsents() {
		// These are the keys the consent screen reads: with both true, no dialog is built, so
		// getLatestDialog stays null.
		SPUtil.setBoolean(host.app, "agreementPrivacyPolicy", true);
		SPUtil.setBoolean(host.app, "agreementTOS", true);
		host.launch();
		assertTrue(ShadowDialog.getLatestDialog() == null);
		host.next(StartActivity.class);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
