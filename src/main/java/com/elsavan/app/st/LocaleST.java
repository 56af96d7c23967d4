/*
 * An immutable record that ties a font family and fid to a locale with a label and summary in that
 * locale; all values are set once in the constructor.
 */
package com.elsavan.app.st;

public class LocaleST {

	
	private String family;
	private String fid;
	private String locale;
	private String label;
	private String summary;
	
	/**
	 * The fid comes first in the parameter list and family second, which is the reverse of the
	 * field order, so callers must follow the parameter order.
	 */
	public LocaleST (String _fid, String _family, String _locale,
			String _label, String _summary )
	{
		fid = _fid;
		family = _family;
		locale = _locale;
		label = _label;
		summary = _summary;
	}
	
	
	public String getFamily()
	{
		return family;
	}
	
	public String getFid()
	{
		return fid;
	}
	
	public String getLocale()
	{
		return locale;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public String getSummary()
	{
		return summary;
	}
}
