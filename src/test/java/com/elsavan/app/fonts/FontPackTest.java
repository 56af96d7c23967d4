/*
 * Robolectric tests of installing font packs. pack builds the gzipped file that a font pack app
 * delivers, placeKey writes the key file as the font service would, and deliver broadcasts the
 * file's path with its counts. The asserts then check the installed file in tmp, the provider's
 * DOWNLOAD_FONT rows, notifications and the result broadcasts. The last test calls
 * FontDrmProvider.insert directly and checks its return codes.
 */
package com.elsavan.app.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elsavan.app.security.JSEncryption;
import com.elsavan.app.st.CONSTANT;
import com.junglesystem.www.encryption.DESEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// J9 and J10: installing delivered font packs
@RunWith(RobolectricTestRunner.class)
public class FontPackTest {
	private static final byte KEY_CODE = 7;
	private static final String PACK_KEY = "packkey8";
	private static final File FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
		Device.start();
	}

	// what the font service does: places the key of a key code
	private static void placeKey(String key) throws Exception {
		Files.write(new File(CONSTANT.FONTS_KEY_FILE_PATH, "key_" + KEY_CODE).toPath(), key.getBytes());
	}

	// what a font pack app delivers: .../com.elsavan.app.font.<family>/app_fonts/<family>
	private static String pack(String family) throws Exception {
		// The font's row, in the same '&' form that Device.addDownloaded uses, is encoded with
		// JSEncryption under a fixed int key; the loop below turns the hex back into raw bytes.
		String hex = JSEncryption.Encrypt((family + "&regular&ttf&20200101000000&" + Device.days(30)
				+ "&" + family + " label&summary&라벨&요약").getBytes(), 908765432);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// Header: 1, the key code, 1, 1, then the row's byte count in base 128, low part first; a
		// 300-byte row gives 44 and 2.
		plain.write(new byte[] { 1, KEY_CODE, 1, 1, (byte) (hex.length() / 2 % 128), (byte) (hex.length() / 2 / 128) });
		for (int i = 0; i < hex.length(); i += 2) {
			plain.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		DESEncryption des = DESEncryption.getInstance(PACK_KEY.toCharArray());
		// The DES stream writes into plain, so the encrypted font follows the header and the row
		// in one buffer; close must come before toByteArray, because the final padded block is
		// written only then.
		OutputStream font = des.getCipherOutputStream(plain, des.getCipher(Cipher.ENCRYPT_MODE));
		font.write(Files.readAllBytes(FONT.toPath()));
		font.close();
		File file = new File("/data/data/com.elsavan.app.font." + family + "/app_fonts/" + family);
		file.getParentFile().mkdirs();
		// The whole buffer is gzipped into the pack's app_fonts folder under its family name; a
		// path outside such a folder fails, as the third test shows.
		GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file));
		out.write(plain.toByteArray());
		out.close();
		return file.getPath();
	}

	private static void deliver(String action, String path, int count) {
		Device.app().sendBroadcast(new Intent(action).putExtra("DONE_FILE_NAME", path)
				.putExtra("DONE_FILE_COUNT", count).putExtra("COPY_FILE_COUNT", count));
		Device.idle();
	}

	@Test
	public void installerDeliveryInstallsFontNotifiesAndRefreshesOpenList() throws Exception {
		Intent download = new Intent(Device.app(), Fonts.class).putExtra("KEY_CALL_FROM", 2)
				.putExtra("KEY_FONTDATA_TYPE", 3).putExtra("KEY_UI_TYPE", 2);
		Fonts fonts = Robolectric.buildActivity(Fonts.class, download).setup().get();
		assertEquals(0, fonts.getListView().getAdapter().getCount());
		placeKey(PACK_KEY);
		String path = pack("Nanum");

		// Success means that the tmp font equals the source bytes, so the DES layer decrypted
		// cleanly, and that no .tmp file is left. It also means the family is registered and
		// notified, the result, pack-finish and font-added broadcasts went out, and the open
		// download list grew to one row.
		deliver(CONSTANT.ACTION_FONTINSTALLER2FONTS, path, 1);
		assertArrayEquals(Files.readAllBytes(FONT.toPath()), Files.readAllBytes(new File(Device.TMP + "Nanum.ttf").toPath()));
		assertFalse(new File(Device.TMP + "Nanum.tmp").exists());
		assertEquals("Nanum label;", Device.query("DOWNLOAD_FONT", "label"));
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		assertEquals("success", Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD).getStringExtra("RESUL"));
		assertEquals(path, Device.sent("com.elsavan.app.font.Nanum.finish").getStringExtra("FILE_PATH"));
		assertNotNull(Device.sent(CONSTANT.ACTION_DOWNLOAD_FONT_ADDED));
		assertEquals(1, fonts.getListView().getAdapter().getCount());
	}

	@Test
	public void fontPackAppDeliveryInstallsFontAndAnswersFinish() throws Exception {
		placeKey(PACK_KEY);
		deliver(CONSTANT.ACTION_FONTPACK2FONTS, pack("Gothic"), 1);
		assertTrue(new File(Device.TMP + "Gothic.ttf").exists());
		assertEquals("Gothic label;", Device.query("DOWNLOAD_FONT", "label"));
		assertEquals("success", Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD).getStringExtra("RESUL"));
		// The pack app's own delivery is answered on ACTION_FONTPACK_FINISH under the extra
		// RESULT, beside the RESUL extra of the general result.
		assertEquals("success", Device.sent(CONSTANT.ACTION_FONTPACK_FINISH).getStringExtra("RESULT"));
	}

	@Test
	public void negativeCountsMissingKeyAndWrongKeyInstallNothing() throws Exception {
		String path = pack("Myeongjo");
		deliver(CONSTANT.ACTION_FONTINSTALLER2FONTS, path, -1);
		assertNull(Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD));

		// No key has been placed yet, so this delivery fails and installs nothing.
		deliver(CONSTANT.ACTION_FONTINSTALLER2FONTS, path, 1);
		assertEquals("fail", Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD).getStringExtra("RESUL"));
		assertFalse(new File(Device.TMP + "Myeongjo.ttf").exists());
		assertEquals("", Device.query("DOWNLOAD_FONT", "label"));

		// a key of another pack: the cipher's final block fails
		placeKey("WrongKey");
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing notifications and broadcasts makes the next asserts see only what the wrong-key
		// delivery produced.
		nm.cancelAll();
		shadowOf(Device.app()).clearBroadcastIntents();
		deliver(CONSTANT.ACTION_FONTINSTALLER2FONTS, path, 1);
		assertEquals("fail", Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD).getStringExtra("RESUL"));
		assertEquals("", Device.query("DOWNLOAD_FONT", "label"));
		assertFalse(new File(Device.TMP + "Myeongjo.ttf").exists());
		assertFalse(new File(Device.TMP + "Myeongjo.tmp").exists());
		assertEquals(Device.app().getString(R.string.key_invalid), shadowOf(nm).getNotification("FontDrm", 3).tickerText);

		// a path in no font package's app_fonts folder still gets its result
		shadowOf(Device.app()).clearBroadcastIntents();
		deliver(CONSTANT.ACTION_FONTINSTALLER2FONTS, "/data/local/tmp/Myeongjo", 1);
		assertEquals("fail", Device.sent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD).getStringExtra("RESUL"));
	}

	@Test
	public void providerRegistersStylesUpdatesAndRefusesOldPurchases() {
		String later = Device.days(60), sooner = Device.days(10);
		FontDrmProvider p = new FontDrmProvider();
		// The return codes follow the cases: a new family 4, a new style of it 3, a newer purchase
		// with a later expiry 2, the same row again 5, a purchase already expired 6, a newer
		// purchase with an earlier expiry 7.
		assertEquals(4, p.insert(Device.app(), "Batang&regular&ttf&20200101000000&" + Device.days(30) + "&B&s&B&s"));
		assertEquals(3, p.insert(Device.app(), "Batang&bold&ttf&20200101000000&" + Device.days(30) + "&B&s&B&s"));
		assertEquals(2, p.insert(Device.app(), "Batang&regular&ttf&20210101000000&" + later + "&B&s&B&s"));
		assertEquals(5, p.insert(Device.app(), "Batang&regular&ttf&20210101000000&" + later + "&B&s&B&s"));
		assertEquals(6, p.insert(Device.app(), "Batang&regular&ttf&20220101000000&20220201000000&B&s&B&s"));
		assertEquals(7, p.insert(Device.app(), "Batang&regular&ttf&20230101000000&" + sooner + "&B&s&B&s"));
		// Nine more weight styles, each new, bring the family to eleven styles; the first style's
		// expiry is the later one, so the update took effect and the sooner expiry was refused.
		for (int i = 3; i <= 11; i++) {
			assertEquals(3, p.insert(Device.app(), "Batang&weight" + i + "&ttf&20200101000000&" + later + "&B&s&B&s"));
		}
		FontManager mgr = new FontManager(Device.app());
		mgr.initFamilyList(3);
		assertEquals(11, mgr.getFamilyList().get(0).getFontST().length);
		assertEquals(later, mgr.getFamilyList().get(0).getFontST()[0].getExpTime());
		mgr.closeDatabase();
	}
}
