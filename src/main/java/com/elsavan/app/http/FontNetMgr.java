/*
 * Downloads the shop list with the given HttpClient and parses its tab-separated lines into
 * ShopData objects, which then replace ShopList.mShopDataList for the shop screen.
 */
package com.elsavan.app.http;

import android.util.Log;

import com.elsavan.app.fonts.ShopList;
import com.elsavan.app.st.ShopData;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class FontNetMgr {
	private static final String TAG = "FontNetMgr";

	// _type 0: GET the shop list at _url into ShopList.mShopDataList, one entry a line with the
	// fields label, label_ko, action, uri, type, flag, package, class, extra, mimetype split by tabs;
	// true when the list came. _key and _value are not used for the shop list.
	public boolean request(String _url, HttpClient _client, int _type, String _key, String _value) {
		try {
			HttpResponse response = _client.execute(new HttpGet(_url));
			// The body is read before the status is checked, so a non-200 answer is consumed and
			// then refused without touching the list.
			String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			ArrayList<ShopData> list = new ArrayList<ShopData>();
			for (String line : body.split("\r?\n")) {
				if (line.length() == 0) continue;
				// The -1 limit keeps trailing empty fields, so a line whose mimetype is empty
				// still gives ten entries; a line with fewer fields throws, lands in the catch and
				// returns false.
				String[] field = line.split("\t", -1);
				ShopData data = new ShopData();
				data.setLabel(field[0]);
				data.setLabelKo(field[1]);
				data.setAction(field[2]);
				data.setUri(field[3]);
				data.setType(field[4]);
				data.setFlag(field[5]);
				data.setPackageName(field[6]);
				data.setClassName(field[7]);
				data.setExtra(field[8]);
				data.setMimeType(field[9]);
				list.add(data);
			}
			// The new list is assigned only after every line has parsed, so any failure leaves the
			// previous list in place.
			ShopList.mShopDataList = list;
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return false;
		}
	}
}
