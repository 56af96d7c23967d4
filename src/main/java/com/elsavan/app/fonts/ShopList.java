/*
 * Lists the shop entries held in the static mShopDataList and, on a tap, runs that entry's
 * callNext with this activity. FontNetMgr replaces that list, but the adapter keeps the list
 * object it got in onCreate, so the list must be loaded before this screen is created.
 */
package com.elsavan.app.fonts;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.ShopData;

import java.util.ArrayList;

public class ShopList extends ListActivity {
	public static ArrayList<ShopData> mShopDataList = new ArrayList<ShopData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean korean = CONSTANT.KOREA_LOCALE.equals(getResources().getConfiguration().locale.toString());

		setListAdapter(new ArrayAdapter<ShopData>(this, R.layout.shoplist, R.id.shop_label, mShopDataList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates shoplist and writes the item's toString into shop_label;
				// the next line overwrites it with the label in the language chosen once in
				// onCreate.
				View row = super.getView(position, convertView, parent);
				ShopData data = getItem(position);
				((TextView) row.findViewById(R.id.shop_label)).setText(korean ? data.getLabelKo() : data.getLabel());
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mShopDataList.get(position).callNext(this);
	}
}
