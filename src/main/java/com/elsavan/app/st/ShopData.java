/*
 * Holds the description of a shop action as strings (action, URI, flags, MIME type, component,
 * extras, run type) and turns it into an Intent in callNext. Setters fill the fields one by one
 * after construction; any field left null, or set to the literal text "null", is skipped when the
 * Intent is built. The run type then chooses between starting an activity and sending a broadcast.
 */
package com.elsavan.app.st;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.elsavan.app.util.JSLog;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class ShopData {

	private static final String TAG = "ShopData";
	
	private String mLabel;
	private String mAction;
	private String mUri;
	private String mRunType;
	private String mFlag;
	private String mPackageName;
	private String mClassName;
	private String mExtra;
	private String mLabel_ko;
	private String mMimeType;
	
	private final String TYPE_ACTIVITY = "activity";
	private final String TYPE_BROADCAST = "broadcast";
	
	private final String EXTRA_DATA_TYPE_STRING = "string";
	private final String EXTRA_DATA_TYPE_BYTE = "byte";
	private final String EXTRA_DATA_TYPE_INTEGER = "integer";
	
	
	
	/**
	 * The delimiter contains regex metacharacters, which is why the split below wraps it in
	 * Pattern.quote.
	 */
	private final String DELIM = "(^)"; 
	
	private JSLog mLog = JSLog.getInstance();
	
	public ShopData()
	{
		init();
	}
	
	private void init()
	{
		mRunType = null;
		mLabel_ko = null;
		mLabel = null;
		mAction = null;
		mUri = null;
		mFlag = null;
		mPackageName = null;
		mClassName = null;
		mExtra = null;
		mMimeType = null;
	}
	
	public void setLabel( String label )
	{
		mLabel = label;
	}
	
	public void setLabelKo( String labelKo )
	{
		mLabel_ko = labelKo;
	}
	
	public void setAction( String action )
	{
		mAction = action;
	}
	
	public void setUri( String uri )
	{
		mUri =uri;
	}
	
	public void setType( String runType )
	{
		mRunType = runType;
	}
	
	public void setFlag( String flag )
	{
		mFlag = flag;
	}
	
	public void setPackageName( String packageName )
	{
		mPackageName = packageName;
	}
	
	public void setClassName( String className )
	{
		mClassName = className;
	}
	
	public void setExtra( String extra )
	{
		mExtra = extra;
	}
	
	public void setMimeType( String mimeType )
	{
		mMimeType = mimeType;
	}
	
	public String getLabel()
	{
		return mLabel;
	}
	
	public String getLabelKo()
	{
		return mLabel_ko;
	}
	
	public String getAction()
	{
		return mAction;
	}
	
	/**
	 * Returns the value stored by setUri.
	 */
	public String getUrl()
	{
		return mUri;
	}
	
	public String getRunType()
	{
		return mRunType;
	}
	
	public String getFlag()
	{
		return mFlag;
	}
	
	public String getPackageName()
	{
		return mPackageName;
	}
	
	public String getClassName()
	{
		return mClassName;
	}
	
	public String getMimeType()
	{
		return mMimeType;
	}
	
	/**
	 * Builds the Intent step by step: action, then the optional flags, data, MIME type, explicit
	 * component and extras, and finally sends it through the given Context according to mRunType.
	 */
	public void callNext( Context _c )
	{
		mLog.d(TAG, "action is  " + mAction);
		mLog.d(TAG, "label is  " + mLabel);
		mLog.d(TAG, "uri is  " + mUri);
		mLog.d(TAG, "runType is  " + mRunType);
		mLog.d(TAG, "flag is  " + mFlag);
		mLog.d(TAG, "mPackageName is  " + mPackageName);
		mLog.d(TAG, "mClassName is  " + mClassName);
		mLog.d(TAG, "mExtra is  " + mExtra);
		mLog.d(TAG, "mMimeType is  " + mMimeType);
		
		Intent i = new Intent( mAction );
		
		
		int flag;
		if( mFlag != null && !mFlag.equals("null") )
		{
			// Integer.parseInt throws NumberFormatException for a non-decimal flag string; this
			// happens before the try block, so the exception reaches the caller.
			flag = Integer.parseInt(mFlag);
			mLog.d(TAG, "flag is  " + flag);
			i.setFlags( flag );
		}
		
		
		if( mUri != null && !mUri.equals("null") )
		{
			Uri u =Uri.parse( mUri );
			i.setData(u);
		}
		
		if( mMimeType != null && !mMimeType.equals("null") )
		{
			// Intent.setType clears any data set earlier by setData, so when both a URI and a MIME
			// type are present the Intent carries only the type.
			i.setType(mMimeType);
		}

		// The explicit component is set only when both the package name and the class name are
		// present; with only one of them, the Intent stays implicit.
		if( mPackageName != null && mClassName != null 
				&& !mPackageName.equals("null") && !mClassName.equals("null") )
		{
			i.setClassName(mPackageName, mClassName );
		}

		// extras: entries separated by '|', each holding name, value and type
		if( mExtra != null && !mExtra.equals("null") )
		{
			StringTokenizer token =  new StringTokenizer( mExtra, "|");
			while( token.hasMoreTokens() )
			{
				// For example, "a(^)b(^)string|n(^)5(^)integer" produces a String extra a="b" and
				// an int extra n=5. Using limit -1 keeps empty trailing fields, so "a(^)(^)string"
				// still yields three parts with an empty value. An entry with fewer than three
				// parts throws outside the try block.
				String[] token1 = token.nextToken().split( Pattern.quote(DELIM), -1 );
				
				String name = token1[0];
				String value = token1[1];
				String type = token1[2];
				
				if( EXTRA_DATA_TYPE_STRING.equals(type) )
				{
					i.putExtra(name, value);
				}else if( EXTRA_DATA_TYPE_BYTE.equals(type) )
				{
					// getBytes uses the platform default charset.
					i.putExtra(name, value.getBytes() );
				}else if( EXTRA_DATA_TYPE_INTEGER.equals(type) )
				{
					// An unknown type string is ignored silently, and that entry adds no extra.
					i.putExtra(name, Integer.parseInt(value));
				}
			}
		}
		
		// Only the dispatch is guarded: failures such as no matching activity are logged and not
		// rethrown, and an unrecognized run type is logged without sending anything.
		try
		{
			if( TYPE_ACTIVITY.equals(mRunType) )
			{
				_c.startActivity( i );
			}
			else if( TYPE_BROADCAST.equals(mRunType) )
			{
				_c.sendBroadcast( i );
			}
			else
			{
				Log.e(TAG, "type is " + mRunType);
			}
			
		}catch( Exception e )
		{
			Log.e(TAG, e.toString() );
		}
	}
	
}
