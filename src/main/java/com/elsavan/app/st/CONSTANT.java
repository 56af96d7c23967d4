/*
 * Shared constant values: file extensions, bit masks, intent action and extra key strings, result
 * codes, on-device paths, size and list limits, and the style-to-file-name tables. The values only
 * mean something where other code reads them, so changing a string here changes it for every
 * sender and receiver at once.
 */
package com.elsavan.app.st;

public class CONSTANT {
	
	public static final String EXT_TTF = ".ttf";
	public static final String EXT_ZIP = ".zip";
	
	/**
	 * The three masks are distinct single bits, so they can be combined with OR and tested with
	 * AND; for example 0x01 | 0x04 = 5 carries the boot-method and kill-process bits but not the
	 * airplane-mode bit.
	 */
	public static final int VERSIONCODE_MASK_BOOT_METHOD = 0x01;
	public static final int VERSIONCODE_MASK_FASTBOOT_AIRPLANEMODE = 0x02;
	public static final int VERSIONCODE_MASK_KILL_PROCESS = 0x04;
	
	public static final int BOOT_METHOD_FASTBOOT = 0;
	public static final int BOOT_METHOD_REBOOT = 1;
	
	public static final int CALL_FROM_DISPLAYSETTINGS = 1;
	public static final int CALL_FROM_MARKET_APPS = 2;
	public static final int CALL_FROM_OUTSIDE_FONTS = 3;
	
	public static final String KEY_CALL_FROM = "KEY_CALL_FROM";
	
	
	public static final int GRADE_DEFAULT = 1;
	public static final int GRADE_DOWNLOAD = 2;
	
	public static final String FONTS_PACKAGE_PATH = "/data/data/com.elsavan.app.fonts/";
	/**
	 * This resolves to the package directory followed by "tmp/" with a trailing slash, while
	 * FONTS_FONT_FILE_PATH below names the same directory without one, so code joining a file name
	 * must know which of the two it holds.
	 */
	public static final String DEFAULTS_FONT_PATH = FONTS_PACKAGE_PATH +"tmp/";
	public static final String DEFAULTS_FONT_FORMAT = "ttf";
	public static final String DEFAULTS_LOCALE = "en_US";
	public static final String KOREA_LOCALE = "ko_KR";
	
	/**
	 * Intent matching compares action strings exactly, so both the side that sends and the side
	 * that receives must use the same constant.
	 */
	public static final String ACTION_SYSTEM_REBOOT = "jungle.intent.action.SYSTEM_REBOOT";
	public static final String ACTION_APPLY_FONT = "jungle.intent.action.APPLY_FONT";
	public static final String ACTION_RUN_FONTS = "jungle.intent.action.RUN_FONTS";
	public static final String ACTION_FONTPACK_FINISH = "android.intent.action.FONTPACK_FINISH";
	public static final String ACTION_FONTPACK2FONTS = "android.intent.action.FONTPACK2FONTS";
	public static final String ACTION_FONTDIALOG_FINISH = "jungle.intent.action.FONTDIALOG_FINISH";
	public static final String ACTION_DOWNLOAD_FONT_ADDED = "jungle.intent.action.DOWNLOAD_FONT_ADDED";
	
	public static final String ACTION_FONTS2FONTINSTALLER = "com.elsavan.broadcast.fonts2fontinstaller";
	public static final String ACTION_FONTINSTALLER2FONTS = "com.elsavan.broadcast.fontinstaller2fonts";
	
	public static final String ACTION_RESULT_FONT_DOWNLOAD = "android.intent.action.RESULT_FONT_DOWNLOAD";
	public static final String ACTION_JS_APPLY_FONT = "android.intent.action.JS_APPLY_FONT";
	public static final String ACTION_JS_REMOVE_FONT = "android.intent.action.JS_REMOVE_FONT";
	
	public static final String KEY_REMOVE_FONT_FAMILY_NAME = "FAMILY_NAME";
	
	public static final String KEY_UI_TYPE = "KEY_UI_TYPE";
	public static final int TYPE_UI_DIALOG = 1;
	public static final int TYPE_UI_LISTVIEW = 2;

	public static final String KEY_FONTDATA_TYPE = "KEY_FONTDATA_TYPE";
	public static final int TYPE_ALL_FONT = 1;
	public static final int TYPE_SYSTEM_FONT = 2;
	public static final int TYPE_DOWNLOAD_FONT = 3;
	

	public static final String DROIDSANS_FONT = "DroidSans";
	/**
	 * Built from the two constants above: the file name is "DroidSans.ttf" and the system path is
	 * "/system/fonts/DroidSans.ttf".
	 */
	public static final String DROIDSANS_FONT_FILENAME = DROIDSANS_FONT + EXT_TTF;
	public static final String DROIDSANS_FONT_SYSTEM_PATH = "/system/fonts/" + DROIDSANS_FONT_FILENAME;
	/**
	 * FontST parses expiry strings with Long.parseLong, so this value must stay all digits to pass
	 * through isExpired and isLimitedDay.
	 */
	public static final String DROIDSANS_EXPTIME = "21000000000000";
	public static final String DROIDSANS_COMPANY = "google";
	public static final String DROIDSANS_SUMMARY = "Noting can be instead of you";
	public static final String DROIDSANS_FONT_PATH = "*";
	
	public static final String KEY_REQUEST_KILL_PROCESS = "KILL_PROCESS";
	public static final String KEY_REQUEST_PATH = "PATH";
	public static final String KEY_RESULT = "RESULT";
	
	/**
	 * RESULT_DEFAULT is -1 and sits outside the positive range of the other result codes, so it
	 * cannot clash with any of them.
	 */
	public static final int RESULT_DEFAULT = -1;
	public static final int RESULT_UPDATE_FONT = 2;
	public static final int RESULT_INSERT_FONT = 3;
	public static final int RESULT_INSERT_FAMILY = 4;
	
	public static final int RESULT_SAME_FAMILY = 5;
	public static final int RESULT_EXPIRE_TIME= 6;
	public static final int RESULT_USELESS_DATA = 7;
	public static final int RESULT_ERROR = 8;
	
	public static final String FONT_SYSTEM_PATH = "/system/fonts/";
	public static final String FONTS_KEY_FILE_PATH = FONTS_PACKAGE_PATH;
	public static final String FONTS_FONT_FILE_PATH = "/data/data/com.elsavan.app.fonts/tmp";
	public static final String FONTS_DATABASE_PATH = "/data/data/com.elsavan.app.fonts/databases";
	
	public static final String DATABASE_NAME = "jsfonts.db";
	
	/**
	 * The size limit works out to 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final int FONT_MAXSIZE_BYTE = 1024 * 1024;
	
	public static final String KEY_FILE_LIST = "FILE_LIST";
	public static final String KEY_FILE_DONE = "DONE_FILE";
	
	public static final int REQUEST_MODE_AFTER_ALL_END = 101;
	public static final int REQUEST_MODE_END_ALL = 102;
	
	/**
	 * FONT_STYLE and FONT_TAIL are parallel arrays, so the same index pairs a style with its
	 * file-name tail; for example, index 1 pairs "bold" with "-B.". Reordering one array without
	 * the other breaks the pairing.
	 */
	public static final String[] FONT_STYLE ={
		"regular", "bold", "italic", "bolditalic"
	};
	
	public static final String[] FONT_TAIL ={
		".", "-B.", "-I.", "-BI."
	};
	
	public static final int RESTART_NOW = 1;
	public static final int RESTART_LATER = 2;
	
	/**
	 * Each command ends in a space so that a path can be appended directly to it.
	 */
	public static final String CHMOD_644 = "chmod 644 ";
	public static final String CHMOD_755 = "chmod 755 ";
	
	public static final int DBMGR_USE_FONTS = 0;
	public static final int DBMGR_USE_PROVIDER = 1;
	
	
	public static final String KEY_SHOP_LABEL = "KEY_SHOP_LABEL";
	public static final String KEY_SHOP_LABEL_KO = "KEY_SHOP_LABEL_KO";
	public static final String KEY_SHOP_ACTION = "KEY_SHOP_ACTION";
	public static final String KEY_SHOP_URI = "KEY_SHOP_URI";
	
	public static final int MAX_SHOP_LIST_LEN = 4096;
	public static final int MAX_SHOP_LIST_ARRAY = 100;
	
	public static final int DROID_SANS_INDEX = 0;
	public static final int DROID_SANS_COUNT = 1;
	
	/**
	 * FontST.isLimitedDay subtracts this amount from the parsed expiry value before comparing the
	 * result with the current time value.
	 */
	public static final int LIMITED_DATE = 10000000;
	
	
	/**
	 * This is an alias of DEFAULTS_FONT_PATH, so downloaded fonts share the tmp directory with the
	 * default font files.
	 */
	public static final String DOWNLOAD_FONT_PATH = DEFAULTS_FONT_PATH;
	public static final String URL_DOWNLOAD_SERVER = "http://shop.store.example";
	public static final String POST_URL_TAIL = "dynamic/fonts";
	public static final String POST_DATA_KEY = "fid";
}
