/*
 * Sets up the simulated device for the Robolectric tests and reads back what the app left on it.
 * Tests call reset, installFontService and start in that order, since start reruns
 * FontApplication.onCreate against the folders and the package that the first two prepared. idle
 * must follow any broadcast or click so that posted work runs, and sent, query and setting then
 * read the results.
 */
package com.elsavan.app.fonts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.elsavan.app.st.CONSTANT;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

// Plays the device that the app runs on: the app's package folder, the system font,
// the font service package with its versionCode, and the start of the app's process.
class Device {
	/**
	 * The same folder TypefaceManager falls back to for downloaded fonts and copied default fonts.
	 */
	static final String TMP = CONSTANT.DEFAULTS_FONT_PATH;

	static FontApplication app() {
		return (FontApplication) RuntimeEnvironment.getApplication();
	}

	// the package folder holds an empty tmp/ and no key; /system/fonts has DroidSans.ttf
	static void reset() throws IOException {
		File pkg = new File(CONSTANT.FONTS_PACKAGE_PATH);
		delete(pkg);
		new File(TMP).mkdirs();
		File droid = new File(CONSTANT.DROIDSANS_FONT_SYSTEM_PATH);
		if (!droid.exists()) {
			droid.getParentFile().mkdirs();
			// Needs the host's DejaVuSans at this path, or Files.copy throws and every test's
			// setup fails; the copy is made only when absent and is kept across tests.
			Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), droid.toPath());
		}
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		// Depth first: listFiles gives null for a plain or absent file, which ends the recursion,
		// and delete on an absent path just returns false.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	static void installFontService(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.elsavan.app.service";
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	// a start of the app's process: FontApplication.onCreate, then its start-up messages
	static void start() {
		app().onCreate();
		idle();
	}

	static void idle() {
		// Runs main-looper work due within one second of simulated time, so posts delayed by up to
		// a second run too.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	// the first broadcast the app sent with that action
	static Intent sent(String action) {
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			// Broadcasts are kept in send order, so this returns the earliest; tests clear them to
			// see a later one.
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	// the provider's rows for ALL_FONT, SYSTEM_FONT or DOWNLOAD_FONT: the columns' values joined by '=', each row ended by ';'
	static String query(String which, String... columns) {
		Cursor c = app().getContentResolver().query(Uri.parse("content://com.elsavan.app.fonts.provider/fonts"),
				null, null, new String[] { which }, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < columns.length; i++) {
				// Example: query("DOWNLOAD_FONT", "family", "file_path") gives
				// "Nanum=<tmp>Nanum.ttf;" for one row and "" for none.
				rows.append(i == 0 ? "" : "=").append(c.getString(c.getColumnIndex(columns[i])));
			}
			rows.append(';');
		}
		c.close();
		return rows.toString();
	}

	static String setting(int key) {
		return Settings.System.getString(app().getContentResolver(), app().getString(key));
	}

	static void putSetting(int key, String value) {
		Settings.System.putString(app().getContentResolver(), app().getString(key), value);
	}

	// a downloaded font registered as a delivered pack would be, with its file in tmp/ when asked
	static void addDownloaded(String family, String expTime, boolean file) throws IOException {
		// Fields are separated by '&': family, style, format, purchase time, expiry time, label,
		// summary and the two ko values. The file, when asked for, is a copy of the system
		// DroidSans.
		new FontDrmProvider().insert(app(), family + "&regular&ttf&20200101000000&" + expTime
				+ "&" + family + " label&summary&" + family + " ko&summary ko");
		if (file) {
			Files.copy(new File(CONSTANT.DROIDSANS_FONT_SYSTEM_PATH).toPath(), new File(TMP + family + ".ttf").toPath());
		}
	}

	// the time n days from now, as the fonts' expiry times are written
	static String days(int n) {
		// The long factor keeps n days of milliseconds from overflowing int; days(-1) is already
		// expired.
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() + n * 86400000L));
	}
}
