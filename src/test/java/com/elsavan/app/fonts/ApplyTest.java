/*
 * Robolectric tests that drive the Fonts activity through its dialogs and check what it writes to
 * Settings.System, which broadcasts it sends and when it finishes. Each test starts from a reset
 * device with font service version 1 and a fresh app start. open builds Fonts from the call-from,
 * UI type and data type extras. pick and click press a row or a button and then idle the main
 * looper, so the work they post has run before the asserts.
 */
package com.elsavan.app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elsavan.app.st.CONSTANT;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

// J4 font dialog, J5 apply with reboot, J6 fast apply, J7 downloaded font options, J8 apply by path
@RunWith(RobolectricTestRunner.class)
public class ApplyTest {
	/**
	 * The tmp copy of DejaVuSerif, the second system font; the provider lists it after DroidSans,
	 * so row or item 1 applies it.
	 */
	private static final String SERIF = Device.TMP + "DejaVuSerif.ttf";

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
		Device.start();
	}

	private static Fonts open(int callFrom, int uiType, int type) {
		return Robolectric.buildActivity(Fonts.class, new Intent(Device.app(), Fonts.class).putExtra("KEY_CALL_FROM", callFrom)
				.putExtra("KEY_UI_TYPE", uiType).putExtra("KEY_FONTDATA_TYPE", type)).setup().get();
	}

	private static AlertDialog pick(Fonts fonts, int row) {
		shadowOf(fonts.getListView()).performItemClick(row);
		Device.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Device.idle();
	}

	/**
	 * Returns -1 when the setting was never written, so the 1 and 0 below show that the app itself
	 * switched airplane mode on and off.
	 */
	private static int airplane() {
		return Settings.System.getInt(Device.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
	}

	@Test
	public void fontDialogAppliesPickAndCancelCloses() {
		open(1, 1, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Data type 2 lists the two system fonts; choosing item 1 writes the same path to both the
		// settings path and the name path.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		Device.idle();
		assertEquals(SERIF, Device.setting(R.string.font_settings_path));
		assertEquals(SERIF, Device.setting(R.string.font_name_path));

		Fonts fonts = open(1, 1, 2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(fonts.isFinishing());
	}

	@Test
	public void rebootModelRestartsLaterAtNextStartOrNow() {
		// Under this model applying needs a reboot. The negative button parks the path in the
		// later setting and leaves "*" in the current one until the next start moves it over,
		// while the positive button broadcasts the reboot at once.
		ShadowBuild.setModel("ELS-M110");
		click(pick(open(2, 2, 2), 1), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("*", Device.setting(R.string.font_settings_path));
		assertEquals(SERIF, Device.setting(R.string.font_settings_path_later));
		assertNull(Device.sent(CONSTANT.ACTION_SYSTEM_REBOOT));
		Device.start();
		assertEquals(SERIF, Device.setting(R.string.font_settings_path));

		click(pick(open(2, 2, 2), 0), DialogInterface.BUTTON_POSITIVE);
		assertEquals("*", Device.setting(R.string.font_settings_path));
		assertNotNull(Device.sent(CONSTANT.ACTION_SYSTEM_REBOOT));
	}

	@Test
	public void fastApplyRunsInAirplaneModeUntilFinishUnlessACallRings() {
		// Font service version 6 switches on the fast path; while a call is ringing the pick does
		// nothing and the setting stays "*".
		Device.installFontService(6);
		Fonts fonts = open(1, 1, 2);
		TelephonyManager phone = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.idle();
		assertEquals("*", Device.setting(R.string.font_settings_path));

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Device.idle();
		assertEquals(SERIF, Device.setting(R.string.font_settings_path));
		// During fast apply airplane mode is on and the activity stays open until
		// ACTION_FONTDIALOG_FINISH turns it off, finishes the activity and opens the display
		// settings.
		assertEquals(1, airplane());
		assertNotNull(Device.sent(CONSTANT.ACTION_APPLY_FONT));
		assertFalse(fonts.isFinishing());

		Device.app().sendBroadcast(new Intent(CONSTANT.ACTION_FONTDIALOG_FINISH));
		Device.idle();
		assertTrue(fonts.isFinishing());
		assertEquals(0, airplane());
		assertEquals("com.android.settings.DisplaySettings", shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadedFontOptionsTellExpiryAndDelete() throws Exception {
		// Four downloaded fonts, listed in this order: one expiring in five days, one that expired
		// yesterday, one without a file, and the current font.
		Device.addDownloaded("Soon", Device.days(5), true);
		Device.addDownloaded("Gone", Device.days(-1), true);
		Device.addDownloaded("Lost", Device.days(30), false);
		Device.addDownloaded("Mine", Device.days(30), true);
		Device.putSetting(R.string.font_settings_path, Device.TMP + "Mine.ttf");
		Fonts fonts = open(2, 2, 3);

		AlertDialog dialog = pick(fonts, 0);
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(" days left."));
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		dialog = pick(fonts, 1);
		assertEquals("This font has expired.", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		dialog = pick(fonts, 2);
		assertEquals("The font file is missing.", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);

		// The current font cannot be applied again; the neutral button deletes it, resets the
		// settings path to "*", removes its file and its provider row, and leaves three rows.
		dialog = pick(fonts, 3);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals("*", Device.setting(R.string.font_settings_path));
		assertFalse(new File(Device.TMP + "Mine.ttf").exists());
		assertEquals(3, fonts.getListView().getAdapter().getCount());
		assertEquals("Soon label;Gone label;Lost label;", Device.query("DOWNLOAD_FONT", "label"));
	}

	@Test
	public void applyByPathOpensFontsThatAppliesUsableFontsOnly() throws Exception {
		Device.addDownloaded("Usable", Device.days(30), true);
		Device.addDownloaded("Old", Device.days(-1), true);
		// Each path arrives by broadcast, which starts Fonts with call-from 3; built from that
		// intent, Fonts applies the font and finishes. The expired font is refused, so the setting
		// keeps the first path after both rounds.
		String[] paths = { Device.TMP + "Usable.ttf", Device.TMP + "Old.ttf" };
		for (String path : paths) {
			Device.app().sendBroadcast(new Intent(CONSTANT.ACTION_JS_APPLY_FONT).putExtra("PATH", path));
			Device.idle();
			Intent intent = shadowOf(Device.app()).getNextStartedActivity();
			assertEquals(3, intent.getIntExtra("KEY_CALL_FROM", 0));
			Fonts fonts = Robolectric.buildActivity(Fonts.class, intent).setup().get();
			Device.idle();
			assertTrue(fonts.isFinishing());
			assertEquals(paths[0], Device.setting(R.string.font_settings_path));
		}
		// an installed pack finds no list to refresh on these screens
		Device.app().sendBroadcast(new Intent(CONSTANT.ACTION_DOWNLOAD_FONT_ADDED));
		Device.idle();
	}
}
