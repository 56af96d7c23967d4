/*
 * Checks, under Robolectric, what Device.start() leaves in the settings, which tabs FontTab opens,
 * and how the Fonts list shows, checks and applies fonts. Every test begins from Device.reset()
 * and installFontService(1). Device.start() is called only inside the tests that check its effects
 * or need the font it copies. list() opens Fonts with call-from 2, UI type 2 and a font data type:
 * 2 for the system list and 3 for the download list, the same values the FontTab tabs carry.
 */
package com.elsavan.app.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// J1 app start, J2 font tabs, J3 font list
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
	}

	/**
	 * The shop labels Shop and 상점 are always passed, but shopUri may be null, as the empty
	 * download list and the system-list test use it.
	 */
	private static ActivityController<Fonts> list(int type, String shopUri) {
		Intent intent = new Intent(Device.app(), Fonts.class).putExtra("KEY_CALL_FROM", 2)
				.putExtra("KEY_FONTDATA_TYPE", type).putExtra("KEY_UI_TYPE", 2).putExtra("KEY_SHOP_URI", shopUri)
				.putExtra("KEY_SHOP_LABEL", "Shop").putExtra("KEY_SHOP_LABEL_KO", "상점");
		return Robolectric.buildActivity(Fonts.class, intent).setup();
	}

	private static CheckedTextView row(Fonts fonts, int i) {
		ListView lv = fonts.getListView();
		// Builds a fresh view with nothing to reuse, so each call shows the row's current state;
		// the cast assumes the rows are CheckedTextView.
		return (CheckedTextView) lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void firstStartInstallsDatabaseCopiesDefaultFontAndAppliesDroidSans() throws Exception {
		// Checked before start(), so the database already exists after reset() and
		// installFontService(1).
		assertTrue(Device.app().getDatabasePath("jsfonts.db").exists());
		Device.start();
		// Reads DejaVuSerif.ttf from the host's /usr/share/fonts, so this test needs that font
		// installed on the machine running it.
		assertArrayEquals(Files.readAllBytes(new File("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf").toPath()),
				Files.readAllBytes(new File(Device.TMP + "DejaVuSerif.ttf").toPath()));
		// * is what the path setting holds with DroidSans in use; tapping the DroidSans row in the
		// system-list test leaves the same value.
		assertEquals("*", Device.setting(R.string.font_settings_path));
		assertEquals("/system/fonts/DroidSans.ttf", Device.setting(R.string.font_name_path));
	}

	@Test
	public void startKeepsUsableSavedFontAndReplacesExpiredOne() throws Exception {
		// Fresh gets 30 days and Old gets -1 days, so only Old has expired when start() runs.
		Device.addDownloaded("Fresh", Device.days(30), true);
		Device.addDownloaded("Old", Device.days(-1), true);
		Device.putSetting(R.string.font_settings_path, Device.TMP + "Fresh.ttf");
		Device.start();
		assertEquals(Device.TMP + "Fresh.ttf", Device.setting(R.string.font_settings_path));

		// A second start(), now with the setting on the expired font, resets the setting to *.
		Device.putSetting(R.string.font_settings_path, Device.TMP + "Old.ttf");
		Device.start();
		assertEquals("*", Device.setting(R.string.font_settings_path));
	}

	@Test
	public void launcherOpensSystemAndDownloadTabs() {
		FontTab tab = Robolectric.buildActivity(FontTab.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Tab i carries font data type 2 + i, so system gives 2 and download gives 3, both with UI
		// type 2.
		String[] tags = { "system", "download" };
		for (int i = 0; i < 2; i++) {
			Intent intent = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(Fonts.class.getName(), intent.getComponent().getClassName());
			assertEquals(2 + i, intent.getIntExtra("KEY_FONTDATA_TYPE", 0));
			assertEquals(2, intent.getIntExtra("KEY_UI_TYPE", 0));
		}
	}

	@Test
	public void systemListChecksCurrentFontGivesTypefacesAndAppliesAnother() {
		// start() runs first, so the system list holds two fonts: DroidSans, the current one, and
		// the DejaVu Serif copy under Device.TMP.
		Device.start();
		Fonts fonts = list(2, null).get();
		assertEquals(2, fonts.getListView().getAdapter().getCount());
		assertEquals("DroidSans", row(fonts, 0).getText().toString());
		assertTrue(row(fonts, 0).isChecked());
		assertEquals("DejaVu Serif", row(fonts, 1).getText().toString());
		assertFalse(row(fonts, 1).isChecked());
		assertNotSame(Typeface.DEFAULT, row(fonts, 1).getTypeface());

		// Tapping the font already in use still finishes the list and leaves the setting at *.
		shadowOf(fonts.getListView()).performItemClick(0);
		Device.idle();
		assertTrue(fonts.isFinishing());
		assertEquals("*", Device.setting(R.string.font_settings_path));

		fonts = list(2, null).get();
		shadowOf(fonts.getListView()).performItemClick(1);
		Device.idle();
		assertEquals(Device.TMP + "DejaVuSerif.ttf", Device.setting(R.string.font_settings_path));
		assertTrue(fonts.isFinishing());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanListHasKoreanLabelsAndShopButton() {
		Fonts fonts = list(2, "http://shop.example/fonts").get();
		assertEquals("드로이드 산스", row(fonts, 0).getText().toString());
		LinearLayout buttons = (LinearLayout) fonts.findViewById(R.id.button_layout);
		assertEquals("상점", ((Button) buttons.getChildAt(0)).getText().toString());
	}

	@Test
	public void downloadListColoursRowsOpensShopAndCancels() throws Exception {
		Fonts fonts = list(3, null).get();
		TextView empty = (TextView) fonts.getListView().getEmptyView();
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No fonts.", empty.getText().toString());
		fonts.finish();

		Device.addDownloaded("Usable", Device.days(30), true);
		Device.addDownloaded("Expired", Device.days(-1), true);
		Device.addDownloaded("Missing", Device.days(30), false);
		fonts = list(3, "http://shop.example/fonts").get();
		// Only the usable font is blue. Expired and Missing are both gray, so the test holds
		// whichever order those two rows take.
		int blue = fonts.getResources().getColor(R.color.blue), gray = fonts.getResources().getColor(R.color.gray);
		assertEquals("Usable label", row(fonts, 0).getText().toString());
		assertEquals(blue, row(fonts, 0).getCurrentTextColor());
		assertEquals(gray, row(fonts, 1).getCurrentTextColor());
		assertEquals(gray, row(fonts, 2).getCurrentTextColor());

		LinearLayout buttons = (LinearLayout) fonts.findViewById(R.id.button_layout);
		assertEquals("Shop", ((Button) buttons.getChildAt(0)).getText().toString());
		// The first button, labelled from KEY_SHOP_LABEL, starts a VIEW of the URI passed as
		// KEY_SHOP_URI.
		buttons.getChildAt(0).performClick();
		Device.idle();
		Intent view = shadowOf(fonts).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://shop.example/fonts", view.getDataString());

		// The second button finishes the list without applying anything.
		buttons.getChildAt(1).performClick();
		Device.idle();
		assertTrue(fonts.isFinishing());
	}
}
