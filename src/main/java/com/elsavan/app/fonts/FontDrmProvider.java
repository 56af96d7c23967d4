/*
 * Turns a decoded content record into one family, one font and two locale rows, then merges them
 * into the provider database. The array version of insert loads every stored family. For each
 * incoming style it chooses to skip it, extend its expiry, add the style, or add the whole family,
 * and calls DBMgr to match. Each choice overwrites mResult, so only the last decision survives.
 * The record version of insert returns it, and getResultMessage maps it to a user string.
 */
package com.elsavan.app.fonts;

import android.content.Context;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.st.FontST;
import com.elsavan.app.st.LocaleST;
import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class FontDrmProvider{
	private final String TAG = "FontDrmProvider";
	private final String DELIM_AMPERSAND ="&";
	private JSLog mLog = JSLog.getInstance();
	private DBMgr mDBMgr;
	private JSUtil mUtil;
	private int mResult;

	public FontDrmProvider() {
		mUtil = JSUtil.getInstance();
	}

	//values = "family&style&format&purTime&expTime&label&summary&label_ko&summary_ko"
	public int insert (Context c, String values) throws NoSuchElementException{
		StringTokenizer token = new StringTokenizer(values, DELIM_AMPERSAND);

		String family 	= token.nextToken();
		String style 	= token.nextToken();
		String format	= token.nextToken();
		String purTime	= token.nextToken();
		String expTime	= token.nextToken();
		String label	= token.nextToken();
		String summary	= token.nextToken();
		String label_ko	= token.nextToken();
		String summary_ko = token.nextToken();
		String shopId	= "100";

		String[] familyAry = new String[1];
		familyAry[0] = family;

		FontST[] fontST = new FontST[1];
		// The id fields are passed as "-1" and the creation time is the current time string.
		// shopId is fixed at "100".
		fontST[0] = new FontST("-1", "-1", family, style, format, mUtil.getCurrentTimeStr(), purTime, expTime, shopId);

		FamilyST[] familyST = new FamilyST[1];
		familyST[0] = new FamilyST("-1", CONSTANT.GRADE_DOWNLOAD, family, label, summary, "google", fontST);

		// The default locale row gets label and summary; the Korean row gets the _ko fields.
		LocaleST[] localeST = new LocaleST[2];
		localeST[0] = new LocaleST("-1", family, CONSTANT.DEFAULTS_LOCALE, label, summary);
		localeST[1] = new LocaleST("-1", family, CONSTANT.KOREA_LOCALE, label_ko, summary_ko);

		insert(c, familyAry, familyST, localeST);

		mLog.d(TAG, "mResult is "+mResult);

		return mResult;
	}

	// family string array is for searching database data
	public int insert (Context c, String[] familyAry, FamilyST[] familyList, LocaleST[] localeList){
		// A fresh DBMgr is opened on each call and closed at the end.
		mDBMgr = new DBMgr(c, CONSTANT.DBMGR_USE_PROVIDER);

		ArrayList<FamilyST> familyLoadList = mDBMgr.getAllData();
		for(int i = 0 ; i < familyList.length ; i++) {
			boolean sameFamilyCheck = false;
			FontST[] fontList = familyList[i].getFontST();

			String family = familyList[i].getFamily();
			for(int j = 0 ; j < familyLoadList.size() ; j++) {
				FontST[] fontLoadList = familyLoadList.get(j).getFontST();

				// check family 
				if(family.equals(familyLoadList.get(j).getFamily())) {
					sameFamilyCheck = true;

					for(int k = 0 ; k < fontList.length ; k++) {
						// check style
						boolean sameStyleCheck = false;
						int fontLoadIndex = 0;
						// If several stored fonts share the style, the index of the last match is
						// used.
						for(int m = 0 ; m < fontLoadList.length ; m++) {
							// same style
							if(isSameStyle(fontList[k], fontLoadList[m])) {
								sameStyleCheck = true;
								fontLoadIndex = m;
							}
						}
						if(sameStyleCheck) {
							// compare times
							if(isSamePurchaseTime(fontList[k], fontLoadList[fontLoadIndex])) 
								// same font already registered
								mResult = CONSTANT.RESULT_SAME_FAMILY;
							else if(Long.parseLong(fontList[k].getExpTime())
									> Long.parseLong(mUtil.getCurrentTimeStr())) {
								if(Long.parseLong(fontList[k].getExpTime())
										> Long.parseLong(fontLoadList[fontLoadIndex].getExpTime())) {
									// expire time extended
									mResult = CONSTANT.RESULT_UPDATE_FONT;
									updateFont(fontList[k], fontLoadList[fontLoadIndex]);
								}
								else {
									// expire time is same or less
									mResult = CONSTANT.RESULT_USELESS_DATA;
								}
							}
							else
								// already expired
								mResult = CONSTANT.RESULT_EXPIRE_TIME;
						}
						else {
							mResult = CONSTANT.RESULT_INSERT_FONT;
							insertFont(fontList[k]);
						}
					}
				}
			}
			// same family is not exist
			if(!sameFamilyCheck) {
				mResult = CONSTANT.RESULT_INSERT_FAMILY;
				insertFamily(familyList[i], localeList);
			}
		}
		// Always returns 0; the outcome is left in mResult.
		mDBMgr.closeDatabase();
		return 0;
	}

	/**
	 * Both purchase and expiry times must match exactly as strings.
	 */
	private boolean isSamePurchaseTime(FontST _fontST1, FontST _fontST2) {
		boolean flag = false;
		if(_fontST1.getPurTime().equals(_fontST2.getPurTime())
				&& _fontST1.getExpTime().equals(_fontST2.getExpTime())) {
			flag = true;
		}
		return flag;
	}

	private boolean isSameStyle(FontST _fontST1, FontST _fontST2) {
		boolean flag = false;
		if(_fontST1.getStyle().equals(_fontST2.getStyle())) {
			flag = true;
		}
		return flag;
	}

	private void insertFont(FontST _fontST) {
		mDBMgr.insertFont(_fontST);
	}

	private void updateFont(FontST _newFontST, FontST _oldFontST) {
		mDBMgr.updateFont(_newFontST, _oldFontST);
	}

	private void insertFamily(FamilyST _familyData, LocaleST[] _localeList) {
		mDBMgr.insertFamily(_familyData);
		mDBMgr.insertLocale(_familyData.getFamily() , _localeList);
	}

	/**
	 * The update and both insert outcomes share one success message. Any other value, including
	 * the initial 0 when no comparison ran, falls to the default unless it equals one of the named
	 * constants.
	 */
	public String getResultMessage(Context c) {
		String msg = "";
		switch(mResult) {
		case CONSTANT.RESULT_UPDATE_FONT:	//수명이 증가 되었을때
		case CONSTANT.RESULT_INSERT_FONT:	// 새로운 폰트가 추가 되었을때 ( 스타일이 다를 때 )
		case CONSTANT.RESULT_INSERT_FAMILY:	// 처음 사용하는 패밀리 등록시
			msg = c.getResources().getString(R.string.fontinstall_msg_success);
			break;

		case CONSTANT.RESULT_SAME_FAMILY:	// 이미 폰트가 등록 되었을때
			msg = c.getResources().getString(R.string.fontinstall_msg_samefont);
			break;

		case CONSTANT.RESULT_EXPIRE_TIME:	// 이미 기간이 만료된 아이템
			msg = c.getResources().getString(R.string.fontinstall_msg_expiretime);
			break;

		case CONSTANT.RESULT_USELESS_DATA:	// 기존과 동일한 지속시간이어서 필요없는 데이터
			msg = c.getResources().getString(R.string.fontinstall_msg_uslessdata);
			break;

		default:					// 그 외 실패시
			msg = c.getResources().getString(R.string.fontinstall_msg_error);
			break;
		}

		return msg;
	}
}
