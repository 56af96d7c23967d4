package com.elsavan.app.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void device() throws Exception {
		Device.reset();
		Device.installFontService(1);
	}

	@Test
	public void firstStartInstallsDatabaseCopiesDefaultFontAndAppliesDroidSans() {
		assertTrue(Device.app().getDatabasePath("jsfonts.db").exists());
		Device.start();
		assertTrue(new File(Device.TMP + "DejaVuSerif.ttf").length() > 100000);
		assertEquals("*", Device.setting(R.string.font_settings_path));
	}
}
