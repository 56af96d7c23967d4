/*
 * Prints what a launcher start shows, for inspection rather than asserts. After the device setup
 * it builds FontTab, then builds Fonts for each tab from that tab's content intent. It lists every
 * row with its check state, text colour, font path and whether that file exists.
 */
package com.elsavan.app.fonts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavan.app.st.FamilyST;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start (mvn -q test -Dtest=Launch): plays the device, lets Robolectric create FontApplication
// from the manifest and run its start-up messages, launches FontTab as a launcher does, builds
// Fonts with each tab's intent and prints each tab's rows.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Device.reset();
		Device.installFontService(1);
		Device.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(Device.app(), FontTab.class);
		FontTab tab = Robolectric.buildActivity(FontTab.class, launcher).setup().get();
		for (String tag : new String[] { "system", "download" }) {
			Intent intent = shadowOf(shadowOf(tab.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
			ListView list = Robolectric.buildActivity(Fonts.class, intent).setup().get().getListView();
			// A second FontManager with the tab's data type gives the families, read by the same
			// index as the rows, for their paths; it is closed at the end of each tab.
			FontManager mgr = new FontManager(Device.app());
			mgr.initFamilyList(intent.getIntExtra("KEY_FONTDATA_TYPE", 0));
			System.out.println("tab " + tag + ":");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				CheckedTextView row = (CheckedTextView) list.getAdapter().getView(i, null, list);
				FamilyST family = mgr.getFamilyList().get(i);
				String path = mgr.getFontPathFromProvider(family.getFamily(), family.getGrade(),
						family.getFontST()[0].getFormat());
				// The colour prints as eight hex digits, alpha first.
				System.out.printf("  %-14s %-9s colour #%08X  %s %s%n", row.getText(),
						row.isChecked() ? "checked" : "-", row.getCurrentTextColor(), path,
						new File(path).exists() ? "present" : "missing");
			}
			TextView empty = (TextView) list.getEmptyView();
			// The empty view is printed only when the list has no rows and the view is shown.
			if (list.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE) {
				System.out.println("  (no rows) " + empty.getText());
			}
			mgr.closeDatabase();
		}
	}
}
