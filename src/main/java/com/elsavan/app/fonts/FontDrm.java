/*
 * Installs a downloaded font package. The gzip file is expanded to a temporary file in the target
 * directory. A key code, a header and an encoded content record are then read from its start. The
 * rest is decrypted with DES using a key picked by that code and written as a .ttf, and the record
 * is passed to FontDrmProvider for the database. A static list holds names whose installation has
 * started and not finished, so the same file is not installed twice. Failures post a notification
 * and return -1; 0 means installed and 1 means the name was already registered.
 */
package com.elsavan.app.fonts;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.elsavan.app.security.FIdManager;
import com.elsavan.app.security.JSEncryption;
import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.util.JSLog;
import com.junglesystem.www.encryption.DESEncryption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class FontDrm {
	
	private Context mContext;
	private JSLog mLog;
	private NotificationManager notifier;
	/**
	 * Static, so every FontDrm instance shares it. registerFile, unRegisterFile and lookupFile
	 * wait on the instance monitor while the static mPermission flag is false.
	 */
	private static ArrayList<String> fileNames = new ArrayList<String>();

	/**
	 * With 3, each retry loop makes up to four attempts 300 ms apart. num goes 1, 2, 3, 4, and it
	 * is 4 > 3 that ends the loop.
	 */
	private final int mAttempt = 3;	//number of retries before giving up
	private static boolean mPermission = true;
	private static final String TAG = "FontDrm";
	private static final int DOWNLOAD_FAILED = 1;
	private static final int INSTALLATION_FAILED = 3;
	private static final int SECURITY_KEY_INVALID = 4;
	private static final int WS_FAILED = 5;
	private static int BUF_LEN = 8096;
	/**
	 * Kept as fields rather than locals, so the open, expand and decrypt steps of saveFonts share
	 * the same streams.
	 */
	private InputStream in;
	private CipherOutputStream cos;
	private OutputStream out;
	private File ttfFile;

	public FontDrm (Context c){
		mLog = JSLog.getInstance();
		mContext = c;
		notifier = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The list allows duplicates, so registering a name twice adds two entries, and one unregister
	 * removes only one of them.
	 */
	synchronized public void registerFile(String filename){
		while(mPermission == false){
			try { //spin locking for accessing fileNames
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mPermission = false;
		mLog.i(TAG, "Registered "+filename);
		fileNames.add(filename);
		mPermission = true;
		notifyAll();
	}


	synchronized public void unRegisterFile(String filename){
		while(mPermission == false){
			try { //spin locking for accessing fileNames
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mPermission = false;
		// remove takes out the first matching entry; an unknown name is ignored.
		fileNames.remove(filename);
		mLog.i(TAG, "Unregistered "+filename);
		mPermission = true;
		notifyAll();
	}

	//if file exist in the list, return true
	synchronized public boolean lookupFile(String filename){	
		while(mPermission == false){
			try { //spin locking for accessing fileNames
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mPermission = false;
		boolean ret = false;
		if(fileNames.contains(filename)){
			mPermission = true;
			notifyAll();
			ret = true;
		}
		else{
			mPermission = true;
			notifyAll();
			ret = false;
		}
		return ret;
	}

	//filename = path and filename of the downloaded packaged file
	//this function will unpack it, decrypt the encrypted font, save it to spath, and save content information in the database
	synchronized public int saveFonts(Context c, String spath, String filename) {
		String key;

		if(lookupFile(filename)){
			mLog.i(TAG, filename+" file already Exist");
			return 1;
		}
		else{
			registerFile(filename);
			mLog.i(TAG, filename+" doesn't exist, installing start");
			mLog.i(TAG, "Number of Files: "+fileNames.size());
		}

		int rlen;
		byte[] buf = new byte[BUF_LEN];
		byte[] fid = new byte[2];
		byte[] header = new byte[4];

		File infile = new File(filename);

		mLog.d(TAG, "saveFonts: spath=" + spath + ", filename=" + filename);
		mLog.d(TAG, "saveFonts: ttf=" + infile.getName() + ".ttf");
		//zip file to ttf

		String fontTempFile = infile.getName() + ".tmp";
		String fontFile = infile.getName() + ".ttf";

		File outfile = new File(spath, fontTempFile);

		//get downloaded file
		int num = 0;
		// The output file is opened first, then the download. A missing download is retried. After
		// the last attempt the name is unregistered and a notification is posted.
		do{
			try {
				out = new FileOutputStream(outfile);
				in = new FileInputStream(infile);
				break;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				Log.i(TAG, infile.getName()+" doesn't exist");
				num++;
				Log.i(TAG, "trying again..("+num+")");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(num > mAttempt){
					unRegisterFile(filename);
					notifier.notify(TAG, INSTALLATION_FAILED, new Notification(
							R.drawable.icon, mContext.getString(R.string.download_result_fails),
							System.currentTimeMillis()));
				}
			}
		}while(num <= mAttempt);


		//unzip contents
		GZIPInputStream gin;
		num = 0;
		do{
			try {
				// The expanded bytes go to the temporary file. After the last failed attempt the
				// output is closed and -1 is returned.
				gin = new GZIPInputStream(in,BUF_LEN);
				while ((rlen = gin.read(buf)) != -1) {
					out.write(buf, 0, rlen);
				}
				out.flush();
				out.close();
				gin.close();
				out = null;
				break;
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(TAG, "Unzip apk file failed: " + e1.toString());
				num++;
				Log.i(TAG, "trying again..("+num+")");
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(num > mAttempt){
					unRegisterFile(filename);
					notifier.notify(TAG, INSTALLATION_FAILED, new Notification(
							R.drawable.icon, mContext.getString(R.string.fontinstall_msg_error),
							System.currentTimeMillis()));
					try {
						out.close();
						out = null;
						return -1;
					} catch (IOException e2) {
						mLog.i(TAG, "File Output Stream close error: " + e2.toString());
						e2.printStackTrace();
					}
				}
			}
		} while(num <= mAttempt);

		//read key information and decrypt content
		FileInputStream fis = null;
		try {
			outfile = new File(spath, fontTempFile);
			fis = new FileInputStream(outfile);
			// Two bytes come first, a version and a key code, then four header bytes: encryption
			// version, contents version and two length bytes.
			fis.read(fid, 0, 2);
			fis.read(header,  0, 4);

			FontDrmProvider fp =  new FontDrmProvider();
			DBMgr dbm = new DBMgr(null, CONSTANT.DBMGR_USE_FONTS);
			// For example, header[2] = 20 and header[3] = 1 give 20 + 128 = 148 bytes of content
			// record. Everything after it in the file is ciphertext.
			int contentLength = header[2] + header[3]*128;
			byte[] content = new byte[contentLength];
			fis.read(content, 0, contentLength);
			// The record bytes are turned to hex and decoded by DBMgr into the "&"-separated text
			// that FontDrmProvider.insert splits into fields.
			String encrypt_content = JSEncryption.ValueToHex(content, contentLength);
			String contents = dbm.decodeString(encrypt_content);
			key = FIdManager.getKey(c, fid[1]);

			mLog.i(TAG, "Version: " + fid[0]);
			mLog.i(TAG, "KeyCode: " + fid[1]);
			mLog.i(TAG, "Encryption Version: " + header[0]);
			mLog.i(TAG,  "Contents Version: " + header[1]);
			mLog.i(TAG, "contents Length: " + header[2]);
			mLog.i(TAG, "Contents Length: " + header[3]);
			mLog.i(TAG, "Content: " + contents);

			DESEncryption des = DESEncryption.getInstance(key.toCharArray());

			ttfFile = new File(spath, fontFile);
			FileOutputStream fos = new FileOutputStream(ttfFile);
			// Decrypted bytes reach fos as ciphertext is written. Closing cos finishes the cipher
			// and writes its last block, so it must close before the file is used.
			cos = des.getCipherOutputStream(fos, des.getCipher(Cipher.DECRYPT_MODE));

			byte[] buffer = new byte[BUF_LEN];
			int len;
			int total = 0;
			while ((len = fis.read(buffer)) > 0){
				cos.write(buffer, 0, len);
				total += len;
			}
			cos.flush();
			mLog.i(TAG, "Total: " + total);
			cos.close();
			fos.close();
			dbm.closeDatabase();
			// The temporary file is removed only after a full decrypt, and the font is then made
			// readable.
			outfile.delete();
			String cmd = CONSTANT.CHMOD_644 + spath + "/" + fontFile;
			mLog.d(TAG, cmd);
			Runtime.getRuntime().exec(cmd);

			// A record with fewer than nine fields throws NoSuchElementException here, which the
			// handler below turns into a notification and -1.
			fp.insert(c, contents);
		} catch (FileNotFoundException e) {
			//file not exist
			unRegisterFile(filename);
			e.printStackTrace();
			notifier.notify(TAG, INSTALLATION_FAILED, new Notification(R.drawable.icon,
					mContext.getString(R.string.download_result_fails), System.currentTimeMillis()));
			Log.i(TAG, "File does not exist during installing the font");
			return -1;

		} catch (IOException e){
			//partial file exist, delete it!. if this is occurs, maybe the key is invalid.
			unRegisterFile(filename);
			e.printStackTrace();
			notifier.notify(TAG, INSTALLATION_FAILED, new Notification(R.drawable.icon,
					mContext.getString(R.string.key_invalid), System.currentTimeMillis()));
			Log.i(TAG, "Key could be invalid or file could not open.");
			if(fis != null){
				try {
					fis.close();
					outfile.delete();
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.i(TAG, "File Output Stream close error: " + e1.toString());
					outfile.delete();
				}
			}
			if(cos != null){
				try {
					cos.close();
					ttfFile.delete();
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.i(TAG, "File Output Stream close error: " + e1.toString());
				}
			}
			return -1;

		} catch (NoSuchElementException e) {
			//content information could not be parsed
			unRegisterFile(filename);
			e.printStackTrace();
			notifier.notify(TAG, INSTALLATION_FAILED, new Notification(R.drawable.icon,
					mContext.getString(R.string.fontinstall_msg_error), System.currentTimeMillis()));
			return -1;
		}

		// Unregistering lets the same file name be installed again later.
		unRegisterFile(filename);
		return 0; //return 0 after installation
	}

}
