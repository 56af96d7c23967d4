/*
 * Shows two tabs, system fonts and downloaded fonts, each running the Fonts activity as a list
 * with the same caller and shop extras but a different font data type. onCreate reads those extras
 * from its launching intent, as built by FontReceiver.parseRunFont, and passes them to
 * getModifiedIntent for each tab. mCallFrom must be set before getModifiedIntent runs, because it
 * copies that field.
 */
package com.elsavan.app.fonts;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

public class FontTab extends TabActivity {
	private static final String TAG = "FontTab";

	private JSLog mLog = JSLog.getInstance();

	private JSUtil mUtil = JSUtil.getInstance();

	int mCallFrom;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.d(TAG, "onCreate");

		Intent i = getIntent();

		String shopAction = null;
		String shopUri = null;
		String labelEnglish = null;
		String labelKorean = null;

		Bundle extras = i.getExtras();
		// Missing extras make getInt throw, and any failure resets every value, so the tabs then
		// open as called from the market apps, with no shop action, URI or labels.
		try{
			mCallFrom = extras.getInt(CONSTANT.KEY_CALL_FROM);
			shopAction = extras.getString(CONSTANT.KEY_SHOP_ACTION);
			shopUri = extras.getString(CONSTANT.KEY_SHOP_URI);
			labelKorean = extras.getString(CONSTANT.KEY_SHOP_LABEL_KO);
			labelEnglish = extras.getString(CONSTANT.KEY_SHOP_LABEL);
		}catch(Exception e){
			mCallFrom = CONSTANT.CALL_FROM_MARKET_APPS;
			shopUri = null;
			shopAction = null;
			labelKorean = null;
			labelEnglish = null;
		}
		TabHost tabHost = getTabHost();
		// The tab contents come from the fonttab layout, inflated into the host's content view
		// before any tab is added.
		LayoutInflater.from(this).inflate(R.layout.fonttab, tabHost.getTabContentView(), true);

		Intent intent1 = getModifiedIntent(CONSTANT.TYPE_SYSTEM_FONT, shopAction, shopUri, labelEnglish, labelKorean);
		TabHost.TabSpec ts1 = tabHost.newTabSpec("system");
		ts1.setIndicator(getResources().getString(R.string.tab_title_system), getResources().getDrawable(R.drawable.ic_system));
		ts1.setContent(intent1);
		tabHost.addTab(ts1);

		Intent intent2 = getModifiedIntent(CONSTANT.TYPE_DOWNLOAD_FONT, shopAction, shopUri, labelEnglish, labelKorean);
		TabHost.TabSpec ts2 = tabHost.newTabSpec("download");
		ts2.setIndicator(getResources().getString(R.string.tab_title_download), getResources().getDrawable(R.drawable.ic_download));
		ts2.setContent(intent2);
		tabHost.addTab(ts2);
	}

	/**
	 * The English label comes before the Korean one here; onCreate passes labelEnglish then
	 * labelKorean to match this order.
	 */
	private Intent getModifiedIntent(int _fontDataType, String _action, String _uri,
			String _label, String _label_ko) {

		Intent modifiedIntent = new Intent(this, Fonts.class);

		modifiedIntent.putExtra(CONSTANT.KEY_CALL_FROM, mCallFrom);
		modifiedIntent.putExtra(CONSTANT.KEY_FONTDATA_TYPE, _fontDataType);
		modifiedIntent.putExtra(CONSTANT.KEY_UI_TYPE, CONSTANT.TYPE_UI_LISTVIEW);
		modifiedIntent.putExtra(CONSTANT.KEY_SHOP_ACTION, _action);
		modifiedIntent.putExtra(CONSTANT.KEY_SHOP_URI, _uri);
		modifiedIntent.putExtra(CONSTANT.KEY_SHOP_LABEL, _label);
		modifiedIntent.putExtra(CONSTANT.KEY_SHOP_LABEL_KO, _label_ko);

		return modifiedIntent;
	}

}
