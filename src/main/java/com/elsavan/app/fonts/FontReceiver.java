/*
 * Receives broadcasts about font installs, package add and remove, boot completion and requests to
 * apply, remove or browse fonts, and hands most work to mHandler so it runs after onReceive
 * returns, on the thread that built the receiver. onReceive stores its context in mContext, which
 * every handler method reads later, so a message must be posted only after that assignment.
 * Install results go from FontDrm.saveFonts into sendResult or sendResultFromFontPack, which
 * broadcast a "success" or "fail" extra. Package removal turns the package name into a family name
 * for uninstallFont, and boot completion deletes font files that no family claims.
 */
package com.elsavan.app.fonts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.util.JSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FontReceiver extends BroadcastReceiver {

	private static final String TAG = "FontReceiver";
	private JSLog mLog = JSLog.getInstance();

	private static boolean mKillProcess;
	private static int mMode = -1;
	private static String mPath;
	private Context mContext;
	private CharSequence mLabel;
	private Drawable mIcon;
	/**
	 * Used as the notification id in sendResult and incremented after each result, so each install
	 * result gets its own notification instead of replacing the last one; being static, it keeps
	 * counting across receiver instances in the same process.
	 */
	private static int notificationRefCount = 1;

	/**
	 * Dispatches the messages posted by onReceive; each case unpacks the counts from arg1 and arg2
	 * and the file path or family name from obj.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_COPY_FONT:
				copyFont(msg.arg1, msg.arg2, (String)msg.obj);
				break;
			case MSG_JS_APPLY_FONT:
				jsFontApply((String)msg.obj);
				break;
			case MSG_JS_REMOVE_FONT:
				jsRemoveFont((String)msg.obj);
				break;
			case MSG_PACKAGE_REMOVED:
				uninstallFont((String)msg.obj);
				break;
			case MSG_DELETE_FONT_FILE:
				deleteDownloadFontFile(mContext);
				break;
			case MSG_COPY_FONT_FROM_FONTPACK:
				copyFontFromFontPack(msg.arg1, msg.arg2, (String)msg.obj);

			default :
				break;
			}
		}
	};

	private final static int MSG_COPY_FONT = 1;
	private final static int MSG_JS_APPLY_FONT = 2;
	private final static int MSG_JS_REMOVE_FONT = 3;
	private final static int MSG_PACKAGE_REMOVED = 4;
	private final static int MSG_DELETE_FONT_FILE = 5; // deletes font files that have no family info
	private final static int MSG_COPY_FONT_FROM_FONTPACK = 6;

	/**
	 * saveFonts returns -1 for failure, 0 for success and 1 for an ignored request; an exception
	 * leaves result at -1, so it is reported as a failure, and any other value sends nothing.
	 * Unlike copyFont, this path posts no notification and no ACTION_DOWNLOAD_FONT_ADDED
	 * broadcast.
	 */
	private void copyFontFromFontPack(int done_file_count, int copy_file_count, String done_file_name){
		int result = -1;

		FontDrm fontDrm = new FontDrm(mContext);

		try{
			result = fontDrm.saveFonts(mContext, CONSTANT.FONTS_FONT_FILE_PATH, done_file_name);
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}

		if(result == -1){
			Log.e(TAG, done_file_name + ": Font install failed..."+done_file_count+" / "+copy_file_count);
			sendResultFromFontPack(false, done_file_name);
		}else if(result == 0){
			sendResultFromFontPack(true, done_file_name);
		}else if (result == 1){
			Log.e(TAG, done_file_name + ": Ignoring installation requests.."+done_file_count+" / "+copy_file_count);
			sendResultFromFontPack(false, done_file_name);
		}
	}

	/**
	 * Same result codes as copyFontFromFontPack, but a success first broadcasts
	 * ACTION_DOWNLOAD_FONT_ADDED and every reported outcome goes through sendResult, which also
	 * posts a notification.
	 */
	private void copyFont(int done_file_count, int copy_file_count, String done_file_name){
		int result = -1;

		FontDrm fontDrm = new FontDrm(mContext);

		try{
			result = fontDrm.saveFonts(mContext, CONSTANT.FONTS_FONT_FILE_PATH, done_file_name);
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}

		if(result == -1){
			Log.e(TAG, done_file_name + ": Font install failed..."+done_file_count+" / "+copy_file_count);
			sendResult(false, done_file_name);
		}else if(result == 0){
			sendBroadcast(CONSTANT.ACTION_DOWNLOAD_FONT_ADDED);
			sendResult(true, done_file_name);
		}else if (result == 1){
			Log.e(TAG, done_file_name + ": Ignoring installation requests.."+done_file_count+" / "+copy_file_count);
			sendResult(false, done_file_name);
		}
	}

	/**
	 * Sends two broadcasts: the general download result, and ACTION_FONTPACK_FINISH, which carries
	 * the outcome under CONSTANT.KEY_RESULT rather than "RESUL".
	 */
	private void sendResultFromFontPack(boolean result, String filePath){
		mLog.d(TAG, "filePath : "+filePath);
		
		String resultValues;

		if(result){
			resultValues = "success";
		}else{
			resultValues = "fail";
		}
		
		Intent intent = new Intent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD);
		// Both result senders use the literal key "RESUL", so anything reading
		// ACTION_RESULT_FONT_DOWNLOAD must use the same spelling.
		intent.putExtra("RESUL", resultValues);
		intent.putExtra("FILE_PATH", filePath);
		mContext.sendBroadcast(intent);
		
		intent = new Intent(CONSTANT.ACTION_FONTPACK_FINISH);
		intent.putExtra("FILE_PATH", filePath);
		intent.putExtra(CONSTANT.KEY_RESULT, resultValues);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * The notification title is the label of an installed app whose package name occurs in
	 * filePath, or the default download title when none matches.
	 */
	private void sendResult(boolean result, String filePath){
		mLog.d(TAG, "filePath : "+filePath);

		getLabelNIcon(filePath);
		
		String notiTitle;
		
		if(mLabel == null){
			notiTitle = mContext.getResources().getString(R.string.download_result_title);
		}else{
			notiTitle = mLabel.toString();
		}

		String notiMessage;
		String resultValues;

		if(result){
			notiMessage = mContext.getResources().getString(R.string.download_result_success);
			resultValues = "success";
		}else{
			notiMessage = mContext.getResources().getString(R.string.download_result_fails);
			resultValues = "fail";
		}

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = new Notification(R.drawable.icon, notiMessage, System.currentTimeMillis());
		PendingIntent launchIntent = PendingIntent.getActivity(mContext, 0, null, 0);
		notice.setLatestEventInfo(mContext, notiTitle, notiMessage, launchIntent);
		notificationManager.notify(notificationRefCount, notice);

		Intent intent = new Intent(CONSTANT.ACTION_RESULT_FONT_DOWNLOAD);
		intent.putExtra("RESUL", resultValues);
		intent.putExtra("FILE_PATH", filePath);
		mContext.sendBroadcast(intent);

		// notify the font package that delivered the file, when the path names one
		int start = filePath.indexOf("com.elsavan.app.font"), end = filePath.indexOf("/app_fonts/");
		// For example, "/data/data/com.elsavan.app.font.abc/app_fonts/a.ttf" gives
		// "com.elsavan.app.font.abc" and the action "com.elsavan.app.font.abc.finish"; requiring
		// end > start skips paths where either marker is missing or "/app_fonts/" comes first.
		if (start >= 0 && end > start) {
			String packageName = filePath.substring(start, end);
			intent = new Intent(packageName + ".finish");
			intent.putExtra("FILE_PATH", filePath);
			mContext.sendBroadcast(intent);
		}

		notificationRefCount++;
	}
	
	/**
	 * Clears mLabel and mIcon first so a label from an earlier call is never reused; the loop does
	 * not stop at a match, so the last installed app whose package name occurs in the path wins.
	 */
	private void getLabelNIcon(String filePath){
		PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> installedAppList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		
		mLabel = null;
		mIcon = null;
		
		for(ApplicationInfo appInfo : installedAppList){
			if(filePath.contains(appInfo.packageName)){
				mLabel = appInfo.loadLabel(pm);
				mIcon = appInfo.loadIcon(pm);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Must happen before any message is posted, since every handler method reads mContext
		// instead of taking a context argument.
		mContext = context;

		if(CONSTANT.ACTION_FONTINSTALLER2FONTS.compareTo(action) == 0){

			String done_file_name = null;
			try{
				done_file_name = intent.getStringExtra("DONE_FILE_NAME");
				
				mLog.d(TAG, action + " / " + done_file_name);

				if(done_file_name != null){
					int done_file_count = intent.getIntExtra("DONE_FILE_COUNT", -1);
					int copy_file_count = intent.getIntExtra("COPY_FILE_COUNT", -1);

					// A missing count extra defaults to -1, so a request without both counts is
					// dropped here with only a log line and no result broadcast.
					if (done_file_count < 0 || copy_file_count < 0) {
						Log.e(TAG, done_file_name + ": Font install failed...");
						return;
					}

					// Posted with a 300 ms delay, so the copy runs after onReceive has returned.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_COPY_FONT, done_file_count, copy_file_count,
							done_file_name), 300);
				}
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}else if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
			mLog.d(TAG, action);

			Uri packageUri = intent.getData();

			// The data URI is "package:<name>", so its scheme-specific part is the bare package
			// name; for "com.example.font" the broadcast action becomes "com.example.font.copy".
			String packageName = packageUri.getEncodedSchemeSpecificPart();
			Intent intent2 = new Intent(packageName + ".copy");
			context.sendBroadcast(intent2);

			mLog.d(TAG, "package "+packageName);

		}else if(Intent.ACTION_PACKAGE_INSTALL.equals(action)){
			mLog.d(TAG, action);

		}else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
			mLog.d(TAG, action);
			String data = intent.getData().getEncodedSchemeSpecificPart();
			// Keeps the text after the last dot, e.g. "com.elsavan.app.font.abc" gives "abc"; a
			// name with no dot is kept whole because lastIndexOf returns -1 and the start becomes
			// 0.
			String family = data.substring(data.lastIndexOf(".")+1, data.length());
			mHandler.sendMessage(mHandler.obtainMessage(MSG_PACKAGE_REMOVED, 0, 0, family));

		}else if(CONSTANT.ACTION_RUN_FONTS.compareTo(action) == 0){
			parseRunFont(context, intent);
		}
		else if (CONSTANT.ACTION_JS_APPLY_FONT.compareTo(action) == 0) {
			String path = null;
			try {
				Bundle extras = intent.getExtras();
				path = extras.getString(CONSTANT.KEY_REQUEST_PATH);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
			// path stays null if the extras are missing, and the null is still forwarded to
			// jsFontApply.
			mHandler.sendMessage(mHandler.obtainMessage(MSG_JS_APPLY_FONT, 0, 0, path));
		}
		else if (CONSTANT.ACTION_JS_REMOVE_FONT.compareTo(action) == 0) {
			Bundle extras = intent.getExtras();
			String familyName = extras.getString(CONSTANT.KEY_REMOVE_FONT_FAMILY_NAME);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_JS_REMOVE_FONT, 0, 0, familyName));
		}
		else if (Intent.ACTION_BOOT_COMPLETED.compareTo(action) == 0) {
			mLog.d(TAG, action);
			mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_FONT_FILE));
		}
		else if (CONSTANT.ACTION_FONTPACK2FONTS.compareTo(action) == 0){
			String done_file_name = null;
			try{
				done_file_name = intent.getStringExtra("DONE_FILE_NAME");
				
				mLog.d(TAG, action + " / " + done_file_name);

				if(done_file_name != null){
					int done_file_count = intent.getIntExtra("DONE_FILE_COUNT", -1);
					int copy_file_count = intent.getIntExtra("COPY_FILE_COUNT", -1);

					if (done_file_count < 0 || copy_file_count < 0) {
						Log.e(TAG, done_file_name + ": Font install failed...");
						return;
					}

					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_COPY_FONT_FROM_FONTPACK, done_file_count, copy_file_count,
							done_file_name), 300);
				}
			}catch(Exception e){
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Reads the current family before loading the download list, then removes the database entry
	 * of every downloaded font whose family matches. If the removed family is the one in use, its
	 * file is left in place and the default font is scheduled with setFontLater; otherwise the
	 * file is deleted as well.
	 */
	private void uninstallFont(String family) {
		FontManager fontMgr = new FontManager(mContext);
		String currentFamily = fontMgr.getCurrentFamilyName();
		
		fontMgr.initFamilyList(CONSTANT.TYPE_DOWNLOAD_FONT);
		ArrayList<FamilyST> list = fontMgr.getDBMgr().getDownloadData();
		
		mLog.d(TAG, "currentFamily : "+currentFamily+" / family : "+family);
		for (int i=0; i<list.size(); i++) {
			if (list.get(i).getFamily().equals(family)) {
				fontMgr.deleteDBInfo(i);
				
				mLog.d(TAG, currentFamily.length()+" / currentFamily / "+currentFamily+" : family / "+family.length()+" / "+family);
				
				if(currentFamily.equals(family)){
					String path = null;
					// The DROIDSANS default has its own fixed path; any other default is built
					// from DEFAULTS_FONT_PATH, the default name and EXT_TTF.
					if(FontManager.getDefaultFont(mContext).equals(CONSTANT.DROIDSANS_FONT)){
						path = CONSTANT.DROIDSANS_FONT_PATH;
					}else{
						path = CONSTANT.DEFAULTS_FONT_PATH + FontManager.getDefaultFont(mContext) + CONSTANT.EXT_TTF;
					}
					
		    		FontManager.setFontLater(mContext, path);
		    		
		    		mLog.d(TAG,"uninstall :::::::: path is " + path);
				}else{
					fontMgr.deleteFile(i);
				}
			}
		}

		fontMgr.closeDatabase();
	}

	/**
	 * Deletes every file in DEFAULTS_FONT_PATH whose name contains no known family name. When the
	 * family list is null or empty nothing is deleted, so an unloaded list never wipes the whole
	 * directory.
	 */
	private void deleteDownloadFontFile(Context context) {
		String[] fileList = null;

		File directory = new File(CONSTANT.DEFAULTS_FONT_PATH);

		if (directory.isDirectory()) {
			fileList = directory.list();
		}

		FontManager fontMgr = new FontManager(context);
		fontMgr.initFamilyList(CONSTANT.TYPE_ALL_FONT);
		ArrayList<FamilyST> familyInfos = fontMgr.getFamilyList();
		if (familyInfos != null && familyInfos.size() != 0) {
			for (int i = 0; fileList != null && i < fileList.length; i++) {

				if (!hasFontInfo(fileList[i], familyInfos)) {
					File file = new File(CONSTANT.DEFAULTS_FONT_PATH + fileList[i]);
					file.delete();
				}

			}
		} else {
			mLog.d(TAG, "downloaded font file does not exist.");
		}

		fontMgr.closeDatabase();
	}

	/**
	 * Starts the Fonts activity through a PendingIntent, marking the call as coming from outside
	 * and passing the requested path; any failure is only logged.
	 */
	private void jsFontApply(String requestPath) {
		try {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra(CONSTANT.KEY_CALL_FROM, CONSTANT.CALL_FROM_OUTSIDE_FONTS);
			intent.putExtra(CONSTANT.KEY_REQUEST_PATH, requestPath);

			ComponentName compName = new ComponentName("com.elsavan.app.fonts", "com.elsavan.app.fonts.Fonts");
			intent.setComponent(compName);
			PendingIntent p = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			p.send();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Removal is delegated to the fonts content provider, with the family name as the only
	 * selection argument; a null family is logged and nothing is deleted.
	 */
	private void jsRemoveFont(String family) {
		mLog.d(TAG, "jsRemoveFont : " + family);

		if (family != null) {
			ContentResolver cr = mContext.getContentResolver();
			cr.delete(Uri.parse("content://com.elsavan.app.fonts.provider/fonts/delete"), null, new String[] {family});
		} else {
			Log.e(TAG, "family name is null");
		}
	}

	/**
	 * Matches by substring, so the file "abc.ttf" counts as known when any family is named "abc".
	 */
	private boolean hasFontInfo(String fileName, ArrayList<FamilyST> familyInfos) {

		for (int i = 0; i < familyInfos.size(); i++) {
			if (fileName.contains(familyInfos.get(i).getFamily())) { return true; }
		}
		return false;
	}

	private void sendBroadcast(Intent intent) {
		mContext.sendBroadcast(intent);
	}

	private void sendBroadcast(String intentStr) {
		Intent intent = new Intent(intentStr);
		sendBroadcast(intent);
	}

	private void requestApplyFont(boolean killProcess) {
		FontManager.setFont(mContext, mPath, false);

		if (killProcess) {
			sendBroadcast(CONSTANT.ACTION_APPLY_FONT);
		}
	}

	/**
	 * Copies the caller code and the four shop extras into an intent for FontTab and starts it
	 * through a PendingIntent; missing extras raise an exception that is only logged, and FontTab
	 * is not started.
	 */
	private void parseRunFont(Context _c, Intent intent) {
		try {
			Bundle extras = intent.getExtras();

			Intent intent_run_fonts = new Intent();
			intent_run_fonts.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			int callFrom = extras.getInt(CONSTANT.KEY_CALL_FROM);

			String shop_label_ko = extras.getString(CONSTANT.KEY_SHOP_LABEL_KO);
			String shop_label = extras.getString(CONSTANT.KEY_SHOP_LABEL);
			String shop_action = extras.getString(CONSTANT.KEY_SHOP_ACTION);
			String shop_uri = extras.getString(CONSTANT.KEY_SHOP_URI);

			intent_run_fonts.putExtra(CONSTANT.KEY_SHOP_ACTION, shop_action);
			intent_run_fonts.putExtra(CONSTANT.KEY_SHOP_URI, shop_uri);
			intent_run_fonts.putExtra(CONSTANT.KEY_SHOP_LABEL_KO, shop_label_ko);
			intent_run_fonts.putExtra(CONSTANT.KEY_SHOP_LABEL, shop_label);

			ComponentName compName = new ComponentName("com.elsavan.app.fonts", "com.elsavan.app.fonts.FontTab");
			intent_run_fonts.putExtra(CONSTANT.KEY_CALL_FROM, callFrom);
			intent_run_fonts.setComponent(compName);

			PendingIntent p = PendingIntent.getActivity(_c, 0, intent_run_fonts, PendingIntent.FLAG_UPDATE_CURRENT);
			p.send();
		} catch (Exception e) {
			Log.e(TAG, e.toString());

		}
	}
}
