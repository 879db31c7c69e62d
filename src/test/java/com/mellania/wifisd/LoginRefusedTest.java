package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import cardstub.CardStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The card refuses admin/admin: the login dialog comes back, and the card's own account then logs in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRefusedTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedLoginPromptsAgainAndTheRightAccountLogsIn() throws Exception {
		try (CardStandIn card = new CardStandIn(TestImages.make(tmp.newFile("card.img"), false, false))
				.adminAccount("admin", "s3cret").start()) {
			Roots roots = Roots.launch();
			MainMenu menu = roots.menu;
			String failed = menu.getString(R.string.login_fail);
			assertTrue(Host.waitFor(15000, () -> failed.equals(title())));
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			EditText password = login.findViewById(R.id.password_edit);

			password.setText("");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitFor(1500, () -> false);
			assertTrue(login.isShowing());
			assertSame("nothing was sent, so no new refusal", login, ShadowAlertDialog.getLatestAlertDialog());

			password.setText("s3cret");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.waitFor(15000, () -> roots.root != null));
			assertEquals(1, PreferenceManager.getDefaultSharedPreferences(menu).getInt("loginStatus", 0));
		}
	}

	private static String title() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? shadowOf(d).getTitle().toString() : null;
	}
}
