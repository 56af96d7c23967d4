/*
 * Robolectric tests of what FontReceiver and the fonts provider do on broadcasts and queries, each
 * run from a reset device with font service version 1 and a fresh start. Ordinary broadcasts go
 * through receive, which sends and idles, and package broadcasts go through receivePackage.
 * Results are read from started activities, sent broadcasts, files in tmp, Settings.System and the
 * provider.
 */
package com.elsavan.app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.elsavan.app.st.CONSTANT;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// J2's RUN_FONTS and J11 to J15: the receiver's and the provider's jobs
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
	/**
	 * The provider's URI, the same one Device.query reads.
	 */
	private static final Uri FONTS = Uri.parse("content://com.elsavan.app.fonts.provider/fonts");

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
		Device.start();
	}

	private static void receive(Intent intent) {
		Device.app().sendBroadcast(intent);
		Device.idle();
	}

	// Robolectric registers the manifest's receivers by their actions alone, which no intent with
	// data (package:...) matches: such a broadcast goes, as the system sends it, to a new FontReceiver
	private static void receivePackage(String action, String pkg) {
		new FontReceiver().onReceive(Device.app(), new Intent(action, Uri.parse("package:" + pkg)));
		Device.idle();
	}

	@Test
	public void runFontsOpensTabsWithShopExtras() {
		// RUN_FONTS starts FontTab, and the four shop extras must reach the content intent of both
		// tabs.
		receive(new Intent(CONSTANT.ACTION_RUN_FONTS).putExtra("KEY_CALL_FROM", 2).putExtra("KEY_SHOP_URI", "http://shop.example")
				.putExtra("KEY_SHOP_ACTION", "VIEW").putExtra("KEY_SHOP_LABEL", "Shop").putExtra("KEY_SHOP_LABEL_KO", "상점"));
		Intent open = shadowOf(Device.app()).getNextStartedActivity();
		assertEquals(FontTab.class.getName(), open.getComponent().getClassName());
		FontTab tab = Robolectric.buildActivity(FontTab.class, open).setup().get();
		for (String tag : new String[] { "system", "download" }) {
			Intent intent = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
			assertEquals("http://shop.example", intent.getStringExtra("KEY_SHOP_URI"));
			assertEquals("VIEW", intent.getStringExtra("KEY_SHOP_ACTION"));
			assertEquals("Shop", intent.getStringExtra("KEY_SHOP_LABEL"));
			assertEquals("상점", intent.getStringExtra("KEY_SHOP_LABEL_KO"));
		}
	}

	@Test
	public void packageAddedAsksFontPackToCopy() {
		// An added font pack package is asked to copy its file by a broadcast named after the
		// package with .copy appended.
		receivePackage(Intent.ACTION_PACKAGE_ADDED, "com.elsavan.app.font.Nanum");
		boolean copy = false;
		for (Intent intent : shadowOf(Device.app()).getBroadcastIntents()) {
			copy |= "com.elsavan.app.font.Nanum.copy".equals(intent.getAction());
		}
		assertTrue(copy);
	}

	@Test
	public void packageRemovedRemovesFamilyAndKeepsCurrentFileForLater() throws Exception {
		Device.addDownloaded("Nanum", Device.days(30), true);
		Device.addDownloaded("Gulim", Device.days(30), true);
		Device.putSetting(R.string.font_settings_path, Device.TMP + "Gulim.ttf");
		// Removing a pack that is not the current font deletes its row and file and writes "null"
		// as the later path. Removing the current font's pack deletes the row but keeps the file,
		// and sets the later path to "*".
		receivePackage(Intent.ACTION_PACKAGE_REMOVED, "com.elsavan.app.font.Nanum");
		assertEquals("Gulim=" + Device.TMP + "Gulim.ttf;", Device.query("DOWNLOAD_FONT", "family", "file_path"));
		assertFalse(new File(Device.TMP + "Nanum.ttf").exists());
		assertEquals("null", Device.setting(R.string.font_settings_path_later));

		receivePackage(Intent.ACTION_PACKAGE_REMOVED, "com.elsavan.app.font.Gulim");
		assertEquals("", Device.query("DOWNLOAD_FONT", "family", "file_path"));
		assertTrue(new File(Device.TMP + "Gulim.ttf").exists());
		assertEquals("*", Device.setting(R.string.font_settings_path_later));
	}

	@Test
	public void removeFontRequestRemovesFamily() throws Exception {
		Device.addDownloaded("Nanum", Device.days(30), true);
		// A remove request names the family in FAMILY_NAME.
		receive(new Intent(CONSTANT.ACTION_JS_REMOVE_FONT).putExtra("FAMILY_NAME", "Nanum"));
		assertEquals("", Device.query("DOWNLOAD_FONT", "family", "file_path"));
	}

	@Test
	public void bootDeletesFilesOfNoFamily() throws Exception {
		Device.addDownloaded("Nanum", Device.days(30), true);
		File stray = new File(Device.TMP + "Stray.ttf");
		stray.createNewFile();
		// At boot, files in tmp that no family row names are deleted, while registered fonts and
		// the DejaVuSerif system copy stay.
		receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(stray.exists());
		assertTrue(new File(Device.TMP + "Nanum.ttf").exists());
		assertTrue(new File(Device.TMP + "DejaVuSerif.ttf").exists());
	}

	@Test
	public void providerListsFontsByKindAndDeletesByName() throws Exception {
		Device.addDownloaded("Nanum", Device.days(30), true);
		Device.addDownloaded("Gulim", Device.days(30), true);
		String system = "DroidSans=/system/fonts/DroidSans.ttf;DejaVuSerif=" + Device.TMP + "DejaVuSerif.ttf;";
		String download = "Nanum=" + Device.TMP + "Nanum.ttf;Gulim=" + Device.TMP + "Gulim.ttf;";
		assertEquals(system, Device.query("SYSTEM_FONT", "family", "file_path"));
		assertEquals(download, Device.query("DOWNLOAD_FONT", "family", "file_path"));
		// ALL_FONT returns the system rows, then the downloaded rows, each in insertion order.
		assertEquals(system + download, Device.query("ALL_FONT", "family", "file_path"));
		// Without selection arguments naming a kind, the provider returns no cursor.
		assertNull(Device.app().getContentResolver().query(FONTS, null, null, null, null));
		// Deleting through the "delete" path takes family names as selection arguments and returns
		// how many were removed.
		assertEquals(2, Device.app().getContentResolver().delete(Uri.withAppendedPath(FONTS, "delete"), null,
				new String[] { "Nanum", "Gulim" }));
		assertEquals("", Device.query("DOWNLOAD_FONT", "family", "file_path"));
	}
}
