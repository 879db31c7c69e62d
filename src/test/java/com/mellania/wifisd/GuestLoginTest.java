package com.mellania.wifisd;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class GuestLoginTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void guestAccountLogsInAsGuest() throws Exception {
		try (CardStandIn card = new CardStandIn(TestImages.make(tmp.newFile("card.img"), false, false))
				.adminAccount("owner", "s3cret").start()) {
			Roots roots = Roots.launch();
			MainMenu menu = roots.menu;
			String failed = menu.getString(R.string.login_fail);
			assertTrue(Host.waitFor(15000, () -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d.isShowing() && failed.equals(shadowOf(d).getTitle().toString());
			}));
			AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) login.findViewById(R.id.username_edit)).setText("guest");
			((EditText) login.findViewById(R.id.password_edit)).setText("guest");
			login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

			assertTrue(Host.waitFor(15000, () -> roots.root != null));
			assertEquals(2, PreferenceManager.getDefaultSharedPreferences(menu).getInt("loginStatus", 0));
		}
	}
}
