package com.mellania.wifisd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import android.preference.PreferenceManager;

import cardstub.CardStandIn;
import cardstub.SampleCard;

import com.quavania.android.aws.service.HTTPService;

import de.zalteno.fs.FsDirectoryEntry;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the card stand-in on a sample card, runs MainMenu on the
 * Robolectric host until it has logged in and read the card, saves a screenshot to target/screen.png
 * and prints the screen's texts. Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		File image = SampleCard.make(new File("target/sample-card.img"), false, false);
		CardStandIn card = new CardStandIn(image).start();
		System.out.println("== card stand-in serving " + image.getAbsolutePath());
		// The app's process has started the card manager; the user opens MainMenu once it has had
		// its time to find the card.
		Host.waitFor(5000, () -> KTCWiFiSD.sdCard.isCardConnected());
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null)
			Robolectric.buildService(HTTPService.class, service).create();
		Host.waitFor(Long.getLong("wait", 30000), () -> KTCWiFiSD.sdCard.isFileSystemReady());
		Host.waitFor(1000, () -> false);

		File shot = new File("target/screen.png");
		Host.screenshot(menu, shot);
		System.out.println("== screen: " + shot.getAbsolutePath());
		System.out.print(Host.texts(menu.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog:");
			System.out.print(Host.texts(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		int login = PreferenceManager.getDefaultSharedPreferences(menu).getInt("loginStatus", 0);
		System.out.println("== login: " + new String[] { "not logged in", "administrator", "guest" }[login]);
		if (KTCWiFiSD.sdCard.isFileSystemReady()) {
			System.out.print("== " + KTCWiFiSD.sdCard.getFatType() + " root:");
			for (FsDirectoryEntry entry : KTCWiFiSD.sdCard.getRootDirectory())
				System.out.print(" " + entry.getName());
			System.out.println();
		}
		card.close();
	}
}
