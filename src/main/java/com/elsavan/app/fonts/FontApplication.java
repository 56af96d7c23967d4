/*
 * At application start this code makes sure the font database exists by copying a bundled copy
 * from assets when it cannot be opened. It creates the font directory. Only when a given service
 * package is installed, it queues one handler message per bundled font asset, and each message
 * unzips that asset into the default font path. Messages are numbered upward from MSG_COPY_FONT,
 * and the one matching the last asset also runs a FontManager pass that loads families and checks
 * expiry times. It also owns a shared thread-safe HttpClient that callers get through
 * getHttpClient. The client is rebuilt on low memory and shut down on terminate.
 */
package com.elsavan.app.fonts;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.util.JSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class FontApplication extends Application {
	private static final String TAG = "FontApplication";
	private static final int MSG_COPY_FONT = 101;
	/**
	 * Set by copyDefaultFont before any message is sent, so the handler can recognise the last
	 * message. When the service package is missing no messages are posted, so the expiry check
	 * never runs.
	 */
	private static int mDefaultFontCount = 0;
	private Context			mContext;
	private FontManager		mMgr;
	private HttpClient		mHttpClient;
	private JSLog mLog = JSLog.getInstance();

	/**
	 * Built while the Application object is constructed, so it is bound to the main looper.
	 * Messages sent during onCreate are therefore handled only after onCreate returns, one at a
	 * time in send order.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what is MSG_COPY_FONT plus the asset index, and obj is "asset|destination". With two
			// assets, messages 101 and 102 are sent.
			if (msg.what >= MSG_COPY_FONT) {
				String values = (String) msg.obj;
				mLog.d(TAG, "values is " + values);
				
				// Splits at the first "|", so "a.zip|a.ttf" gives the asset "a.zip" and the
				// destination "a.ttf".
				String assetFont = values.substring(0, values.indexOf("|"));
				String dstFileName = values.substring(values.indexOf("|")+1, values.length());
				
				mLog.d(TAG, assetFont + " / " + dstFileName);
				copyDefaultFont(assetFont, dstFileName);
			}
			// after the last default font message, check font expiry
			if (msg.what == MSG_COPY_FONT - 1 + mDefaultFontCount) {
				mLog.d(TAG, "==================================================================before checkExpTime");
				// A fresh manager is made for the single check and its database is closed straight
				// after.
				mMgr = new FontManager(mContext);
				mMgr.initFamilyList();
				mMgr.checkExpTime();
				mMgr.closeDatabase();
			}
		}
	};

	@Override
	public void onCreate() {
		mLog.d(TAG, "------------------------- FontApplication -------------------------start : " + Build.MODEL);
		super.onCreate();
		mContext = this;
		createDataBase();
		makeTmpDir();
		copyDefaultFont();
		mLog.d(TAG, "------------------------- FontApplication -------------------------end");
		mHttpClient = createHttpClient();
	}
	
	/**
	 * mkdir creates only the final directory level, so its parent must already exist. The
	 * permission command is run only when the directory is newly created, and a failure to launch
	 * it is logged, not thrown.
	 */
	private void makeTmpDir() {
		File fontDir = new File(CONSTANT.FONTS_FONT_FILE_PATH);
		if (!fontDir.exists()) {
			fontDir.mkdir();
			String cmd = CONSTANT.CHMOD_755 + CONSTANT.FONTS_FONT_FILE_PATH;
			Runtime run = Runtime.getRuntime();
			try {
				run.exec(cmd);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * If the copy fails, the database file is deleted so a partly written file is not left behind
	 * for the next start.
	 */
	private void createDataBase() {
		boolean dbExist = checkDataBase();
		if(!dbExist) {
			mLog.d(TAG, "db has not exist");
			try { 
				copyDataBase();
			} catch (IOException e) { 
				Log.e(TAG, e.toString());
				getDatabasePath(CONSTANT.DATABASE_NAME).delete();
			}
		}
    }
	
	/**
	 * Any exception while opening read-only, such as a missing or unreadable file, counts as
	 * absent. An unreadable database is therefore overwritten by the asset copy.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		try{
			checkDB = SQLiteDatabase.openDatabase(getDatabasePath(CONSTANT.DATABASE_NAME).toString(), null, SQLiteDatabase.OPEN_READONLY);
		}catch(Exception e){
		}
		if(checkDB != null){
			checkDB.close();
		}
		return checkDB != null;
	}

	/**
	 * Copies the database from the local assets-folder to the database path
	 * of the application.
	 * This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException{
		//Open your local db as the input stream
		InputStream myInput = getAssets().open(CONSTANT.DATABASE_NAME);
		
		// Path to the db
		String outFileName = getDatabasePath(CONSTANT.DATABASE_NAME).toString();
		
		// directory not exist, make it !!!
		File dbDir = new File(CONSTANT.FONTS_DATABASE_PATH);
		// FileOutputStream cannot create missing directories, so the database directory is made
		// first. Only one level is created.
		if (!dbDir.exists()) {
			dbDir.mkdir();
		}
		
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		//transfer bytes from the inputfile to the outpufile
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of stream, which ends the loop.
		while ((length = myInput.read(buffer))>0){
			myOutput.write(buffer, 0, length);
		}
		
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	

	/**
	 * Every entry is written to the same destination path, so for an archive with several entries
	 * the last one wins. Nothing is written when the font directory is missing. The caller closes
	 * the underlying stream.
	 */
	private void unZip(InputStream is, String dstFileName) throws IOException {
		ZipInputStream in = new ZipInputStream(is);
		
		Runtime run = Runtime.getRuntime();
		File dirUnzipFolder = new File(CONSTANT.FONTS_FONT_FILE_PATH);
		if(dirUnzipFolder.exists()) {
			while(true) {
				ZipEntry ze = in.getNextEntry();
				if (ze == null) break;
				
				String path = CONSTANT.DEFAULTS_FONT_PATH + dstFileName;
				mLog.d(TAG, "unZip " + path);
				FileOutputStream out = new FileOutputStream(path);
				byte[] buf = new byte[1024];
				// On a ZipInputStream, read returns -1 at the end of the current entry, so this
				// loop copies exactly one entry.
				int nReadSize = in.read(buf);
				while(nReadSize != -1) {
					out.write(buf, 0, nReadSize);
					nReadSize = in.read(buf);
				}
				
				out.close();
				String cmd = CONSTANT.CHMOD_644 + path;
				run.exec(cmd);
			}
			in.close();
		}
	}
	
	/**
	 * Linear scan for an exact package-name match. The flag also lists packages that were
	 * uninstalled but kept their data.
	 */
	private boolean checkJSFontService() {
		List<ApplicationInfo> installedAppList 
			= getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		if(installedAppList != null) {
			for(int i = 0 ; i < installedAppList.size() ; i++) {
				if("com.elsavan.app.service".equals(installedAppList.get(i).packageName)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Listing failures are logged and no messages are sent.
	 */
	private void copyDefaultFont() {
		if(checkJSFontService()) {
			try {
				String[] fonts = getAssets().list("fonts");
				mDefaultFontCount = fonts.length;
				for(int i = 0 ; i < fonts.length ; i++) {
					// replace swaps every occurrence of the zip extension, not only the suffix.
					String dstFileName = fonts[i].replace(CONSTANT.EXT_ZIP, CONSTANT.EXT_TTF);
					// arg1 and arg2 are unused; only what and obj carry data.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_COPY_FONT + i,0, 0, fonts[i] + "|" + dstFileName));
				}
			} catch(Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * An existing destination file is never overwritten. On any failure the destination is
	 * deleted, so a partial font is retried on the next start rather than kept.
	 */
	private void copyDefaultFont(String _assetFont, String _dstFileName) {
		File file = new File(CONSTANT.DEFAULTS_FONT_PATH + _dstFileName);
		try {
			if(!file.exists()) {
				mLog.d(TAG, "file not exists : " + _dstFileName);
				InputStream is = getAssets().open("fonts/" + _assetFont);
				try {
					unZip(is, _dstFileName);
				} finally {
					is.close();
				}
			}
			else {
				mLog.d(TAG, "file exists");
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			file.delete();
		}
	}
	
	
	/**
	 * The client uses HTTP/1.1, the default charset and expect-continue. A thread-safe connection
	 * manager lets several threads share one client.
	 */
	private HttpClient createHttpClient()
	{
	    HttpParams params = new BasicHttpParams();
	 
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setHttpElementCharset(params, HTTP.DEFAULT_CONTENT_CHARSET );
	    HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
	    HttpProtocolParams.setUseExpectContinue(params, true);
	 
	    SchemeRegistry schReg = new SchemeRegistry();
	    schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
	 
	    return new DefaultHttpClient(conMgr, params);
	}
	
	
	/**
	 * Pooled connections are dropped and a new client is made. Callers still holding the old
	 * reference keep a client whose connection manager has been shut down.
	 */
	public void onLowMemory()
	{
	    super.onLowMemory();
	    shutdownHttpClient();
	    mHttpClient = createHttpClient();
	}
		 
	private void shutdownHttpClient()
	{
	    if(mHttpClient!=null && mHttpClient.getConnectionManager()!=null)
	    {
	        mHttpClient.getConnectionManager().shutdown();
	    }
	}
		 
	public HttpClient getHttpClient()
	{
	    return mHttpClient;
	}
		 
	public void onTerminate()
	{
	    super.onTerminate();
	    shutdownHttpClient();
	}
}
