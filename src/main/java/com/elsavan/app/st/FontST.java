/*
 * Holds one font record as strings: index, fid, family, style, format, and the install, purchase
 * and expiry times plus a shop id. The two checks parse the current-time string from JSUtil and
 * the expiry string as long values and compare them, so every time string must be purely numeric.
 */
package com.elsavan.app.st;

import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

public class FontST {

	private static final String TAG = "FontST"; 
	
	private String index;
	private String fid;
	private String family;
	private String style;
	private String format;
	private String itime;
	private String ptime;
	private String etime;
	private String shopId;
	
	private JSLog mLog = JSLog.getInstance();
	
	public FontST( String _index, String _fid, String _family,
			String _style, String _format, String _itime, String _ptime, String _etime, String _shopId )
	{
		index = _index;
		fid = _fid;
		family = _family;
		style = _style;
		format = _format;
		itime = _itime;
		ptime = _ptime;
		etime = _etime;
		shopId = _shopId;
	}
	
	public String getShopId()
	{
		return shopId;
	}
	
	public String getIndex()
	{
		return index;
	}
	
	public String getFid()
	{
		return fid;
	}
	
	public String getFamily()
	{
		return family;
	}
	
	public String getStyle()
	{
		return style;
	}
	
	public String getFormat()
	{
		return format;
	}
	
	public String getInstallTime()
	{
		return itime;
	}
	
	public void setInstallTime(String _itime)
	{
		itime = _itime;
	}
	
	public String getPurTime()
	{
		return ptime;
	}
	
	public void setPurTime(String _ptime)
	{
		ptime= _ptime;
	}
	
	public String getExpTime()
	{
		return etime;
	}
	
	public void setExpTime(String _etime)
	{
		etime= _etime;
	}
	
	public boolean isExpired()
	{
		// Long.parseLong throws NumberFormatException if either string is null or not numeric, and
		// this method does not catch it.
		long cDate = Long.parseLong(JSUtil.getInstance().getCurrentTimeStr());
		long eDate = Long.parseLong(etime);
		mLog.d(TAG, cDate + " / " + eDate);
		// The comparison is strict; for example, current 500 with expiry 400 gives true, and equal
		// values give false.
		return (cDate > eDate);
	}
	
	public boolean isLimitedDay()
	{
		long cDate = Long.parseLong(JSUtil.getInstance().getCurrentTimeStr());
		long eDate = Long.parseLong(etime);
		// True once the current value passes expiry minus LIMITED_DATE; for example, expiry
		// 30000000 and current 25000000 gives 20000000 < 25000000, so true. Every expired font
		// also returns true here.
		return ((eDate- CONSTANT.LIMITED_DATE) < (cDate));
	}
	
}
