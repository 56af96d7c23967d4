/*
 * Under Robolectric, opens Fonts, clicks its dialog's positive button and checks what follows.
 * With served entries, Fonts finishes and starts ShopList, whose rows start an activity or send a
 * broadcast built from each entry's fields. With an empty list a toast shows instead, and under
 * ko-rKR a row shows the Korean label. device() serves the temp file from a loopback ShopServer
 * and makes that server the proxy of the app's HTTP client; stop() closes the server and deletes
 * the file.
 */
package com.elsavan.app.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavan.app.st.ShopData;

import java.io.File;
import java.nio.file.Files;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

// J4's Download button and J16 shop list, with the shop server stand-in on a loopback port
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	private File list;
	private ShopServer server;

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
		Device.start();
		Device.putSetting(R.string.font_dialog_button, "true");
		list = File.createTempFile("shops", ".txt");
		server = new ShopServer(list.toPath(), 0);
		// run() blocks in accept() until stop() closes the socket, so it needs a thread of its
		// own.
		new Thread(server).start();
		proxy();
	}

	/**
	 * Sets the server as the default proxy of the app's HTTP client, so any URL the app requests
	 * is answered with the list file; the empty-list test sets it again after onLowMemory().
	 */
	private void proxy() {
		Device.app().getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost("127.0.0.1", server.getPort()));
	}

	@After
	public void stop() throws Exception {
		server.close();
		list.delete();
	}

	/**
	 * Needs setup() to have shown a dialog, since getLatestAlertDialog() gives null otherwise and
	 * the click then throws.
	 */
	private static Fonts download() {
		Fonts fonts = Robolectric.buildActivity(Fonts.class, new Intent(Device.app(), Fonts.class)
				.putExtra("KEY_CALL_FROM", 1).putExtra("KEY_UI_TYPE", 1).putExtra("KEY_FONTDATA_TYPE", 2)).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		return fonts;
	}

	@Test
	public void downloadOpensShopListOfServedEntriesThatRunOnTap() throws Exception {
		// Entry one is an activity entry with a URI and with extras written as
		// name(^)value(^)type, joined by |. So count(^)3(^)integer becomes int extra 3, the
		// brackets stay inside the title, and note with no value becomes an empty string. Entry
		// two is a broadcast with only an action.
		Files.write(list.toPath(), ("Font shop\t폰트 상점\tandroid.intent.action.VIEW\thttp://shop.example/fonts\tactivity\t"
				+ Intent.FLAG_ACTIVITY_NEW_TASK + "\tnull\tnull\tcategory(^)serif(^)string|code(^)ab(^)byte|count(^)3(^)integer|title(^)Sans (Bold)(^)string|note(^)(^)string\tnull\n"
				+ "Font service\t폰트 서비스\tcom.elsavan.shop.OPEN\tnull\tbroadcast\tnull\tnull\tnull\tnull\tnull\n").getBytes("UTF-8"));
		Fonts fonts = download();
		assertTrue(fonts.isFinishing());
		Intent open = shadowOf(fonts).getNextStartedActivity();
		assertEquals(ShopList.class.getName(), open.getComponent().getClassName());
		// Both entries end up in the static ShopList.mShopDataList, the same list the Korean test
		// fills by hand.
		assertEquals(2, ShopList.mShopDataList.size());

		ShopList shops = Robolectric.buildActivity(ShopList.class, open).setup().get();
		ListView lv = shops.getListView();
		assertEquals("Font shop", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.shop_label)).getText().toString());
		shadowOf(lv).performItemClick(0);
		Intent run = shadowOf(shops).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, run.getAction());
		assertEquals("http://shop.example/fonts", run.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, run.getFlags());
		assertEquals("serif", run.getStringExtra("category"));
		assertArrayEquals("ab".getBytes(), run.getByteArrayExtra("code"));
		assertEquals(3, run.getIntExtra("count", 0));
		assertEquals("Sans (Bold)", run.getStringExtra("title"));
		assertEquals("", run.getStringExtra("note"));

		shadowOf(lv).performItemClick(1);
		Intent sent = shadowOf(Device.app()).getBroadcastIntents().get(shadowOf(Device.app()).getBroadcastIntents().size() - 1);
		assertEquals("com.elsavan.shop.OPEN", sent.getAction());
	}

	@Test
	public void emptyShopListToastsInsteadOfOpening() {
		// Nothing is written to the temp file, so the server answers with an empty body.
		Device.app().onLowMemory();
		proxy();
		Fonts fonts = download();
		assertEquals("No font shop is available.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(fonts).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanShopListShowsKoreanLabels() {
		ShopData data = new ShopData();
		data.setLabel("Font shop");
		data.setLabelKo("폰트 상점");
		// Cleared first because the list is static and can still hold entries that another test in
		// the same run left there.
		ShopList.mShopDataList.clear();
		ShopList.mShopDataList.add(data);
		ListView lv = Robolectric.buildActivity(ShopList.class).setup().get().getListView();
		assertEquals("폰트 상점", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
	}
}
