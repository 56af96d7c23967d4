/*
 * Lets the user pick a display font and then applies it, either through a reboot prompt or through
 * a fast path that waits for a broadcast. The font list is shown as a full-screen list or as a
 * single-choice dialog, and a launch can also carry a font path to apply directly. onCreate reads
 * the launch extras and the font service package's flags, loads the families through FontManager,
 * and sets up FontAdapter, the broadcast receiver, the phone listener and the progress dialog.
 * Every user action posts a message to mHandler, which then runs selection, the per-font dialogs,
 * applying, deleting and finishing in order on the main thread. While the phone is ringing, no
 * font is applied and no reboot is requested.
 */
package com.elsavan.app.fonts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsavan.app.http.FontNetMgr;
import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.HttpClient;

/**
 * Activity whose rows are FontManager's family list, drawn through FontAdapter; mMgr must be set
 * before any row is drawn or any message is handled.
 */
public class Fonts extends ListActivity

{
    private static final String TAG = "Fonts";

    /**
     * Typeface cache keyed by family; created only in the in-app branch of onCreate, so it stays
     * null when launched with a path to apply.
     */
    public TypefaceManager mTypefaceMgr;
    /**
     * Null when launched with a path to apply; the receiver checks for that before refreshing the
     * list.
     */
    private FontAdapter mFontAdapter;

    /**
     * Message codes handled by mHandler; each sender removes pending messages with the same code
     * before sending, so repeated taps leave at most one queued.
     */
    private static final int MSG_CALL_SHOP_LIST 	= 9;
    private static final int MSG_CALL_NEXT_POP 		= 10;
    private static final int MSG_SYSTEM_REBOOT 		= 11;
    private static final int MSG_SYSTEM_REBOOT_DIALOG           = 12;
    private static final int MSG_DELETE_FONT 		= 13;
    private static final int MSG_FAST_REBOOT 		= 14;
    private static final int MSG_FAST_REBOOT_FINISH 	= 15;
    private static final int MSG_RECOVERY_FOCUS         = 16;
    private static final int MSG_CALL_MARKET = 17;
    private static final int MSG_REQUEST_FONTMARKET = 18;

    private static final int MSG_SINGLE_CHOICE_REQUEST = 2;
    private static final int MSG_SINGLE_CHOICE = 3;
    private static final int MSG_DOWNLOADING_APK = 4;
    private static final int MSG_INCOMING_CALL = 5;
    private static final int MSG_NOTICE_DOWNLOADING_APK = 6;
    private static final int MSG_CLOSE_DIALOG = 7;
    private static final int MSG_FINISH_ACTIVITY = 8;

    /**
     * Ids for showDialog and onCreateDialog; all are non-zero because mCurrentDialog uses 0 to
     * mean no managed dialog.
     */
    private final int DIALOG_SELECT_FONT_LIST = 1000;
    private final int DIALOG_SYSTEM_REBOOT = 1001;
    private final int DIALOG_NOTICE_DOWNLOADING_APK = 1002;
    /**
     * String resource ids for the reboot dialog's positive and negative buttons, chosen in
     * setSystemRebootMessage.
     */
    private int mLeftButtonId, mRightButtonId;
    private Button mDownloadButton, mCancelButton;

    /**
     * Progress shown during a fast apply; BACK cannot dismiss it, and it is cancelled on
     * MSG_FAST_REBOOT_FINISH or in onDestroy.
     */
    private ProgressDialog mProgressDialog;
    /**
     * mKillProcessFlag decides whether applying finishes the activity at once or waits for the
     * font service's finish broadcast; mHasDialogDownloadButton adds a download button to the
     * dialog list.
     */
    private boolean mKillProcessFlag, mHasDialogDownloadButton;


    private JSLog mLog = JSLog.getInstance();
    private JSUtil mUtil = JSUtil.getInstance();

    private FontManager mMgr = null;

    /**
     * Passed to FontManager's setAirplaneMode before a fast apply and to unsetAirplaneMode after
     * it.
     */
    public boolean mFastBootAfterAirplane;
    /**
     * CONSTANT.BOOT_METHOD_REBOOT sends applying through the reboot dialog; any other value takes
     * the fast path.
     */
    public int mBootingMethod;

    /**
     * Set in onCreate; setSystemRebootMessage and startActivity read it, so it must be assigned
     * before they run.
     */
    private Context mContext;
    private String mSystemRebootMessage;
    private TelephonyManager mTelephonyMgr;
    private FontPhoneStateListener mPhoneListener;
    /**
     * True only while the phone is ringing, as reported by FontPhoneStateListener; applyFont and
     * callSystemReboot do nothing while it is set.
     */
    public boolean mIncomingCallState;
    /**
     * Id of the dialog last created by onCreateDialog, or 0 when there is none; dismissDialog()
     * closes it and clears it.
     */
    private int mCurrentDialog;

    /**
     * Launch origin from the extras: CALL_FROM_OUTSIDE_FONTS means mPath holds the font file to
     * apply, and CALL_FROM_DISPLAYSETTINGS hides the buttons and reopens Settings after a fast
     * apply.
     */
    private int mCallFrom;
    private String mPath;

    /**
     * CONSTANT.TYPE_UI_DIALOG shows the list in an AlertDialog instead of the activity's ListView.
     */
    private int mUIType;
    /**
     * Static, so all instances share it; onDestroy sets it back to true.
     */
    private static boolean mFirstResume = true;
    /**
     * Shop extras are read only outside dialog UI; a non-null mShopUri is what enables the
     * download button on the list screen.
     */
    private String mShopAction;
    private String mShopUri;
    private String mShopLabel;
    private String mShopLabel_ko;
    /**
     * Which family set loadFontInfo asks FontManager for.
     */
    private int mFontDataType;
    private boolean mHasFontTabDownloadButton;

    /**
     * Every UI action is routed through this handler, so the work runs on the main thread after
     * the callback that triggered it has returned.
     */
    Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Any managed dialog is closed before finishing, so no dialog window outlives the
			// activity.
			case MSG_FINISH_ACTIVITY:
			    mLog.d(TAG, "MSG_FINISH_ACTIVITY");
                            dismissDialog();
                            finish();
                            break;
			// Moves the check mark back to the font that is currently set, undoing a tentative
			// selection.
			case MSG_CLOSE_DIALOG:
			    mLog.d(TAG, "MSG_CLOSE_DIALOG");
			    dismissDialog();			    
			    if (mFontAdapter != null)
			    {
			        mFontAdapter.selected(mMgr.getSetIndex());
			    }
			    break;
			// Posted from onCreate, so the list dialog is shown only after creation has completed.
			case MSG_SINGLE_CHOICE_REQUEST:
			    showDialog(DIALOG_SELECT_FONT_LIST);
			    break;
			// arg1 is the tapped row; it becomes the selection and is checked before callDoNext
			// decides what to do with it.
			case MSG_CALL_NEXT_POP:
			    mLog.d(TAG, "MSG_CALL_NEXT_POP is " + msg.arg1);
			    mMgr.setSelectedIndex(msg.arg1);
			    mFontAdapter.selected(mMgr.getSelectedIndex());
			    callDoNext(msg.arg1);
			    break;
			// The activity finishes after the shop request whether the request succeeded or not.
			case MSG_CALL_SHOP_LIST:
			    getShopUrl();
			    finish();
			    break;
			// arg1 is the request mode chosen in the notice dialog, and obj is the font path.
			case MSG_NOTICE_DOWNLOADING_APK:
			    applyFont(msg.arg1, (String)msg.obj);
			    break;
			// Any open dialog, such as the list dialog, is closed before the reboot prompt
			// appears.
			case MSG_SYSTEM_REBOOT_DIALOG:
                            dismissDialog();
                            showDialog(DIALOG_SYSTEM_REBOOT);
                            break;
			// arg1 is RESTART_NOW or RESTART_LATER, as sent by the reboot dialog's buttons.
			case MSG_SYSTEM_REBOOT:
			    callSystemReboot(msg.arg1);
			    break;
			case MSG_DELETE_FONT:
			    deleteFont();
			    break;
			// obj is the path from applyFontMethod; the one-argument applyFont uses
			// REQUEST_MODE_END_ALL.
			case MSG_FAST_REBOOT:
                            dismissDialog();
			    applyFont((String)msg.obj);
			    break;
			// Reached when the font service broadcasts ACTION_FONTDIALOG_FINISH after a fast
			// apply. It hides the progress, finishes, restores airplane mode, and for
			// display-settings launches reopens Settings and then Display settings.
			case MSG_FAST_REBOOT_FINISH:
			    mLog.d(TAG, "MSG_FAST_REBOOT_FINISH");
			    synchronized(this)
                {
    			    mProgressDialog.cancel();
                                    finish();
                                    mMgr.unsetAirplaneMode(mFastBootAfterAirplane);
                                    if (mCallFrom == CONSTANT.CALL_FROM_DISPLAYSETTINGS)
                                    {
                                        startSettings();
                                        startDisplaySettings();
                                    }
                }
			    break;
			// Cancel in the download-font dialog moves the check mark back to the font that is
			// set.
			case MSG_RECOVERY_FOCUS:
			    mLog.d(TAG, "MSG_RECOVERY_FOCUS");
			    mFontAdapter.selected(mMgr.getSetIndex());
			    break;
			// mShopUri is non-null here, because the button that posts this message exists only
			// when a shop URI was passed.
			case MSG_CALL_MARKET:
		            goDownloadWebPage(mShopUri);
			    break;
			}
		}
	};

    /**
     * Order matters here: parseBundle sets mCallFrom and mFontDataType, which every later step
     * reads, and mContext must be set before setSystemRebootMessage runs.
     */
    @Override
        public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		parseBundle(getIntent());
		setFontApplyMode();

		mContext = this;

		// launched with a font path to apply directly
		if (mCallFrom == CONSTANT.CALL_FROM_OUTSIDE_FONTS)
		{
		    // This branch has no list UI. The downloaded-font list is loaded only so that
		    // isNotExpired can look up the path's family, and applying starts immediately unless
		    // that font has expired.
		    mFontAdapter = null;
		    mMgr = new FontManager(this);
		    mMgr.initFamilyList(CONSTANT.TYPE_DOWNLOAD_FONT);
		    setRegisterReceiver();
		    setProgressDialog();
		    setPhoneListener();
		    
		    if (isNotExpired(mPath))
		    {
		        applyFontMethod(mPath);
		    }
		    else
		    {
		        finish();
		    }
		}
		else
		{
		    // mTypefaceMgr must exist before loadFontInfo runs, because loadFontInfo registers a
		    // typeface for each family.
		    mTypefaceMgr = new TypefaceManager();
		    mMgr = new FontManager(this);
		    
		    // If the system setting named by font_dialog_button holds "true", a display-settings
		    // launch lists all fonts instead of the type given in the extras.
		    if (mCallFrom == CONSTANT.CALL_FROM_DISPLAYSETTINGS)
		    {
		        String str = Settings.System.getString(getContentResolver(),
        		        getResources().getString(R.string.font_dialog_button));
        		if ("true".equals(str))
                        {
                            mFontDataType = CONSTANT.TYPE_ALL_FONT;
                        } 
		    }

		    setContentView(R.layout.fontlist);

		    // index is the row of the saved font: -1 when no family matches, 0 for an empty list
		    // (see loadFontInfo).
		    int index = loadFontInfo(mFontDataType);
                    mMgr.setSelectedIndex(index);
                    mFontAdapter = new FontAdapter(this);
                    mCurrentDialog = 0;
                    // In dialog UI the adapter feeds the AlertDialog built by showFontsList;
                    // otherwise it backs this ListView.
                    if (mUIType == CONSTANT.TYPE_UI_DIALOG)
                    {
                        mHandler.removeMessages(MSG_SINGLE_CHOICE_REQUEST);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_SINGLE_CHOICE_REQUEST));
                    }
                    else
                    {
                        setListAdapter(mFontAdapter);
                        ListView lv = getListView();
                        lv.setItemsCanFocus(false);
                        TextView tv = (TextView) findViewById(R.id.empty);
                        tv.setText(getResources().getString(R.string.empty_message));
                        lv.setEmptyView(tv);
                        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        // Scrolls the saved font's row into view, 300 pixels from the top.
                        lv.setSelectionFromTop(mMgr.getSelectedIndex(), 300);
                        lv.setBackgroundColor(getResources().getColor(R.color.white));
                        lv.setCacheColorHint(getResources().getColor(R.color.white));
                    }

                    // The receiver, phone listener and progress dialog are set up in both
                    // branches, so onDestroy can release them without checking the branch.
                    setRegisterReceiver();
                    setPhoneListener();
                    setProgressDialog();
                    setButton();
		}
		// Runs for both branches; the reboot dialog reads the message and button ids chosen here.
		setSystemRebootMessage();
    }

    @Override
        protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row position is sent as arg1 of MSG_CALL_NEXT_POP, the same path that taps in the
        // dialog list take.
        mHandler.removeMessages(MSG_CALL_NEXT_POP);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_NEXT_POP, position, 0));
    }

    @Override
	public void onDestroy()
    {
            // Releases what onCreate registered in both branches; the progress dialog is cancelled
            // if it is still showing, so its window is not left attached.
            mLog.d(TAG, "onDestroy");
            mMgr.closeDatabase();
            mFirstResume = true;
            mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            unregisterReceiver(mSelfFinishReceiver);
            if(mProgressDialog != null)
            {
                if(mProgressDialog.isShowing()){
                    mProgressDialog.cancel();
                }
            }
            super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Records the id so that dismissDialog() can close the dialog later. showFontsList and
        // showSystemRebootDialog return dialogs that Builder.show() has already displayed.
        Dialog dlg = null;
        mCurrentDialog = id;
        switch(id) 
        {
                case DIALOG_SELECT_FONT_LIST:
                    dlg = showFontsList();
                    break;
                case DIALOG_SYSTEM_REBOOT:
                    dlg = showSystemRebootDialog();
                    break;
                case DIALOG_NOTICE_DOWNLOADING_APK:
                    // Positive sends REQUEST_MODE_AFTER_ALL_END and negative sends
                    // REQUEST_MODE_END_ALL, both with the selected font's path; only END_ALL can
                    // show the progress dialog in applyFont.
                    dlg = new AlertDialog.Builder(Fonts.this)
                    .setMessage(R.string.alert_notice_message)
                    .setPositiveButton(R.string.alert_notice_right,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    mHandler.removeMessages(MSG_NOTICE_DOWNLOADING_APK);
                            	    mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_DOWNLOADING_APK,
                                            CONSTANT.REQUEST_MODE_AFTER_ALL_END, 0, getFontPath()));
                                }
                    })
                    .setNegativeButton(R.string.alert_notice_left,
                            new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int whichButton) 
                                {
                                    mHandler.removeMessages(MSG_NOTICE_DOWNLOADING_APK);
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_NOTICE_DOWNLOADING_APK,
                                            CONSTANT.REQUEST_MODE_END_ALL, 0, getFontPath()));
                                }
                    }) 
                    .setOnKeyListener(new DialogInterface.OnKeyListener()
                    {
                            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event)
                            {
                                // SEARCH is swallowed; BACK closes the dialog and moves the check
                                // mark back to the font that is set.
                                int keycode = event.getKeyCode();
                                boolean ret = false;
                                if (keycode == KeyEvent.KEYCODE_SEARCH)
                                {
                                    ret = true;
                                }
                                else if (keycode == KeyEvent.KEYCODE_BACK)
                                {
                                    mHandler.removeMessages(MSG_CLOSE_DIALOG);
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOSE_DIALOG));
                                    ret = true;
                                }

                                return ret;
                            }
                    }).create();
                    break;
                default:
                    break;
        }
        return dlg;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Reapplies the button widths when the new orientation is landscape or portrait, before
        // passing the change to the superclass.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            resizeButtonWidth();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void setRegisterReceiver()
    {
        // Listens for the font service's finish signal and for newly added downloaded fonts;
        // onDestroy unregisters the receiver.
        IntentFilter filter = new IntentFilter(CONSTANT.ACTION_FONTDIALOG_FINISH);
        filter.addAction(CONSTANT.ACTION_DOWNLOAD_FONT_ADDED);
        registerReceiver(mSelfFinishReceiver, filter);
    }

    private void dismissDialog()
    {
        // Only dialogs created through onCreateDialog are tracked; dialogs built directly, such as
        // the download-font dialog, are not closed here.
        if (mCurrentDialog != 0)
        {
            dismissDialog(mCurrentDialog);
            mCurrentDialog = 0;
        }
    }

    private void setPhoneListener()
    {
        // The flag starts false and changes only in the listener; onDestroy stops listening with
        // LISTEN_NONE.
        mIncomingCallState = false;
        mPhoneListener = new FontPhoneStateListener();
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void setFontApplyMode()
    {
            // Derives the apply mode from the installed font service package: each CONSTANT mask
            // bit set in its versionCode turns on the matching flag. If that package is not
            // installed, the fast-boot method is used with every flag off.
            try
            {
                PackageInfo pInfo = getPackageManager().getPackageInfo("com.elsavan.app.service", PackageManager.GET_META_DATA);
                mBootingMethod = FontManager.getBootMethod(this);
                // feature flags are encoded in the font service's version code
                mFastBootAfterAirplane = ((pInfo.versionCode & CONSTANT.VERSIONCODE_MASK_FASTBOOT_AIRPLANEMODE) != 0);
                mKillProcessFlag = ((pInfo.versionCode & CONSTANT.VERSIONCODE_MASK_KILL_PROCESS) != 0);
                if (mKillProcessFlag)
                {
                    mLog.d(TAG, "mKillProcessFlag is true");
                }
                else
                {
                    mLog.d(TAG, "mKillProcessFlag is false");
                }
                // The same setting onCreate reads for display-settings launches; only the exact
                // string "true" counts, and null or any other value means no download button in
                // the dialog.
                String str = Settings.System.getString(getContentResolver(),
                                                  getResources().getString(R.string.font_dialog_button));
                if ("true".equals(str))
                {
                    mHasDialogDownloadButton = true;
                } 
                else
                {
                    mHasDialogDownloadButton = false;
                }
                mLog.d(TAG, "font service versionCode=" + pInfo.versionCode +
                        " versionName=" + pInfo.versionName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                mBootingMethod = CONSTANT.BOOT_METHOD_FASTBOOT;
                mFastBootAfterAirplane = false;
                mHasDialogDownloadButton = false;
                mKillProcessFlag = false;
            }
    }

    private void parseBundle(Intent aIntent)
    {
        mLog.d(TAG, "parseBundle");
        
        // Any exception, including the null Bundle returned by getExtras when the intent has no
        // extras, falls back to system fonts with no shop data; the finally block then sets the
        // download-button flag from mShopUri on every path.
        try
        {
            Bundle bundle = aIntent.getExtras();
            mCallFrom = bundle.getInt(CONSTANT.KEY_CALL_FROM);
            
            if (mCallFrom == CONSTANT.CALL_FROM_OUTSIDE_FONTS)
            {
                mPath = bundle.getString(CONSTANT.KEY_REQUEST_PATH);
            }
            else
            {
                mPath = null;
                mFontDataType = bundle.getInt(CONSTANT.KEY_FONTDATA_TYPE);
                mUIType = bundle.getInt(CONSTANT.KEY_UI_TYPE);
                
                mLog.d(TAG, "mFontDataType is "+ mFontDataType);
                // Dialog UI never shows shop data, so the shop fields are cleared whatever the
                // extras contain.
                if(mUIType == CONSTANT.TYPE_UI_DIALOG) {
                	mShopAction = null;
                    mShopUri = null;
                    mShopLabel = null;
                    mShopLabel_ko = null;
                } else {
	            mShopAction = bundle.getString(CONSTANT.KEY_SHOP_ACTION);
	            mShopUri = bundle.getString(CONSTANT.KEY_SHOP_URI);
	            mShopLabel = bundle.getString(CONSTANT.KEY_SHOP_LABEL);
	            mShopLabel_ko = bundle.getString(CONSTANT.KEY_SHOP_LABEL_KO);
                }
            }
        }
        catch (Exception e)
        {
            mPath = null;
            mShopAction = null;
            mShopUri = null;
            mShopLabel = null;
            mShopLabel_ko = null;
            mFontDataType = CONSTANT.TYPE_SYSTEM_FONT;
        }
        finally
        {
            if (mShopUri == null)
            {
                mHasFontTabDownloadButton = false;
            }
            else
            {
                mHasFontTabDownloadButton = true;
            }
        }
    }

    private void setProgressDialog()
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.progress_msg));
        // A BACK key-down is consumed so the user cannot dismiss the progress while a font is
        // being applied; all other keys pass through.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                    	return true;
                    }
                    else
                    {
                        return false;
                    }
                }
        });
    }

    private Button getButton(String aStrID, int aWidth)
    {
        // The width is in pixels, and the height comes from the button_height dimension.
        Button b = new Button(this);
        b.setWidth(aWidth);
        b.setHeight(getResources().getDimensionPixelSize(R.dimen.button_height));
        b.setText(aStrID);

        return b;
    }

    private void resizeButtonWidth()
    {
        // Two buttons each take button_with2, and a lone cancel button takes button_with1.
        // Display-settings launches are skipped because no buttons are made for them.
        if (mCallFrom != CONSTANT.CALL_FROM_DISPLAYSETTINGS)
        {
            int width;
            if (mHasFontTabDownloadButton)
            {
                width = getResources().getDimensionPixelSize(R.dimen.button_with2);
            }
            else
            {
                width = getResources().getDimensionPixelSize(R.dimen.button_with1);
            }

            if(mDownloadButton != null)
            {
                mDownloadButton.setWidth(width);
                mDownloadButton.refreshDrawableState();
            }
            if (mCancelButton != null)
            {
                mCancelButton.setWidth(width);
                mCancelButton.refreshDrawableState();
            }
        }
    }	

    private void setSystemRebootMessage()
    {
        // The default reboot message pairs with restart-now and restart-later labels, and any
        // other message uses OK and cancel. callSystemReboot repeats this id check to decide
        // whether "later" stores a pending font.
        mSystemRebootMessage = FontManager.getSystemRebootMessage(mContext);
        if (FontManager.getSystemRebootMessageID(mContext) == R.string.system_reboot_message_default)
        {
            mLeftButtonId = R.string.alert_dialog_restartnow;
            mRightButtonId = R.string.alert_dialog_restartlater;
        }
        else
        {
            mLeftButtonId = R.string.alert_dialog_ok;
            mRightButtonId = R.string.alert_btn_cancel;
        }
    }

    private void setButton()
    {
        // Display-settings launches hide the button row. Otherwise a cancel button is always
        // added, preceded by a download button only when a shop URI was passed.
        mDownloadButton = null;
        mCancelButton = null;
        if (mCallFrom == CONSTANT.CALL_FROM_DISPLAYSETTINGS)
        {
            LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.button_layout);
            buttonLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

            mCancelButton = getButton(getResources().
                    getString(R.string.alert_btn_cancel), getResources().
                    getDimensionPixelSize(R.dimen.button_with2));
            mCancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                }
            });
            if (mHasFontTabDownloadButton)
            {
                mDownloadButton = getButton(getResources().
                        getString(R.string.alert_dialog_download), getResources().
                        getDimensionPixelSize(R.dimen.button_with2));
                mDownloadButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        mHandler.removeMessages(MSG_CALL_MARKET);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_MARKET));
                    }
                });
                // The label from the extras replaces the default download text; the _ko variant is
                // used when the locale string equals CONSTANT.KOREA_LOCALE.
                if(mUIType != CONSTANT.TYPE_UI_DIALOG && mCallFrom != CONSTANT.CALL_FROM_DISPLAYSETTINGS)
                {
                    if(mShopLabel != null)
                    {
                        Configuration conf = mContext.getResources().getConfiguration();
                        String cLocale = conf.locale.toString();
                        if (CONSTANT.KOREA_LOCALE.equals(cLocale))
                        {
                            mDownloadButton.setText(mShopLabel_ko);
                        } 
                        else
                        {
                            mDownloadButton.setText(mShopLabel);
                        }
                    }
                }
                // The download button is added first, so it sits to the left of cancel.
                buttonLayout.addView(mDownloadButton);
                buttonLayout.addView(mCancelButton);
            }
            else
            {
                mCancelButton.setWidth(getResources().
                        getDimensionPixelSize(R.dimen.button_with1));
                buttonLayout.addView(mCancelButton);
            }
        }
    }

    private void callDoNext(int position)
    {
        // The tapped row has three outcomes: a downloaded family opens the apply/delete dialog,
        // tapping the font already set just finishes, and anything else starts applying the
        // selected font's path.
        if (mMgr.getFamilyList().get(position).getGrade() == CONSTANT.GRADE_DOWNLOAD)
        {
            showDownloadFontOpDialog(makeDownloadFontMessage());
        }
        else if (mMgr.getSetIndex() == mMgr.getSelectedIndex())
        {
            mHandler.removeMessages(MSG_FINISH_ACTIVITY);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
        }
        else
        {
            applyFontMethod(getFontPath());
        }
    }

    private void applyFontMethod(String applyPath)
    {
        // applying a font needs a system reboot
        if (mBootingMethod == CONSTANT.BOOT_METHOD_REBOOT)
        {
            mHandler.removeMessages(MSG_SYSTEM_REBOOT_DIALOG);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SYSTEM_REBOOT_DIALOG));
        }
        else
        {
            mHandler.removeMessages(MSG_FAST_REBOOT);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_FAST_REBOOT, 0, 0,
                    applyPath));
        }
    }

    private boolean isLimitedDate()
    {
        // Both this check and isExpired read the first FontST entry of the selected family.
        return mMgr.getFamilyList().get(mMgr.getSelectedIndex()).getFontST()[0].isLimitedDay();
    }

    private boolean isExpired()
    {
        return mMgr.getFamilyList().get(mMgr.getSelectedIndex()).getFontST()[0].isExpired();
    }

    private String makeDownloadFontMessage()
    {
        // Builds the download-font dialog text: a missing-file line, then the remaining-days or
        // expired line when the font is time-limited or expired, joined by a newline. Returns null
        // when neither applies.
        String ret = null;

        if(!mMgr.getFamilyList().get(mMgr.getSelectedIndex()).exists())
        {
            ret = getResources().getString(R.string.has_not_fontfile);
        }

        if(isLimitedDate() || isExpired())
        {
            if(ret == null)
            {
                ret = getFontInfoStr();
            }
            else
            {
                ret += ("\n" + getFontInfoStr());
            }
        }

        return ret;
    }

    private String getFontInfoStr()
    {
            String nStr = null, expStr = mMgr.getFamilyList().
                                            get(mMgr.getSelectedIndex()).getFontST()[0].getExpTime();
            mLog.d(TAG, "getFontInfoStr : " + expStr);
            Date today = new Date();
            Calendar now = Calendar.getInstance();
            now.setTime(today);

            // getExpTime is read as yyyyMMdd: the year from the first four characters, the month
            // from the next two minus one because Calendar months start at 0, and the day from the
            // last two.
            Calendar exp = Calendar.getInstance();
            exp.set(Integer.parseInt(expStr.substring(0, 4)),
                            Integer.parseInt(expStr.substring(4, 6))-1,
                            Integer.parseInt(expStr.substring(6, 8)));

            // Counts days by stepping now forward one day at a time until it passes exp. exp keeps
            // the time of day of its own getInstance call, made just after now's, so an expiry of
            // today gives 1, tomorrow gives 2, and a past date gives 0 and the expired notice.
            int remainingDays = 0;
            while(!now.after(exp))
            {
                remainingDays++;
                now.add(Calendar.DATE, 1);
            }

            if(remainingDays == 0)
            {
                nStr = getResources().getString(R.string.expired_notice);
            }
            else
            {
                // The "dd" placeholder in the resource text is replaced by the day count.
                nStr = getResources().getString(R.string.remainde_notice).
                                replace("dd", remainingDays+"");
            }
            
            return nStr;
    }

    private AlertDialog showSystemRebootDialog()
    {
        // Positive and negative post MSG_SYSTEM_REBOOT with RESTART_NOW or RESTART_LATER; BACK
        // finishes the activity without applying anything, and SEARCH is swallowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.drawable.ic_dialog_alert)
        .setTitle(R.string.alert_dialog_title)
        .setMessage(mSystemRebootMessage).setPositiveButton(mLeftButtonId, 
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                    mHandler.removeMessages(MSG_SYSTEM_REBOOT);
                                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SYSTEM_REBOOT, CONSTANT.RESTART_NOW, 0));

                            }
                            
                })
        .setNegativeButton(mRightButtonId,
                new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                            mHandler.removeMessages(MSG_SYSTEM_REBOOT);
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_SYSTEM_REBOOT, CONSTANT.RESTART_LATER, 0));
                    }
        }).setOnKeyListener(new DialogInterface.OnKeyListener()
        {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event)
                {
                    int keycode = event.getKeyCode();
                    boolean ret = false;
                    if (keycode == KeyEvent.KEYCODE_BACK)
                    {
                        mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                        ret = true;
                    }
                    else if (keycode == KeyEvent.KEYCODE_SEARCH)
                    {
                        ret = true;
                    }

                    return ret;
                }
        });

        return builder.show();
    }

    private AlertDialog showFontsList()
    {
            View titleLayout;
            LayoutInflater inflater = (LayoutInflater) this
                            .getSystemService(LAYOUT_INFLATER_SERVICE);

            titleLayout = inflater.inflate(R.layout.dialogtitle,
                            (ViewGroup) findViewById(R.id.new_title));

            ImageView icon = (ImageView) titleLayout.findViewById(R.id.dialog_icon);
            TextView title = (TextView) titleLayout.findViewById(R.id.dialog_title);

            titleLayout.setPadding(12, 16, 0, 16);
            icon.setBackgroundResource(R.drawable.ic_dialog_menu_generic);

            title.setText(getResources().getString(R.string.alert_title_display_font));
            title.setPadding(13, 0, 0, 0);

            // Row taps post MSG_CALL_NEXT_POP just as list taps do; the cancel button, cancelling
            // the dialog and BACK all finish the activity.
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setCustomTitle(titleLayout).setSingleChoiceItems(mFontAdapter, 0,
                                    new DialogInterface.OnClickListener()
                                    {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                mHandler.removeMessages(MSG_CALL_NEXT_POP);
                                                mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_NEXT_POP, 
                                                        whichButton, 0));
                                            }
                                    }).setNegativeButton(R.string.alert_btn_cancel,
                                    new DialogInterface.OnClickListener() 
                                    {
                                            public void onClick(DialogInterface dialog, int whichButton)
                                            {
                                                mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                                                mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                                            }
                                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                            @Override
                                            public void onCancel(DialogInterface dialog)
                                            {
                                                mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                                                mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                                            }
                                    }).setOnKeyListener(new DialogInterface.OnKeyListener()
                                    {
                                            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event)
                                            {
                                                int keycode = event.getKeyCode();
                                                boolean ret = false;
                                                if (keycode == KeyEvent.KEYCODE_BACK)
                                                {
                                                        mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                                                        mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                                                }
                                                else if (keycode == KeyEvent.KEYCODE_SEARCH)
                                                {
                                                    ret = true;
                                                }

                                                return ret;
                                            }
                                    });


            // The download button exists only when mHasDialogDownloadButton is set; it runs the
            // shop request and then finishes.
            if (mHasDialogDownloadButton)
            {
                b.setPositiveButton(R.string.alert_dialog_download, new DialogInterface.OnClickListener()
                {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                                mHandler.removeMessages(MSG_CALL_SHOP_LIST);
                                mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_SHOP_LIST));
                        }
                });
            }

            return b.show();
    }

    private void showDownloadFontOpDialog(String message)
    {
            // Positive applies the selected font, neutral deletes it, negative only moves the
            // check mark back, and BACK finishes the activity. The dialog is not created through
            // showDialog, so mCurrentDialog does not track it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setIcon(R.drawable.ic_dialog_alert)
            .setTitle(R.string.downloal_font_title)
            .setMessage(message)
            .setPositiveButton(R.string.downloal_font_applyfont, new DialogInterface.OnClickListener()
            {                         
                 public void onClick(DialogInterface dialog, int which)
                 {
                    applyFontMethod(getFontPath());
                 }
            })
            .setNeutralButton(R.string.downloal_font_delete, new DialogInterface.OnClickListener()
            {
                 public void onClick(DialogInterface dialog, int which)
                 {
                    mHandler.removeMessages(MSG_DELETE_FONT);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_DELETE_FONT));
                 }
            })
            .setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener()
            {
                 public void onClick(DialogInterface dialog, int which) 
                 {
                    mHandler.removeMessages(MSG_RECOVERY_FOCUS);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_RECOVERY_FOCUS));
                 }
            })
            .setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                    @Override
                    public boolean onKey(DialogInterface arg0, int arg1, KeyEvent event)
                    {
                        int keycode = event.getKeyCode();
                        boolean ret = false;
                        if (keycode == KeyEvent.KEYCODE_BACK)
                        {
                            mHandler.removeMessages(MSG_FINISH_ACTIVITY);
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                        }
                        else if (keycode == KeyEvent.KEYCODE_SEARCH)
                        {
                            ret = true;
                        }

                        return ret;
                    }
            });

            AlertDialog dg = builder.show();

            // The buttons exist only after show(), so they are disabled here: apply is off when
            // the font has expired, when its file is missing, or when it is already the set font.
            if (isExpired())
            {
                dg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
            else if(!mMgr.getFamilyList().get(mMgr.getSelectedIndex()).exists())
            {
                dg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }

            if (mMgr.getSetIndex() == mMgr.getSelectedIndex())
            {
                dg.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
    }

    private void applyFont(String path)
    {
        // Fast-path entry point used by MSG_FAST_REBOOT.
        applyFont(CONSTANT.REQUEST_MODE_END_ALL, path);
    }

    private void applyFont(int msgType, String path)
    {
                    // Does nothing while the phone is ringing. Airplane mode is set first and
                    // undone in MSG_FAST_REBOOT_FINISH. With the kill flag, the progress shows
                    // (END_ALL only), the service is told to apply by broadcast, and the activity
                    // waits for the finish broadcast. Without the flag, finishing is queued and
                    // setFont runs before the queued finish is handled.
                    if (!mIncomingCallState)
                    {
                        mLog.d(TAG, "applyFont : path " + path);
                        synchronized(this){
                            mMgr.setAirplaneMode(mFastBootAfterAirplane);
    			    if (msgType == CONSTANT.REQUEST_MODE_END_ALL)
    			    {
    				if (mKillProcessFlag)
    				{
        				if (!mProgressDialog.isIndeterminate())
        				{
                                            mProgressDialog.show();
        			        }
    				}
    			    }
    			    if (!mKillProcessFlag)
                            {
        			mHandler.removeMessages(MSG_FINISH_ACTIVITY);
        		        mHandler.sendMessage(mHandler.obtainMessage(MSG_FINISH_ACTIVITY));
                            }
    			    FontManager.setFont(this, path, false);
    			    if (mKillProcessFlag)
    			    {
    				Intent intent = new Intent(CONSTANT.ACTION_APPLY_FONT);
    				sendBroadcast(intent);
                            }
                        }
                    }
    }

    private String getFontPath()
    {
            // FontManager builds the file path from the selected family's name, its grade and its
            // first FontST's format.
            return mMgr.getFontPath(mMgr.getFamilyList().get(mMgr.getSelectedIndex()).getFamily(),
                    mMgr.getFamilyList().get(mMgr.getSelectedIndex()).getGrade(),
                    mMgr.getFamilyList().get(mMgr.getSelectedIndex()).getFontST()[0].getFormat());

    }
    
    private void deleteFont()
    {
        // Deleting the font in use first switches to the default font and moves the selection to
        // row 0. In both cases the check mark then follows FontManager's set index.
        int delete = mMgr.getSelectedIndex();

        mLog.d(TAG, delete + " // " + mMgr.getSetIndex());

        if (mMgr.getSetIndex() == delete)
        {
            FontManager.setFont(this, FontManager.getDefaultFontPath(this), false);
            mFontAdapter.removeFont(delete);
            mMgr.setSelectedIndex(0);
        }
        else
        {
            mFontAdapter.removeFont(delete);
        }
        mFontAdapter.selected(mMgr.getSetIndex());
    }
    
    private boolean checkFontName(String savedName, String fontIdName)
    {
        // Equality that tolerates nulls: false when either name is null.
        boolean ret = false;
        
        if (savedName != null && fontIdName != null)
        {
            if (savedName.equals(fontIdName))
            {
                ret = true;
            }
        }
        return ret;
    }

    private int loadFontInfo(int fontDataType)
    {
            // Rebuilds the family list, marks the saved font's entry, checks each file on disk and
            // registers each typeface. Returns the last checked index: with no saved name every
            // entry is checked, so 3 families return 2; a name matching nothing returns -1; an
            // empty list returns 0 without touching the typeface cache.
            int applyindex = -1;
            
            mMgr.initFamilyList(fontDataType);
            int count = mMgr.getFamilyList().size();

            if (count == 0)
            {
            	return 0;
            }
            
            String saveName = mMgr.getSavedFontName();
            mLog.d(TAG, "saveName : " + saveName);

            String laterSavename = mMgr.getLaterFontName();
            mLog.d(TAG, "laterSavename : " + laterSavename);

            // A pending later font name overrides the saved one when it is present and is not the
            // string "null".
            if(laterSavename != null && !laterSavename.equals("null")) {
            	saveName = laterSavename;
            }

            for (int i = 0; i < count; i++)
            {
                    FamilyST st = mMgr.getFamilyList().get(i);

                    String fId = st.getFamily();
                    
                    boolean checked = true;
                    
                    if (saveName != null)
                    {
                        checked = checkFontName(saveName, fId);
                    }
                    st.setCheck(checked);
                    
                    if (st.getCheck())
                    {
                            applyindex = i;
                    }

                    int grade = st.getGrade();
                    // The file name is the family plus the first FontST's format as its extension;
                    // for example, family "Foo" with format "ttf" gives "Foo.ttf".
                    String fileName = st.getFamily() + "." + st.getFontST()[0].getFormat();
                    String fontPath;

                    // a system font, otherwise a downloaded one
                    if(grade == CONSTANT.GRADE_DEFAULT)
                    {
                        fontPath = CONSTANT.FONT_SYSTEM_PATH + fileName;
                    }
                    else
                    {
                        fontPath = CONSTANT.DEFAULTS_FONT_PATH + fileName;
                    }
                    File f = new File(fontPath);

                    // The exists flag set here makes the row gray in getView and disables apply in
                    // the download-font dialog.
                    if (f.exists())
                    {
                        st.setExists(true);
                    }
                    else
                    {
                        st.setExists(false);
                    }

                    String familyName = st.getFamily();
                    mTypefaceMgr.addTypefaceST(i, grade, familyName, st.getFontST()[0].getFormat());
            }
            
            return applyindex;
    }

    private void notifyFontInsert()
    {
        // Called for ACTION_DOWNLOAD_FONT_ADDED: reloads the whole list, which recomputes the
        // check marks from the saved name, and then redraws.
        loadFontInfo(mFontDataType);
        mFontAdapter.insertFont();
    }
   
    private void callShopList()
    {
        mLog.d(TAG, "callShopList");
        
        if (ShopList.mShopDataList.size() > 0)
        {
            Intent intent = new Intent(this, ShopList.class);
            startActivity(intent);
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.shoplist_not_exist, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    private void goDownloadWebPage(String shopUri)
    {
        mLog.d(TAG, "goDownloadServer");
        // Opens the shop URI with ACTION_VIEW in whichever app handles it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri u = Uri.parse(shopUri);
        i.setData(u);
        startActivity(i);
    }
	
	private void getShopUrl()
	{
		// Sends a request through FontNetMgr using the application's shared HttpClient. On success
		// it opens ShopList if ShopList.mShopDataList has entries and shows a toast otherwise; on
		// failure nothing is shown.
		mLog.d(TAG,"getShopUrl");
            HttpClient httpClient = ((FontApplication) getApplication()).getHttpClient();
            FontNetMgr fnMgr = new FontNetMgr();
            boolean result = fnMgr.request("http://store.example", httpClient, 0, null, null);
            if (result)
            {
                if (ShopList.mShopDataList.size() > 0)
                {
                    Intent intent = new Intent(this, ShopList.class);
                    startActivity(intent);
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.shoplist_not_exist, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
	}

    private void callSystemReboot(int which)
    {
	// Skipped entirely while the phone is ringing. "Later" stores the font for the next boot, but
	// only when the default reboot message is in use: mPath for outside launches, otherwise
	// FontManager's current font path. "Now" sets the font and then broadcasts
	// ACTION_SYSTEM_REBOOT.
	if (!mIncomingCallState)
	{
             if (which == CONSTANT.RESTART_LATER)
             {
                if (FontManager.getSystemRebootMessageID(mContext)
                                      == R.string.system_reboot_message_default)
                {
			if(mCallFrom == CONSTANT.CALL_FROM_OUTSIDE_FONTS){
		    		FontManager.setFontLater(this, mPath);
	    		}
	    		else{
		            FontManager.setFontLater(this, mMgr.getCurrentFontPath());
		    	}
                }
            }
            else
            {
                synchronized(this){
                    if(mCallFrom == CONSTANT.CALL_FROM_OUTSIDE_FONTS){
                        FontManager.setFont(this, mPath, false);
            	    } else{
            	        mMgr.setFont();
            	    }
                    Intent intent = new Intent(CONSTANT.ACTION_SYSTEM_REBOOT);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * The finish action is turned into MSG_FAST_REBOOT_FINISH; added fonts refresh the list only
     * when a FontAdapter exists, which is never the case for outside launches.
     */
    private BroadcastReceiver mSelfFinishReceiver = new BroadcastReceiver()
    {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                mLog.d(TAG, "BroadcastReceiver");
                String action = intent.getAction();
        
                if (CONSTANT.ACTION_FONTDIALOG_FINISH.equals(action))
                {
                    mHandler.removeMessages(MSG_FAST_REBOOT_FINISH);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_FAST_REBOOT_FINISH));
                }
                else if (CONSTANT.ACTION_DOWNLOAD_FONT_ADDED.equals(action) && mFontAdapter != null)
                {
                    notifyFontInsert();
                }
            }
    };


    private void startSettings()
    {
        // startSettings and startDisplaySettings are called in that order after a fast apply from
        // display settings.
        startActivity("com.android.settings", "com.android.settings.Settings");
    }

    private void startDisplaySettings()
    {
        startActivity("com.android.settings", "com.android.settings.DisplaySettings");
    }

    private void startActivity(String packageName, String className)
    {
        // Launches the component through a PendingIntent sent at once; any failure is only logged.
        Intent intent = new Intent();

        ComponentName compName = new ComponentName(packageName, className);
        intent.setComponent(compName);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent p = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            p.send();
        } catch (Exception e) {
            Log.e("fontmanager", e.toString());
        }
        
    }

        /**
         * Only RINGING sets the flag; IDLE and OFFHOOK clear it, so an answered call no longer
         * blocks applying.
         */
        public class FontPhoneStateListener extends PhoneStateListener {

                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                        if (state == TelephonyManager.CALL_STATE_IDLE) {
                                mIncomingCallState = false;

                        } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                                mIncomingCallState = true;
                        } 
                        else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                mIncomingCallState = false;
                        }
                }
        }

        /**
         * Adapter over FontManager's family list. Rows are indexes into that list, so the list
         * must change only through selected, removeFont and insertFont, each followed by a notify.
         */
        private class FontAdapter extends BaseAdapter {
                private LayoutInflater mInflater;


                public FontAdapter(Context context) {
                        mInflater = LayoutInflater.from(context);
                }

                public int getCount() {
                        return mMgr.getFamilyList().size();
                }

                public Object getItem(int position) {
                        return position;
                }

                public long getItemId(int position) {
                        return position;
                }

                public View getView(int position, View convertView,
                                ViewGroup parent) {
                    if (mMgr == null)
                    {
                        Log.i(TAG, "getView() : mMgr is null");
                    }
                    else
                    {
                        if (mMgr.getFamilyList() == null)
                        {
                            Log.i(TAG, "getView() : mMgr.getFamilyList() is null");
                        }
                    }

                        // Recycled rows keep their ViewHolder in the view tag. The text comes from
                        // the family label and the check from its check flag; the typeface is
                        // cached per family, created on first use, and falls back to
                        // Typeface.DEFAULT.
                        ViewHolder holder;

                        if (convertView == null) {
                                convertView = mInflater.inflate(R.layout.fontrow, null);

                                holder = new ViewHolder();
                                holder.checkbox = (CheckedTextView) convertView
                                                .findViewById(R.id.checkbox);

                                convertView.setTag(holder);
                        } else {
                                holder = (ViewHolder) convertView.getTag();
                        }

                        holder.checkbox
                                        .setText(mMgr.getFamilyList().get(position).getLabel());
                        holder.checkbox
                                        .setChecked(mMgr.getFamilyList().get(position).getCheck());
                        holder.checkbox.setTextColor(getResources().getColor(R.color.black));

                        Typeface tf = mTypefaceMgr
                                        .getTypeface(mMgr.getFamilyList().get(position).getFamily());

                        if (tf == null) {
                                tf = mTypefaceMgr.addTypefaceST(position, 
                                                mMgr.getFamilyList().get(position).getGrade(),
                                                mMgr.getFamilyList().get(position).getFamily(),
                                                mMgr.getFamilyList().get(position).getFontST()[0]
                                                                .getFormat());
                        }

                        if (tf != null) {
                                holder.checkbox.setTypeface(tf);
                        } else {
                                holder.checkbox.setTypeface(Typeface.DEFAULT);
                        }

                        // a downloaded font, colored by availability
                        if (mMgr.getFamilyList().get(position).getGrade() == CONSTANT.GRADE_DOWNLOAD)
                        {
                                // Blue when the font has not expired and its file exists, gray
                                // otherwise; non-downloaded fonts keep the black set above.
                                if (!mMgr.getFamilyList().get(position).getFontST()[0].isExpired()
                                        && mMgr.getFamilyList().get(position).exists())
                                {
                                    holder.checkbox.setTextColor(getResources().getColor(R.color.blue));
                                }
                                else
                                {
                                    holder.checkbox.setTextColor(getResources().getColor(R.color.gray));
                                }
                        }
                        else
                        {
                            if (mUIType == CONSTANT.TYPE_UI_DIALOG)
                            {
                                holder.checkbox.setTextColor(getResources().getColor(R.color.black));
                            }
                        }

                        return convertView;
                }

                class ViewHolder {
                        CheckedTextView checkbox;
                }

                public void selected(int position) {
                        // Sets exactly one check flag; a position outside the list, such as -1,
                        // clears them all.
                        for (int i = 0; i < mMgr.getFamilyList().size(); i++)
                        {
                            if (i == position)
                            {
                                mMgr.getFamilyList().get(i).setCheck(true);
                            }
                            else
                            {
                                mMgr.getFamilyList().get(i).setCheck(false);
                            }
                        }

                        notifyDataSetChanged();
                }

                public void removeFont(int delete)
                {
                        // The file and the database entry are removed by index before the list
                        // entry, while that index still refers to the same family.
                        mMgr.deleteFile(delete);
                        mMgr.deleteDBInfo(delete);
                        mMgr.getFamilyList().remove(delete);
                        notifyDataSetChanged();
                }

                public void insertFont()
                {
                        // Does not reload by itself; notifyFontInsert reloads the list before
                        // calling it.
                        notifyDataSetChanged();
                }
        }

    // returns false when a font with the path's family name has expired
    private boolean isNotExpired(String path)
    {
        boolean ret = true;
        String fontPath = path;

        // The DROIDSANS path is replaced by its file-name constant before the family name is
        // extracted.
        if(path.equals(CONSTANT.DROIDSANS_FONT_PATH))
            fontPath = CONSTANT.DROIDSANS_FONT_FILENAME;

        // Takes the text between the last slash and the last dot; for example, "/x/Foo.ttf" gives
        // "Foo".
        String fontName = fontPath.substring(fontPath.lastIndexOf("/") + 1, fontPath.lastIndexOf("."));

        mLog.d(TAG, "isNotExpired " + fontName);

        for(int i=0; i< mMgr.getFamilyList().size(); i++)
        {
            // Any matching family that has expired makes the result false; no match leaves it
            // true.
            if(fontName.equals(mMgr.getFamilyList().get(i).getFamily())
                    && mMgr.getFamilyList().get(i).getFontST()[0].isExpired())
            {
                ret = false;
            }
        }

        return ret;
    }
}
