/*
 * Keeps font families, their font records and their localized titles and summaries in a private
 * SQLite database with three tables. Family rows hold a grade, a class name and a company. Font
 * rows hold an encrypted, "&"-joined record. Locale rows are keyed by family id. Writers first
 * look up a family's id by class name through HAVE_A_SAME_FAMILY, then build and encrypt a
 * contents string for each font. Readers load every font row and the relevant locale rows once,
 * attach them to each family row in memory, and reorder the result. The constructor must receive a
 * non-null Context, and closeDatabase ends use of the instance.
 */
package com.elsavan.app.fonts;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elsavan.app.security.JSEncryption;
import com.elsavan.app.st.CONSTANT;
import com.elsavan.app.st.FamilyST;
import com.elsavan.app.st.FontST;
import com.elsavan.app.st.LocaleST;
import com.elsavan.app.util.JSLog;
import com.elsavan.app.util.JSUtil;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Each instance owns one database handle and one Context; every query method reads mDatabase
 * directly, so none of them can run before the constructor succeeds or after closeDatabase.
 */
public class DBMgr
{
    private static final String  TAG                        = "DBMgr";

    // DB 관련
    private SQLiteDatabase       mDatabase;
    /**
     * Name of the file opened by the constructor through openOrCreateDatabase.
     */
    private final String         DATABASE_NAME              = CONSTANT.DATABASE_NAME;

    private final String         FAMILY_TABLE_NAME          = "family_tb";
    private final String         FONT_TABLE_NAME            = "font_tb";
    private final String         LOCALE_TABLE_NAME          = "locale_tb";
    private final String         SHOP_TABLE_NAME            = "shop_tb";

    // family col name
    private final String         FAMILY_COL_ID              = "id";
    private final String         FAMILY_COL_GRADE           = "grade";
    private final String         FAMILY_COL_CLASS           = "class";
    private final String         FAMILY_COL_COMPANY         = "company";

    // font col name
    private final String         FONT_COL_INDEX             = "idx";
	/**
	 * Declared BLOB, but the code always writes and reads it as text: the encrypted output of
	 * makeContents.
	 */
	private final String         FONT_COL_CONTENTS          = "contents";
	/**
	 * Separates the eight fields of a font record. A field may not contain "&" or be empty,
	 * because StringTokenizer treats every "&" as a split point, merges adjacent delimiters, and
	 * getFontST expects exactly eight tokens.
	 */
	private final String         CONTENTS_DELIM             = "&";

    // locale col name
    private final String         LOCALE_COL_FID             = "fid";
    private final String         LOCALE_COL_LOCALE          = "locale";
    private final String         LOCALE_COL_TITLE           = "title";
    private final String         LOCALE_COL_SUMMARY         = "summary";

	/**
	 * The array returned by getLocaleValue has two slots: the title at slot 0 and the summary at
	 * slot 1.
	 */
	private final int            LOCALE_RETURN_VALUES       = 2;
	private final int            LOCALE_RETURN_TITLE        = 0;
	private final int            LOCALE_RETURN_SUMMARY      = 1;

    // create table SQL
    private final String         TABLE_CREATE_FAMILY        = "CREATE TABLE IF NOT EXISTS "
                                                                    + FAMILY_TABLE_NAME
                                                            + " ( "
                                                            + FAMILY_COL_ID
                                                            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                            + FAMILY_COL_GRADE
                                                            + " INTEGER, "
                                                            + FAMILY_COL_CLASS
                                                            + " VARCHAR(50), "
                                                            + FAMILY_COL_COMPANY
                                                            + " VARCHAR(50)"
                                                            + " );";

    private final String         TABLE_CREATE_FONT          = "CREATE TABLE IF NOT EXISTS "
                                                                    + FONT_TABLE_NAME
                                                            + " (  "
                                                            + FONT_COL_INDEX
                                                            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                                            + FONT_COL_CONTENTS
                                                            + " BLOB"
                                                            + ");";

    private final String         TABLE_CREATE_LOCALE        = "CREATE TABLE IF NOT EXISTS "
                                                                    + LOCALE_TABLE_NAME
                                                            + " ( "
                                                            + LOCALE_COL_FID
                                                            + " INTEGER, "
                                                            + LOCALE_COL_LOCALE
                                                            + " VARCHAR(10), "
                                                            + LOCALE_COL_TITLE
                                                            + " VARCHAR(50), "
                                                            + LOCALE_COL_SUMMARY
                                                            + " VARCHAR(100)"
                                                            + " );";

    // SQL op
    private final String         DROP_FAMILY_TB             = "DROP TABLE IF EXISTS "
                                                                    + FAMILY_TABLE_NAME;
    private final String         DROP_FONT_TB               = "DROP TABLE IF EXISTS "
                                                                    + FONT_TABLE_NAME;
    private final String         DROP_LOCALE_TB             = "DROP TABLE IF EXISTS "
                                                                    + LOCALE_TABLE_NAME;
    
    /**
     * Finds family ids whose class equals the formatted value. ORDER BY id makes moveToFirst land
     * on the lowest id when several rows share a class.
     */
    private final String         HAVE_A_SAME_FAMILY         = "SELECT "
    		                                                        + FAMILY_COL_ID
    																+ " FROM "
			                                                        + FAMILY_TABLE_NAME
				                                                    + " WHERE "
				                                                    + FAMILY_COL_CLASS
				                                                    + " = %s"
				                                                    + " ORDER BY "
				                                                    + FAMILY_COL_ID;

    /**
     * The grade is formatted with %d; the id column is filled by AUTOINCREMENT, so callers
     * re-query by class to learn it.
     */
    private final String         INSERT_FAMILY              = "INSERT INTO "
                                                                    + FAMILY_TABLE_NAME
                                                            + "("
                                                            + FAMILY_COL_GRADE
                                                            + ", "
                                                            + FAMILY_COL_CLASS
                                                            + ", "
                                                            + FAMILY_COL_COMPANY
                                                            + ")"
                                                            + " VALUES"
                                                            + "(%d, %s, %s)";

    /**
     * Only the contents column is given; idx is assigned by AUTOINCREMENT and later serves as the
     * FontST index.
     */
    private final String         INSERT_FONT                = "INSERT INTO "
                                                                    + FONT_TABLE_NAME
                                                            + "(" + FONT_COL_CONTENTS + ")" + " VALUES "
                                                            + "(%s)";

    /**
     * Rewrites one font row's contents, chosen by its idx.
     */
    private final String         UPDATE_FONT                = "UPDATE "
			                                                        + FONT_TABLE_NAME
				                                            + " SET "
				                                            + FONT_COL_CONTENTS
				                                            + " = %s"
				                                            + " WHERE "
				                                            + FONT_COL_INDEX
				                                            + " = %s";    

    private final String         CHECK_FAMILY_COUNT         = "SELECT * FROM "
                                                                    + FAMILY_TABLE_NAME;

    private final String         DELETE_FONT                = "DELETE"
                                                                    + " FROM "
                                                                    + FONT_TABLE_NAME
                                                            + " WHERE "
                                                            + FONT_COL_INDEX
                                                            + " = %s";

    private final String         DELETE_FAMILY              = "DELETE"
                                                                    + " FROM "
                                                                    + FAMILY_TABLE_NAME
                                                            + " WHERE "
                                                            + FAMILY_COL_ID
                                                            + " = %s";

    private final String         SELECT_FONT                = "SELECT * FROM "
                                                                    + FONT_TABLE_NAME;

    /**
     * Filled with an int through %d, so selectFontST passes the raw index without Query4String.
     */
    private final String         SELECT_FONT_IDX            = "SELECT * FROM "
                                                                    + FONT_TABLE_NAME
                                                            + " WHERE "
                                                            + FONT_COL_INDEX
                                                            + " = %d";

    private final String         SELECT_FAMILY              = "SELECT * FROM "
                                                                    + FAMILY_TABLE_NAME;

    /**
     * Rows with grade 1, read by getSystemData.
     */
    private final String         SELECT_FAMILY_SYSTEM       = "SELECT * FROM "
                                                                    + FAMILY_TABLE_NAME
                                                            + " WHERE "
                                                            + FAMILY_COL_GRADE
                                                            + " = 1";

    /**
     * Rows with grade 2, read by getDownloadData.
     */
    private final String         SELECT_FAMILY_DOWNLOAD     = "SELECT * FROM "
                                                                    + FAMILY_TABLE_NAME
                                                            + " WHERE "
                                                            + FAMILY_COL_GRADE
                                                            + " = 2";

    private final String         CHECK_DROID_LOCALE         = "SELECT "
                                                                    + LOCALE_COL_FID
																	+ " FROM "
                                                                    + LOCALE_TABLE_NAME
                                                            + " WHERE "
                                                            + LOCALE_COL_FID
                                                            + " = %s"
                                                            + " AND "
                                                            + LOCALE_COL_LOCALE
                                                            + " = %s";

    private final String         INSERT_LOCALE              = "INSERT INTO "
                                                                    + LOCALE_TABLE_NAME
                                                            + "("
                                                            + LOCALE_COL_FID
                                                            + ", "
                                                            + LOCALE_COL_LOCALE
                                                            + ", "
                                                            + LOCALE_COL_TITLE
                                                            + ", "
                                                            + LOCALE_COL_SUMMARY
                                                            + ")"
                                                            + " VALUES"
                                                            + "(%s, %s, %s, %s)";

    /**
     * Removes every locale row of one family id, whatever its locale.
     */
    private final String         DELETE_LOCALE              = "DELETE FROM "
                                                                    + LOCALE_TABLE_NAME
                                                            + " WHERE "
                                                            + LOCALE_COL_FID
                                                            + " = %s";

    /**
     * Loads one locale's rows, used when only the default locale is wanted.
     */
    private final String         SELECT_LOCALE1             = "SELECT * FROM "
                                                                    + LOCALE_TABLE_NAME
                                                            + " WHERE "
                                                            + LOCALE_COL_LOCALE
                                                            + " = %s";

    /**
     * Loads the rows of two locales at once, used for the Korean case in getLocaleSTAry.
     */
    private final String         SELECT_LOCALE2             = "SELECT * FROM "
                                                                    + LOCALE_TABLE_NAME
                                                            + " WHERE "
                                                            + LOCALE_COL_LOCALE
                                                            + " = %s OR "
                                                            + LOCALE_COL_LOCALE
                                                            + " = %s";

    // Class variable
    private JSLog                mLog                 = JSLog.getInstance();
    private JSUtil               mUtil               = JSUtil.getInstance();
    private Context              mContext            = null;

    // Library default value
    private final String         DEFAULTS_TITLE      = CONSTANT.DROIDSANS_FONT;
    /**
     * Title and summary used by getLocaleST for its single default entry.
     */
    private final String         DEFAULTS_SUMMARY    = CONSTANT.DROIDSANS_SUMMARY;

    /**
     * With a null Context both mContext and mDatabase stay null, and every later query call then
     * throws a NullPointerException.
     */
    public DBMgr(Context _context, int mode)
    {
        if (_context != null)
        {
        	mContext = _context;
            mDatabase = _context.openOrCreateDatabase(DATABASE_NAME,
                                                      Context.MODE_PRIVATE, null);
        }
    }

    /**
     * Setting the handle to null makes repeated calls harmless, but any query made afterwards
     * fails on the null field.
     */
    public void closeDatabase()
    {
        if (mDatabase != null)
        {
            mDatabase.close();
            mDatabase = null;
        }
    }

    /**
     * Builds a one-element array holding the default locale with the default title and summary;
     * fid and family are null.
     */
    private LocaleST[] getLocaleST()
    {
        LocaleST[] localeST =
        { new LocaleST(null, null, CONSTANT.DEFAULTS_LOCALE, DEFAULTS_TITLE, DEFAULTS_SUMMARY) };

        return localeST;
    }

    /**
     * Deletes each font row listed in the family by its index, then the family row, then its
     * locale rows. No transaction wraps these statements, so an exception from a later execSQL
     * leaves the earlier deletions in place.
     */
    public void delete(FamilyST _familyST)
    {
        String query = null;

        FontST[] fontST = _familyST.getFontST();
        for (int i = 0; i < fontST.length; i += 1)
        {
            query = String.format(DELETE_FONT, mUtil.Query4String(fontST[i].getIndex()));
            mDatabase.execSQL(query);
        }

        query = String.format(DELETE_FAMILY, mUtil.Query4String(_familyST.getId()));
        mDatabase.execSQL(query);

        query = String.format(DELETE_LOCALE, mUtil.Query4String(_familyST.getId()));
        mDatabase.execSQL(query);
    }

    /**
     * Removes a single font row by its idx value.
     */
    public void deleteFont(String _index)
    {
        String query = String.format(DELETE_FONT, mUtil.Query4String(_index));
        mDatabase.execSQL(query);
    }

    /**
     * Removes the family row and its locale rows but leaves font rows in font_tb; those go through
     * deleteFont or delete.
     */
    public void deleteFamily(String _id)
    {
        String query = String.format(DELETE_FAMILY, mUtil.Query4String(_id));
        mDatabase.execSQL(query);

        query = String.format(DELETE_LOCALE, mUtil.Query4String(_id));
        mDatabase.execSQL(query);
    }

    public ArrayList<FamilyST> getSystemData()
    {
        return getFontData(SELECT_FAMILY_SYSTEM);
    }

    public ArrayList<FamilyST> getDownloadData()
    {
        return getFontData(SELECT_FAMILY_DOWNLOAD);
    }

    public ArrayList<FamilyST> getAllData()
    {
        mLog.d(TAG, "getAllData()");
        return getFontData(SELECT_FAMILY);
    }

    /**
     * Runs the given family query and builds a FamilyST for each row with its localized title and
     * matching fonts into tmpList. It then returns copies ordered as follows: first the families
     * named in the default font list, in that list's order, then the download-grade families.
     * Example: default list [A, B] and rows B(1), X(2), A(1) give A, B, X. A non-default family
     * with another grade is dropped. A default family that also has the download grade appears
     * twice. On any exception the method returns whatever was collected so far.
     */
    public ArrayList<FamilyST> getFontData(String _query)
    {
        ArrayList<FamilyST> tmpList = new ArrayList<FamilyST>();
        ArrayList<FamilyST> familyList  = new ArrayList<FamilyST>();
        String curLocale = null;

        Configuration conf = mContext.getResources().getConfiguration();
        // Locale.toString gives language and country joined by an underscore, the same form the
        // locale table's locale column is compared against.
        curLocale = conf.locale.toString();

        Cursor c = null;
        try
        {
            // Font and locale rows are loaded once here and filtered in memory per family, rather
            // than queried again for each family row.
            FontST[] fontST = getFontSTAry();
            LocaleST[] localeST = getLocaleSTAry(curLocale);

            String id = null;
            int grade = 0;
            String cls = null;
            String company = null;

            c = mDatabase.rawQuery(_query, null);
            int rowcount = c.getCount();
            // On an empty result rowcount is 0, so the loop never reads from the unpositioned
            // cursor.
            c.moveToFirst();

            for (int i = 0; i < rowcount; i += 1)
            {
                id = c.getString(c.getColumnIndex(FAMILY_COL_ID));
                grade = c.getInt(c.getColumnIndex(FAMILY_COL_GRADE));
                cls = c.getString(c.getColumnIndex(FAMILY_COL_CLASS));
                company = c.getString(c.getColumnIndex(FAMILY_COL_COMPANY));

                // Both slots stay null when no locale row matches this id in the current or
                // default locale.
                String[] localeVal = getLocaleValue(id, curLocale, localeST);
                // The family's class column is used as its family name, and getFontST matches
                // fonts on the same value.
                tmpList.add(new FamilyST(id, grade, cls, localeVal[LOCALE_RETURN_TITLE],
                                         localeVal[LOCALE_RETURN_SUMMARY], company,
                                         getFontST(cls, fontST)));
                c.moveToNext();
            }

            // The cursor is closed before the reordering; the catch block also releases it for
            // failures that happen earlier.
            releaseCursor(c);

            // default fonts first, in the order of the default font list
            String [] fontList = FontManager.getDefaultFontList(mContext);
            for (int i = 0; i < fontList.length; i += 1)
            {
	            for (int j = 0; j < tmpList.size(); j += 1)
	            {
	            	if (fontList[i].equals(tmpList.get(j).getFamily()))
	            	{
	            		// The result holds clones, so changing a returned FamilyST does not touch
	            		// the entries in tmpList.
	            		familyList.add(tmpList.get(j).clone());
	            	}
	            }
            }
            
            // then downloaded fonts
            for (int j = 0; j < tmpList.size(); j += 1)
            {
            	if (tmpList.get(j).getGrade() == CONSTANT.GRADE_DOWNLOAD)
            	{
            		familyList.add(tmpList.get(j).clone());
            	}
            }
        }
        catch (Exception e)
        {
            // The log label names getAllData whichever public getter made the call.
            Log.e(TAG, "getAllData() " + e.toString());
            releaseCursor(c);
        }
        return familyList;
    }

	/**
	 * Returns {title, summary} for one family id. The first pass takes rows in the current locale,
	 * and the last matching row wins. Only if none match does the second pass take rows in the
	 * default locale. Example: fid "5" in ko_KR with rows (5, ko_KR) and (5, default) gives the
	 * ko_KR values.
	 */
	private String[] getLocaleValue(String _fid, String _curLocale, LocaleST[] _localeList)
	{
		String[] localeValue = new String[LOCALE_RETURN_VALUES];
		boolean flag = false;

		for (int i = 0; i < _localeList.length; i += 1)
		{
			if (_curLocale.equals(_localeList[i].getLocale()) &&
				_fid.equals(_localeList[i].getFid()))
			{
				localeValue[LOCALE_RETURN_TITLE] = _localeList[i].getLabel();
				localeValue[LOCALE_RETURN_SUMMARY] = _localeList[i].getSummary();
				flag = true;
			}
		}
		
		// fall back to en_US when the current locale has no entry
		if (flag == false)
		{
			for (int i = 0; i < _localeList.length; i += 1)
			{
				if (CONSTANT.DEFAULTS_LOCALE.equals(_localeList[i].getLocale()) &&
					_fid.equals(_localeList[i].getFid()))
				{
					localeValue[LOCALE_RETURN_TITLE] = _localeList[i].getLabel();
					localeValue[LOCALE_RETURN_SUMMARY] = _localeList[i].getSummary();
				}
			}
		}
		return localeValue;
	}
	
    
    /**
     * SELECT_FONT
     */
    private FontST [] getFontSTAry()
    {
    	// Reads every font row, decrypts its contents and splits it into a FontST. A null contents
    	// column throws at trim(), and the exception reaches the caller's catch.
    	FontST [] fontST = null;
    	
        Cursor c = mDatabase.rawQuery(SELECT_FONT, null);
        int rowcount = c.getCount();
        fontST = new FontST[rowcount];

        c.moveToFirst();

        for (int i = 0; i < rowcount; i += 1)
        {
            String idx = c.getString(c.getColumnIndex(FONT_COL_INDEX));
            String contents = c.getString(c.getColumnIndex(FONT_COL_CONTENTS)).trim();

            // The FontST index comes from the idx column. The eight tokens follow in the order
            // makeContents wrote them, starting with the family id.
            fontST[i] = getFontST(idx, decodeContents(contents), CONTENTS_DELIM);
            c.moveToNext();
        }

        releaseCursor(c);
        return fontST;
    }
    
    /**
     * SELECT_LOCALE
     */
    private LocaleST [] getLocaleSTAry(String _curLocale)
    {
    	// For the Korean locale, both its rows and the default locale's rows are fetched. For any
    	// other locale only the default rows are fetched, so getLocaleValue's first pass can match
    	// only when the current locale is the default.
    	String query = null;

        if (_curLocale.equals(CONSTANT.KOREA_LOCALE))
        {
            query = String.format(SELECT_LOCALE2, mUtil.Query4String(_curLocale),
                                  mUtil.Query4String(CONSTANT.DEFAULTS_LOCALE));
        }
        else
        {
            query = String.format(SELECT_LOCALE1, mUtil.Query4String(CONSTANT.DEFAULTS_LOCALE));
        }

        Cursor c = mDatabase.rawQuery(query, null);
        int rowcount = c.getCount();
        LocaleST[] localeST = new LocaleST[rowcount];

        c.moveToFirst();

        for (int i = 0; i < rowcount; i += 1)
        {
            String fid = c.getString(c.getColumnIndex(LOCALE_COL_FID));
            // trim() requires non-null locale, title and summary columns; a null value throws out
            // of this method.
            String locale = c.getString(c.getColumnIndex(LOCALE_COL_LOCALE)).trim();
            String title = c.getString(c.getColumnIndex(LOCALE_COL_TITLE)).trim();
            String summary = c.getString(c.getColumnIndex(LOCALE_COL_SUMMARY)).trim();

            localeST[i] = new LocaleST(fid, null, locale, title, summary);
            c.moveToNext();
        }

        releaseCursor(c);
        return localeST;
    }
    
    /**
     * Collects the fonts whose family equals _family in two passes. The first records the matching
     * positions in an array sized to the whole list, and the second copies the first count of
     * them. Example: families [A, B, A] and _family A give positions [0, 2] and a two-element
     * result. The result shares the same FontST objects. A null list returns null, and no match
     * returns a zero-length array.
     */
    private FontST [] getFontST(String _family, FontST [] fontList)
    {
    	FontST [] font = null;
    	
        int count = 0;

        if (fontList != null)
        {
            int [] indexAry = new int[fontList.length];
            for (int i = 0; i < fontList.length; i += 1)
            {
                // A FontST with a null family throws here.
                if (fontList[i].getFamily().equals(_family))
                {
                    indexAry[count++] = i;
                }
            }

            font = new FontST[count];
            for (int j = 0; j < count; j += 1)
            {
                font[j] = fontList[indexAry[j]];
            }
            return font;
        }
        else
        {
            return font;
        }
    }    
    
    /**
     * Builds a FontST from the index plus eight tokens. Fewer than eight tokens makes nextToken
     * throw NoSuchElementException, and extra tokens are ignored. A null contents string or
     * delimiter returns null.
     */
    private FontST getFontST(String _index, String _contents, String _delim)
    {
    	FontST fontST = null;
    	
        if (_contents != null && _delim != null)
        {
            StringTokenizer token = new StringTokenizer(_contents, _delim);
            fontST = new FontST(_index,
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken(),
            					token.nextToken());
        }

        return fontST;
    }

    /**
     * Returns the font whose idx equals _index, or null when no row exists or any exception
     * occurs; if several rows were returned, the last one would win.
     */
    public FontST selectFontST(int _index)
    {
        FontST font = null;
        Cursor c = null;
        try
        {
            String query = String.format(SELECT_FONT_IDX, _index);
            c = mDatabase.rawQuery(query, null);
            int rowcount = c.getCount();

            c.moveToFirst();

            for (int i = 0; i < rowcount; i += 1)
            {
                String idx = c.getString(c.getColumnIndex(FONT_COL_INDEX));
                String contents = c.getString(c.getColumnIndex(FONT_COL_CONTENTS)).trim();

                font = getFontST(idx, decodeContents(contents), CONTENTS_DELIM);
                c.moveToNext();
            }

            releaseCursor(c);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
            releaseCursor(c);
        }
        return font;
    }

    /**
     * Drops all three tables in order. An exception stops at the failing statement, leaving
     * earlier drops done, and is only logged.
     */
    public void dropTable()
    {
        try
        {
            mDatabase.execSQL(this.DROP_FAMILY_TB);
            mDatabase.execSQL(this.DROP_FONT_TB);
            mDatabase.execSQL(this.DROP_LOCALE_TB);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Writes every given locale entry under one family id. When _fid is null the id is looked up
     * by family class. If that class has no row, getString on the empty cursor throws, and nothing
     * here catches it.
     */
    public void insertLocale(String _family, String _fid, LocaleST[] _localeST)
    {
        String query = null;

        String fid = _fid;
        if (fid == null)
        {
            String iFamily = mUtil.Query4String(_family);
            query = String.format(HAVE_A_SAME_FAMILY, iFamily);
            
            Cursor c = mDatabase.rawQuery(query, null);
            c.moveToFirst();

            fid = c.getString(c.getColumnIndex(FAMILY_COL_ID));
            releaseCursor(c);
        }

        for (int i = 0; i < _localeST.length; i += 1)
        {
            query = String.format(INSERT_LOCALE,
                                  mUtil.Query4String(fid),
                                  mUtil.Query4String(_localeST[i].getLocale()),
                                  mUtil.Query4String(_localeST[i].getLabel()),
                                  mUtil.Query4String(_localeST[i].getSummary()));
            mDatabase.execSQL(query);
        }
    }

    /**
     * Only entries whose family equals _family are written. Each one repeats the same id lookup
     * and, like the other overload, throws if the family row is missing.
     */
    public void insertLocale(String _family, LocaleST[] _localeList)
    {
        String query = null;

        for (int i = 0; i < _localeList.length; i += 1)
        {
            if (_family.equals(_localeList[i].getFamily()))
            {
                query = String.format(HAVE_A_SAME_FAMILY,
                                      mUtil.Query4String(_localeList[i].getFamily()));
                Cursor c = mDatabase.rawQuery(query, null);
                c.moveToFirst();

                String fid = c.getString(c.getColumnIndex(FAMILY_COL_ID));
                releaseCursor(c);

                query = String.format(INSERT_LOCALE,
                                      mUtil.Query4String(fid),
                                      mUtil.Query4String(_localeList[i].getLocale()), 
                                      mUtil.Query4String(_localeList[i].getLabel()),
                                      mUtil.Query4String(_localeList[i].getSummary()));
                mDatabase.execSQL(query);
            }
        }
    }

	/**
	 * Inserts the family row only if no row has the same class, then re-queries to read its id,
	 * and appends one encrypted font row per FontST under that id. Font rows are never checked for
	 * duplicates, so calling this twice with the same fonts stores them twice.
	 */
	public void insertFamily(FamilyST _familyST) {

		Cursor c = null;
		String query = null;
		String iFamily = mUtil.Query4String(_familyST.getFamily());
		// The class column stores the family name, which is why later lookups by FontST family
		// find this row.
		String iClass = iFamily;
		String iCompany = mUtil.Query4String(_familyST.getCompany());

		try {

			query = String.format(HAVE_A_SAME_FAMILY, iFamily);
			c = mDatabase.rawQuery(query, null);

			if (c.getCount() == 0) {

				query = String.format(INSERT_FAMILY, _familyST.getGrade(), iClass,
						iCompany);
				mDatabase.execSQL(query);

				// The first cursor is closed before c is reassigned to the new query; otherwise it
				// would be lost unclosed.
				releaseCursor(c);

				query = String.format(HAVE_A_SAME_FAMILY, iFamily);
				c = mDatabase.rawQuery(query, null);
			}

			// moveToFirst picks the lowest id, from either the existing row or the one just
			// inserted.
			c.moveToFirst();
			String id = c.getString(c.getColumnIndex(FAMILY_COL_ID));

			releaseCursor(c);

			FontST [] fontAry = _familyST.getFontST();
			String contents = null;
			for (int i = 0; i < fontAry.length; i += 1)
			{
				contents = makeContents(id,
										fontAry[i].getFamily(),
										fontAry[i].getStyle(),
										fontAry[i].getFormat(),
										fontAry[i].getInstallTime(),
										fontAry[i].getPurTime(),
										fontAry[i].getExpTime(),
										fontAry[i].getShopId());

				query = String.format(INSERT_FONT, mUtil.Query4String(encodeContents(contents)));
				mDatabase.execSQL(query);
			}

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		// Also runs on the exception path; on success the cursor was already closed above.
		releaseCursor(c);
	}
	
	/**
	 * Rewrites the old font's row, chosen by its index. It keeps the old family, style, format,
	 * install time and shop id, and takes the purchase and expiry times from the new FontST. A
	 * missing family row or a non-numeric expiry is caught and logged, and no update happens.
	 */
	public void updateFont(FontST _newFontST, FontST _oldFontST)
	{
		Cursor c = null;
		String query = null;
		String iClass = mUtil.Query4String(_oldFontST.getFamily().trim());

		try
		{
			query = String.format(HAVE_A_SAME_FAMILY, iClass);
			c = mDatabase.rawQuery(query, null);
			c.moveToFirst();

			String id = c.getString(c.getColumnIndex(FAMILY_COL_ID));
			releaseCursor(c);

			// The parse and toString round trip normalizes the expiry, for example "0042" becomes
			// "42", and rejects non-numeric text.
			long expTime = Long.parseLong(_newFontST.getExpTime());
			String contents = makeContents(id,
										   _oldFontST.getFamily(),
										   _oldFontST.getStyle(),
										   _oldFontST.getFormat(),
										   _oldFontST.getInstallTime(),
										   _newFontST.getPurTime(),
										   Long.toString(expTime),
										   _oldFontST.getShopId());

			query = String.format(UPDATE_FONT,
								  mUtil.Query4String(encodeContents(contents)),
								  mUtil.Query4String(_oldFontST.getIndex()));
			mDatabase.execSQL(query);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		releaseCursor(c);
	}
	
	/**
	 * Appends one font row under an existing family. If the family is not stored yet, reading the
	 * empty cursor throws, which is caught and logged, and nothing is inserted.
	 */
	public void insertFont(FontST _fontST)
	{
		Cursor c = null;
		String query = null;
		String iClass = mUtil.Query4String(_fontST.getFamily());

		try
		{
			query = String.format(HAVE_A_SAME_FAMILY, iClass);
			c = mDatabase.rawQuery(query, null);
			c.moveToFirst();

			String id = c.getString(c.getColumnIndex(FAMILY_COL_ID));

			releaseCursor(c);

			String contents = makeContents(id,
										   _fontST.getFamily(),
										   _fontST.getStyle(),
										   _fontST.getFormat(),
										   _fontST.getInstallTime(),
										   _fontST.getPurTime(),
										   _fontST.getExpTime(),
										   _fontST.getShopId());

			query = String.format(INSERT_FONT, mUtil.Query4String(encodeContents(contents)));
			mDatabase.execSQL(query);
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		releaseCursor(c);
	}

	/**
	 * Joins the eight fields with "&" in the order getFontST reads them back. Example: ("3",
	 * "Sans", "Bold", "ttf", "100", "200", "300", "s1") gives "3&Sans&Bold&ttf&100&200&300&s1". A
	 * null field becomes the text "null".
	 */
	private String makeContents(String _id, String _family,
			String _style, String _format, String _iTime, String _pTime, String _eTime, String _shopId)
	{
		String contents = _id +
				CONTENTS_DELIM +
				_family +
				CONTENTS_DELIM +
				_style +
				CONTENTS_DELIM +
				_format +
				CONTENTS_DELIM +
				_iTime +
				CONTENTS_DELIM +
				_pTime +
				CONTENTS_DELIM +
				_eTime +
				CONTENTS_DELIM +
				_shopId;

		return contents;
	}	
	
	/**
	 * Encrypts the record's bytes, taken in the platform default charset, with a fixed integer
	 * key. decodeContents must use the same key, or stored rows cannot be read back.
	 */
	private String encodeContents(String _contents)
	{
		return JSEncryption.Encrypt(_contents.getBytes(), 908765432);
	}
	
	private String decodeContents(String _contents)
	{
		return JSEncryption.Decrypt(_contents.getBytes(), 908765432);
	}
	
    private void releaseCursor(Cursor _cursor)
    {
        if (_cursor != null)
        {
            _cursor.close();
        }
    }
	
    /**
     * Public access to the same decryption used for stored font contents.
     */
    public String decodeString(String _text)
    {
    	return decodeContents(_text);
    }
}
