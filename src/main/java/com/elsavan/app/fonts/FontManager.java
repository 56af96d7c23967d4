/*
 * Selects, resolves and applies app fonts. A FontManager loads a list of FamilyST records from
 * DBMgr and keeps a selected index into that list. It turns a family, grade and format into a file
 * path, and setFont writes that path into two system settings. A second "later" setting holds a
 * path that replaces the requested one on the next booting call, and every setFont call resets it
 * to the string "null". Static helpers match Build.MODEL against the model_name array to pick a
 * per-model default font, reboot message and boot method, using entry 0 when no model matches;
 * initFamilyList must run before any method that reads the list.
 */
package com.elsavan.app.fonts;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.st.FontST;
import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

import java.io.File;
import java.util.ArrayList;

public class FontManager {
	private static final String TAG = "FontManager";
	
	// font name array per entry of R.array.model_name
	public static final int[] mFontListMatchingTable = {
		R.array.font_name_default,
		R.array.font_name_default,
		R.array.font_name_default,
		R.array.font_name_b,
		R.array.font_name_b,
		R.array.font_name_b,
		R.array.font_name_default,
		R.array.font_name_default,
		R.array.font_name_default,
		R.array.font_name_default
	};

	/**
	 * Indexed in parallel with model_name like the font table; every entry is the same string, so
	 * all models currently get the default message.
	 */
	public static final int[] mSystemRebootMessageTable = {
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default,
		R.string.system_reboot_message_default
	};

	/**
	 * BOOT_METHOD_* value per model_name position, read by getBootMethod; position 0 is also the
	 * answer for unknown models.
	 */
	public static final int[] mSystemRebootTables = {
		CONSTANT.BOOT_METHOD_FASTBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_REBOOT,
		CONSTANT.BOOT_METHOD_FASTBOOT,
		CONSTANT.BOOT_METHOD_FASTBOOT,
		CONSTANT.BOOT_METHOD_FASTBOOT
	};
	
	/**
	 * Position in mFamilyList used by setFont and getCurrentFontPath; each initFamilyList call
	 * resets it to 0, and it is never checked against the list size.
	 */
	private int mSelectedIndex;
	private Context mContext = null;
	private JSUtil mUtil = JSUtil.getInstance();
	private JSLog mLog = JSLog.getInstance();
	
	private ArrayList<FamilyST> mFamilyList = null;

	private DBMgr mDBMgr;
	private String mCurrentFamilyName = null;
	/**
	 * Airplane-mode value read by setAirplaneMode, kept so that unsetAirplaneMode on the same
	 * instance can decide whether to restore it; it is 0 until setAirplaneMode reads it.
	 */
	private int mAirPlaneMode;

	/**
	 * The family list stays null until initFamilyList runs, and callers must call closeDatabase
	 * when done with the DBMgr.
	 */
	public FontManager(Context _context) {
		mContext = _context;
		mDBMgr = new DBMgr(_context, CONSTANT.DBMGR_USE_FONTS);
	}

	public void initFamilyList(int _type) {
		switch(_type) {
		case CONSTANT.TYPE_ALL_FONT:
			mFamilyList = mDBMgr.getAllData();
			break;
		case CONSTANT.TYPE_SYSTEM_FONT:
			mFamilyList = mDBMgr.getSystemData();
			break;
		case CONSTANT.TYPE_DOWNLOAD_FONT:
			mFamilyList = mDBMgr.getDownloadData();
			break;
		// Unknown type values load system fonts, the same as TYPE_SYSTEM_FONT.
		default:
			mFamilyList = mDBMgr.getSystemData();
			break;
		}
		mSelectedIndex = 0;
	}
	
	public void initFamilyList() 
	{
		mFamilyList = mDBMgr.getAllData();
		mSelectedIndex = 0;
	}

	public ArrayList<FamilyST> getFamilyList() {
		return mFamilyList;
	}

	public DBMgr getDBMgr() {
		return mDBMgr;
	}
	
	public void setFont() {
		mLog.d(TAG, "setFont : " + mSelectedIndex);
		setFontName(mSelectedIndex);
	}
	
	public String getCurrentFontPath() {
		// Takes the family's format from its first FontST; throws if the list is empty or the
		// family has no styles.
		return getFontPath(
				mFamilyList.get(mSelectedIndex).getFamily(),
				mFamilyList.get(mSelectedIndex).getGrade(),
				mFamilyList.get(mSelectedIndex).getFontST()[0].getFormat()
				);
	}

	public void setFontName(int _position) 
	{
		setFontName(
			mFamilyList.get(_position).getFamily(),
			mFamilyList.get(_position).getGrade(),
			mFamilyList.get(_position).getFontST()[0].getFormat()
		);
	}
	
	public void setFontName(String _family, int _grade, String _format) {
		// Recorded before applying, so getCurrentFamilyName reports this family even if setFont
		// then finds no file.
		mCurrentFamilyName = _family;
		String path = getFontPath(_family, _grade, _format);
		// booting=false makes setFont skip the pending later path and clear it instead of applying
		// it.
		setFont(mContext, path, false);
	}
	
	/**
	 * The DroidSans family maps to its fixed path and any other family to DEFAULTS_FONT_PATH +
	 * family + "." + format, e.g. "Foo" and "ttf" give DEFAULTS_FONT_PATH + "Foo.ttf"; a null
	 * family uses the model default font with EXT_TTF.
	 */
	public String getFontPath(String _family, int _grade, String _format)
	{
		String path = null;
		
		if(_family != null) {
			if(_family.equals(CONSTANT.DROIDSANS_FONT))
				path = CONSTANT.DROIDSANS_FONT_PATH;
			else
				path = CONSTANT.DEFAULTS_FONT_PATH + _family + "." + _format;
		} else {
			String family = getDefaultFont(mContext);
			if(family.equals(CONSTANT.DROIDSANS_FONT))
				path = CONSTANT.DROIDSANS_FONT_PATH;
			else
				path = CONSTANT.DEFAULTS_FONT_PATH + family + CONSTANT.EXT_TTF;
		}
		
		return path;
	}
	
	/**
	 * Unlike getFontPath, DroidSans maps to its system path, and a null family returns null
	 * instead of falling back to the model default.
	 */
	public String getFontPathFromProvider(String _family, int _grade, String _format)
	{
		String path = null;
		
		if(_family != null) {
			if(_family.equals(CONSTANT.DROIDSANS_FONT))
				path = CONSTANT.DROIDSANS_FONT_SYSTEM_PATH;
			else
				path = CONSTANT.DEFAULTS_FONT_PATH + _family + "." + _format;
		}
		
		return path;
	}

	public String getCurrentFamilyName()
	{
		// Filled from the saved setting on first use and cached; a later change to the setting is
		// not seen unless setFontName overwrites the cache.
		if(mCurrentFamilyName == null)
			mCurrentFamilyName = getSavedFontName();
		
		return mCurrentFamilyName;
	}
	
	public int getSetIndex() 
	{
		int index = -1;
		String savefontname = getSavedFontName();

		// The scan does not stop at a match, so if several entries share the family the last one
		// wins; -1 means no match.
		for(int i=0; i<mFamilyList.size(); i++) {
			if(savefontname.equals(mFamilyList.get(i).getFamily())) {
				index = i;
			}
		}
		
		return index;
	}
	
	public String getSavedFontName() 
	{
		String path = getSavedPath();
		return parseFontPath(path);
	}

	public String getLaterFontName() {
		String path = FontManager.getFontLater(mContext);
		mLog.d(TAG, "getLaterFontName : " + path);
		// The string "null" is the reset marker setFont writes, so it is treated like an unset
		// value.
		if(path != null && !path.equals("null"))
			return parseFontPath(path);

		return null;
	}
	
	public String[] getFontFileName(int _index) 
	{
		FontST[] fontST = mFamilyList.get(_index).getFontST();
		String[] filename = new String[fontST.length];
		
		String[] fontstyle = CONSTANT.FONT_STYLE;
		String[] tail = CONSTANT.FONT_TAIL;
		
		// Pairs each style with FONT_STYLE and FONT_TAIL by position, giving family + tail[i] +
		// format; entries whose style differs from FONT_STYLE[i] stay null, and FONT_STYLE must be
		// at least as long as the style array.
		for(int i=0; i<filename.length; i++) { 
			if(fontST[i].getStyle().equalsIgnoreCase(fontstyle[i])) {
				filename[i] = fontST[i].getFamily() + tail[i] + fontST[i].getFormat();
			}
		}
		
		return filename;
	}

	public void deleteDBInfo(int _position) {
		mDBMgr.delete(mFamilyList.get(_position));
	}

	public void closeDatabase() {
		mDBMgr.closeDatabase();
	}

	public void deleteFile(int _index) {
		// The index must refer to the same list entry passed to deleteDBInfo, so the list must not
		// be reloaded between the two calls.
		String[] fontfilename = getFontFileName(_index);
		
		if(fontfilename != null) {
			for(int i=0; i<fontfilename.length; i++) {
				mUtil.removeFile(CONSTANT.DEFAULTS_FONT_PATH + fontfilename[i]);
				mLog.d(TAG, "deleted path : " + CONSTANT.DEFAULTS_FONT_PATH + fontfilename[i]);
			}
		}
	}

	public void setSelectedIndex(int _index) {
		this.mSelectedIndex = _index;
	}
	
	public int getSelectedIndex() {
		return this.mSelectedIndex;
	}
	
	/**
	 * A family counts as expired only when every style has cTime >= eTime, e.g. expiries 100 and
	 * 200 at time 150 give 1 of 2 and keep it. If the saved family is expired the default font is
	 * applied, otherwise the saved file is applied again; both go through booting=true, so a
	 * pending later path takes priority.
	 */
	public void checkExpTime()
	{
		boolean check = false;
		// Long.parseLong throws NumberFormatException if the time string, or any expiry below, is
		// not a plain number.
		long cTime = Long.parseLong(mUtil.getCurrentTimeStr());

		String savedPath = getSavedPath();
		String savedFamilyName = getSavedFamilyName(savedPath);
		String savedFileName = getSavedFileName(savedPath);
		mLog.d(TAG, "checkExpTime " + savedPath);
		
		ArrayList<FamilyST> familyList = this.mFamilyList;
		int deleteCnt = 0;
	
		for(int i=0; i < familyList.size(); i++) 
		{
			FontST[] fontList = familyList.get(i).getFontST();
			deleteCnt = 0;

			for(int j=0; j < fontList.length; j++) 
			{
				long eTime = Long.parseLong(fontList[j].getExpTime());
				if(cTime >= eTime) 
				{
					deleteCnt++;
				}
			}
			
			// check whether all styles of the family are expired
			if(deleteCnt == fontList.length) 
			{
				// apply default font to system
				if( savedFamilyName.equals(familyList.get(i).getFamily()) ) 
				{
					this.setFontName(getDefaultFont(mContext));
					check = true;
				}
			}
		}
		
		if( ! check) {
			this.setFontName(savedFileName);
		}
	}
	
	/**
	 * A null path gives the default family plus "." + DEFAULTS_FONT_FORMAT, the DroidSans path
	 * gives its fixed file name, and any other path gives the text after its last slash, e.g.
	 * "/a/Foo.ttf" gives "Foo.ttf".
	 */
	private String getSavedFileName(String _path) {
		String fontName;
		
		if(_path == null) {
			fontName = this.getDefaultFont(mContext) 
						+ "." 
						+ CONSTANT.DEFAULTS_FONT_FORMAT;
		} else {
			if(_path.equals(CONSTANT.DROIDSANS_FONT_PATH)) {
				fontName = CONSTANT.DROIDSANS_FONT_FILENAME;
			} else {
				fontName = _path.substring(_path.lastIndexOf("/") + 1, _path.length());
			}
		}
		return fontName;
	}
	
	private String getFontFileName(String _family, String _style, String _format) {
		String filename = null;
		
		String[] fontstyle = CONSTANT.FONT_STYLE;
		String[] tail = CONSTANT.FONT_TAIL;
		
		// If several styles match, the last one wins; null is returned when none matches.
		for(int i=0; i<fontstyle.length; i++) { 
			if(_style.equals(fontstyle[i])) {
				filename = _family + tail[i] + _format;
			}
		}
		
		return filename;
	}
	
	private void setFontName(String _fileName) {
		mLog.d(TAG, "setFontName : " + _fileName);
		// Falls back to the DroidSans path when the name is null or matches no loaded family.
		String path = CONSTANT.DROIDSANS_FONT_PATH;
		int size = mFamilyList.size();
		
		if(_fileName != null) {
			// strip the 4-character extension such as ".ttf"
			String family = _fileName.substring(0, _fileName.length() - 4);
			// Compares the stripped name with each family; a name shorter than four characters
			// makes the substring above throw.
			for(int i=0; i< size; i++) {
				FamilyST familyST = mFamilyList.get(i);
				if(family.equals(familyST.getFamily())) {
					path = getFontPath(mFamilyList.get(i).getFamily(), mFamilyList.get(i).getGrade(), mFamilyList.get(i).getFontST()[0].getFormat());
				}
			}
		}
		
		mLog.d(TAG, "path : " + path);
		// booting=true lets a pending later path replace the one resolved here.
		setFont(mContext, path, true);
	}
	
	private String getSavedPath() {
		return Settings.System.getString(mContext.getContentResolver(), mContext.getResources().getString(R.string.font_settings_path));
	}
	
	private String getSavedFamilyName(String _path) {
		return parseFontPath(_path);
	}
	
	private String parseFontPath(String _path)
	{
		String family;
		if(_path == null) {
			family = getDefaultFont(mContext);
		} else {
			// A null path gives the model default, the DroidSans path gives DROIDSANS_FONT, and
			// any other path gives the text between its last slash and last dot, e.g. "/x/Foo.ttf"
			// gives "Foo"; a path with no dot throws.
			if(_path.equals(CONSTANT.DROIDSANS_FONT_PATH)) {
				family = CONSTANT.DROIDSANS_FONT;
			} else {
				family = _path.substring(_path.lastIndexOf("/") + 1, _path.lastIndexOf("."));
			}
		}
		return family;
	}

	public void setAirplaneMode(boolean _fastBootAfterAirplane) 
	{
		if(_fastBootAfterAirplane) 
		{
			try {
				// A missing setting is treated as off, so the code below will turn airplane mode
				// on.
				mAirPlaneMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
			} catch(Settings.SettingNotFoundException snfe) {
				mAirPlaneMode = 0;
				Log.e("fontmanager", "applyFont/airplane");
			}
			
			if(mAirPlaneMode == 0)
			{
				// Turns airplane mode on and broadcasts ACTION_AIRPLANE_MODE_CHANGED with state
				// true, but only when it was off.
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", true);
				mContext.sendBroadcast(intent);
			}
		}
	}

	public void unsetAirplaneMode(boolean _fastBootAfterAirplane) 
	{
		if(_fastBootAfterAirplane) 
		{
			// Acts only when the recorded mode was 0, writing that value back and broadcasting
			// state false.
			if(mAirPlaneMode == 0)
			{
				Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, mAirPlaneMode);
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intent.putExtra("state", false);
				mContext.sendBroadcast(intent);
			}
		}
	}

	/*-------------------------------------------------
	 * read&write core logics
	--------------------------------------------------*/
	
	public static void setFontLater(Context _context, String _path)
	{
		// Clearing is done by writing the string "null", not a real null, which getLaterFontName
		// and setFont both check for.
		Settings.System.putString(_context.getContentResolver(), _context.getResources().getString(R.string.font_settings_path_later), _path);
	}
	
	public static String getFontLater(Context _context)
	{
		return Settings.System.getString(_context.getContentResolver(), _context.getResources().getString(R.string.font_settings_path_later));
	}

	/*-------------------------------------------------
	 * SetFont
	--------------------------------------------------*/
	public static void setFont(Context _context, String _path, boolean _booting)
	{
		String path = null;
		String fontNameLater = null;

		// Only booting calls read the pending path, but it is cleared in every case, so a
		// non-booting call cancels it.
		if(_booting) {
			fontNameLater = getFontLater(_context);
		} 
		setFontLater(_context, "null");
		
		// A pending path wins unless it is null or "null"; e.g. pending "/f/A.ttf" with _path
		// "/f/B.ttf" on a booting call applies A.
		path = fontNameLater != null ? (!fontNameLater.equals("null") ? fontNameLater : _path) : _path;
		
		// When the file is missing nothing is saved, and because the marker was already cleared
		// the pending path is lost.
		if(!existsFont(path))
		{
			Log.e(TAG, path + " font file not exists");
		}
		else
		{
			// font_settings_path keeps the DroidSans path in the form parseFontPath recognises,
			// while font_name_path gets its system form.
			Settings.System.putString(_context.getContentResolver(), _context.getResources().getString(R.string.font_settings_path), path);
	
			path = path.equals(CONSTANT.DROIDSANS_FONT_PATH) ? CONSTANT.DROIDSANS_FONT_SYSTEM_PATH : path;
			Settings.System.putString(_context.getContentResolver(), _context.getResources().getString(R.string.font_name_path), path);
		}
	}

	private static boolean existsFont(String _path) 
	{
		// The DroidSans path is checked at DROIDSANS_FONT_SYSTEM_PATH, the same form setFont
		// stores in font_name_path.
		_path = CONSTANT.DROIDSANS_FONT_PATH.equals(_path) ? CONSTANT.DROIDSANS_FONT_SYSTEM_PATH : _path;
		File file = new File(_path);
		return file.exists();
	}
	
	/*-------------------------------------------------
	 * get Defaults
	--------------------------------------------------*/
	
	public static String getDefaultFont(Context context) {
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		// The first matching model returns the first name in its font array; an empty array there
		// throws.
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				String[] fontList = context.getResources().getStringArray(mFontListMatchingTable[i]);
	    	    return fontList[0];
			}
		}
		
		String[] fontList = context.getResources().getStringArray(mFontListMatchingTable[0]);
	    return fontList[0];
	}

	public static String getDefaultFontPath(Context context) {
		String path;
		String font = null;
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		// Unlike getDefaultFont, the loop keeps going after a match, so the last matching model
		// wins.
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				String[] fontList = context.getResources().getStringArray(mFontListMatchingTable[i]);
				font = fontList[0];
			}
		}
		
		if(font == null) {
			String[] fontList = context.getResources().getStringArray(mFontListMatchingTable[0]);
			font = fontList[0];
		}

		if(CONSTANT.DROIDSANS_FONT.equals(font)) {
			path = CONSTANT.DROIDSANS_FONT_PATH;
		} else {
			path = CONSTANT.DEFAULTS_FONT_PATH + font + CONSTANT.EXT_TTF;
		}
	    return path;
	}
	
	public static String[] getDefaultFontList(Context context) {
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				return context.getResources().getStringArray(mFontListMatchingTable[i]);
			}
		}
		
	    return context.getResources().getStringArray(mFontListMatchingTable[0]);
	}

	/*-------------------------------------------------
	 * Set System Rebooting
	--------------------------------------------------*/
    
    public static String getSystemRebootMessage(Context context) {
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		// Same model lookup as the font helpers; unknown models get table entry 0.
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				return context.getResources().getString(mSystemRebootMessageTable[i]);
			}
		}
		
	    return context.getResources().getString(mSystemRebootMessageTable[0]);
    }

    public static int getSystemRebootMessageID(Context context) {
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				return mSystemRebootMessageTable[i];
			}
		}
		
	    return mSystemRebootMessageTable[0];
    }

    public static int getBootMethod(Context context) {
		String[] modelList = context.getResources().getStringArray(R.array.model_name);
		
		for(int i = 0; i < modelList.length; i++) {
			if(Build.MODEL.equals(modelList[i])) {
				return mSystemRebootTables[i];
			}
		}
		
	    return mSystemRebootTables[0];
    }
	
}
