/*
 * Exposes the font database to other apps as a content provider. Query returns one row per
 * family's "regular" style, filtered by a type string in selectionArgs[0]. Delete removes
 * downloaded families whose names appear in selectionArgs. Each call builds its own FontManager
 * and closes its database before returning, and insert, update and getType do nothing.
 */
package com.elsavan.app.fonts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.util.JSLog;

import java.util.ArrayList;

public class FontProvider extends ContentProvider {
	private final static String TAG = "FontProvider";
	private final static String FONT_AUTHORITY = "com.elsavan.app.fonts.provider";
	private final static String SELECT_FONTS_PATH = "fonts";
	private final static String DELETE_FONTS_PATH = "fonts/delete";
	private final static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private final static int SELECT_FONTS_ID = 1;
	private final static int DELETE_FONTS_ID = 2; 
	
	/**
	 * Accepted values for selectionArgs[0] in query; any other value makes getFonts return null.
	 */
	private static final String ARGS_ALL_FONT = "ALL_FONT";
	private static final String ARGS_SYSTEM_FONT = "SYSTEM_FONT";
	private static final String ARGS_DOWNLOAD_FONT = "DOWNLOAD_FONT";
	
	/**
	 * Column names, in the order getFonts fills each row; grade is sent as a string.
	 */
	private final String COLUMN_FAMILY_ID = "family_id";
	private final String COLUMN_FAMILY = "family";
	private final String COLUMN_FONT_ID = "font_id";
	private final String COLUMN_STYLE = "style";
	private final String COLUMN_FORMAT = "format";
	private final String COLUMN_GRADE = "grade";
	private final String COLUMN_PUR_DATE = "pur_date";
	private final String COLUMN_EXP_DATE = "exp_date";
	private final String COLUMN_FILE_PATH = "file_path";
	private final String COLUMN_LABEL = "label";
	private final String COLUMN_SUMMARY = "summary";
	
	JSLog mLog = JSLog.getInstance();

	static {
		mUriMatcher.addURI(FONT_AUTHORITY, SELECT_FONTS_PATH, SELECT_FONTS_ID);
		mUriMatcher.addURI(FONT_AUTHORITY, DELETE_FONTS_PATH, DELETE_FONTS_ID);
	}
	
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		// Null selectionArgs deletes nothing and returns 0.
		if(selectionArgs != null) {
			FontManager fontMgr = new FontManager(getContext());
			// Read before deleting so that the family in use can be handled apart from the others.
			String currentFamily = fontMgr.getCurrentFamilyName();
			fontMgr.initFamilyList(CONSTANT.TYPE_DOWNLOAD_FONT);
			// deleteDBInfo and deleteFile index fontMgr's own list loaded just above, while the
			// loop walks this second fetch, so both must return families in the same order.
			ArrayList<FamilyST> familyArrays = fontMgr.getDBMgr().getDownloadData();
			
			for(int i=0; i<familyArrays.size(); i++) {
				for(int j=0; j<selectionArgs.length; j++) {
					if(familyArrays.get(i).getFamily().equals(selectionArgs[j])) {
						if(currentFamily.equals(selectionArgs[j])) {
							// For the family in use, only the database record goes, and the
							// pending later path is set to the model default so the next booting
							// setFont moves off it; its files stay on disk.
							fontMgr.deleteDBInfo(i);
							FontManager.setFontLater(getContext(), FontManager.getDefaultFontPath(getContext()));
						} else {
							// Other families lose both their record and their files.
							fontMgr.deleteDBInfo(i);
							fontMgr.deleteFile(i);
						}
						count++;
					}
				}
			}
			fontMgr.closeDatabase();
			return count;
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		mUriMatcher.match(uri);
		String selectionArg = null;

		if(selectionArgs != null) {
			// Only the first selection argument is used as the font type.
			selectionArg = selectionArgs[0];
		}
		
		return getFonts(selectionArg);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private Cursor getFonts(String fontType) {
		MatrixCursor cursor = null;
		
		FontManager fontMgr = null;
		try {
			String[] columnNames = {
					COLUMN_FAMILY_ID, COLUMN_FONT_ID, COLUMN_FAMILY, COLUMN_STYLE,
					COLUMN_FORMAT, COLUMN_GRADE, COLUMN_PUR_DATE, COLUMN_EXP_DATE,
					COLUMN_FILE_PATH, COLUMN_LABEL, COLUMN_SUMMARY
			};
			fontMgr = new FontManager(getContext());
			ArrayList<FamilyST> familyArrays = null;
			
			// equals is called on the constants, so a null type reaches the checks below without
			// throwing.
			if(ARGS_DOWNLOAD_FONT.equals(fontType)) {
				familyArrays = fontMgr.getDBMgr().getDownloadData();
			} else if(ARGS_SYSTEM_FONT.equals(fontType)) {
				familyArrays = fontMgr.getDBMgr().getSystemData();
			} else if(ARGS_ALL_FONT.equals(fontType)) {
				familyArrays = fontMgr.getDBMgr().getAllData();
			}

			if(fontType == null) {
				Log.e(TAG, "getFonts : fontType is null");
				return null;
			}

			if(familyArrays == null) {
				Log.e(TAG, "getFonts : familyArrays is null");
				return null;
			}
			
			cursor = new MatrixCursor(columnNames);
			// Only styles exactly equal to "regular" (case-sensitive) produce rows, so a family
			// without one is not listed.
			String regularStyle = "regular";
			String path = null;
     		
			for(int i = 0; i < familyArrays.size(); i++){
				for(int j = 0; j < familyArrays.get(i).getFontST().length; j++){
					if( (familyArrays.get(i).getFontST()[j].getStyle()).equals(regularStyle) ) {
						// Uses the provider variant, so DroidSans is reported at its system path.
						path = fontMgr.getFontPathFromProvider(familyArrays.get(i).getFamily(), 
								familyArrays.get(i).getGrade(), 
								familyArrays.get(i).getFontST()[j].getFormat()
								);
						Object[] row = new Object[] { 
								familyArrays.get(i).getId(), 
								familyArrays.get(i).getFontST()[j].getIndex(), 
								familyArrays.get(i).getFamily(), 
								familyArrays.get(i).getFontST()[j].getStyle(),
								familyArrays.get(i).getFontST()[j].getFormat(),
								""+familyArrays.get(i).getGrade(),
								familyArrays.get(i).getFontST()[j].getPurTime(),
								familyArrays.get(i).getFontST()[j].getExpTime(),
								path,
								familyArrays.get(i).getLabel(),
								familyArrays.get(i).getSummary()
								};
						cursor.addRow(row);
					}
					mLog.d(TAG, i + " / " + j + " / " + familyArrays.get(i).getFontST()[j].getIndex() + " / " + familyArrays.get(i).getFontST()[j].getStyle());
				}
			}
			return cursor;
		} catch(Exception e) {
			Log.e(TAG, e.toString());
			return null;
		} finally {
			if(fontMgr != null) { fontMgr.closeDatabase(); }
		}
	}
}
