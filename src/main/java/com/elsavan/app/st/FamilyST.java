/*
 * A mutable record for one font family: its id, grade, names and company, the array of FontST
 * entries belonging to it, and UI state (a check flag and an icon). The exists flag and the check
 * flag change through setters after construction. clone gives a copy that shares everything except
 * its own Vector.
 */
package com.elsavan.app.st;

import android.graphics.Bitmap;

import java.util.Vector;

public class FamilyST implements Cloneable {

	private String id;
	private int grade;
	private String family;
	private String label;
	private String summary;
	private String company;
	private FontST[] fontST;
	
	private boolean check;
	private Bitmap icon;
	
	/**
	 * Starts true for every instance; the constructor leaves it alone, so only setExists can
	 * change it.
	 */
	private boolean exists = true;
	
	private Vector vector = null;
	
	
	/**
	 * The FontST array is stored as passed, not copied, so the caller and this object share the
	 * array; check starts false and icon starts null.
	 */
	public FamilyST( String _id, int _grade, String _family,
			String _label, String _summary, String _company, FontST[] _fontST )
	{
		id = _id;
		grade = _grade;
		family = _family;
		label = _label;
		summary = _summary;
		company = _company;
		fontST = _fontST;
		check = false;
		icon = null;
		vector = new Vector();
	}
	
	public boolean exists()
	{
		return exists;
	}
	
	public void setExists( boolean f )
	{
		exists = f;
	}
	
	public int getGrade()
	{
		return grade;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getFamily()
	{
		return family;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public String getSummary()
	{
		return summary;
	}
	
	public String getCompany()
	{
		return company;
	}

	
	public void setFontST(FontST[] _fST)
	{
		fontST = _fST;
	}
	
	public FontST[] getFontST()
	{
		return fontST;
	}
	
	public void setCheck( boolean _check )
	{
		check = _check;
	}
	
	public boolean getCheck()
	{
		return check;
	}
	
	public void setIcon( Bitmap _icon )
	{
		icon =_icon;
	}
	
	public Bitmap getIcon()
	{
		return icon;
	}
	
	@Override  
    public FamilyST clone() throws CloneNotSupportedException {  
		// super.clone makes a shallow copy, so the fontST array and icon stay shared with the
		// original object, and only vector is replaced with its own Vector (whose elements are
		// still shared).
		FamilyST myObj = (FamilyST) super.clone();
        myObj.vector = (Vector)vector.clone();  
        return myObj;  
    } 

}
