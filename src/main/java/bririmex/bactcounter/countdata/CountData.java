/*
 * Holds one counting record. The Cursor constructor copies the current row into the fields by
 * column name.
 */
package bririmex.bactcounter.countdata;

import android.database.Cursor;

public class CountData {
	
	String date;
	String contents;
	long dilutionRate1;
	long dilutionRate2;
	double sampleVolume;
	long bactcount;
	String imageurl;
	String searchTag;
	String validFlag;
	
	public CountData(){}

	/**
	 * The cursor must already be positioned on a row, and the table must use these exact column
	 * names, including the DILUTINRATE spelling.
	 */
	public CountData(Cursor cur) {
		this.date = cur.getString(cur.getColumnIndex("DATE"));
		this.contents= cur.getString(cur.getColumnIndex("CONTENTS"));
		// The two dilution parts are the mantissa and exponent shown elsewhere as, for example,
		// 1e+03.
		this.dilutionRate1= cur.getLong(cur.getColumnIndex("DILUTINRATE1"));
		this.dilutionRate2= cur.getLong(cur.getColumnIndex("DILUTINRATE2"));
		this.sampleVolume= cur.getDouble(cur.getColumnIndex("SAMPLEVOLUME"));
		this.bactcount= cur.getLong(cur.getColumnIndex("BACTCOUNT"));
		this.imageurl= cur.getString(cur.getColumnIndex("IMAGEURL"));
		this.searchTag= cur.getString(cur.getColumnIndex("SEARCH_TAG"));
		this.validFlag= cur.getString(cur.getColumnIndex("VALID_FLAG"));
		
	}
}
