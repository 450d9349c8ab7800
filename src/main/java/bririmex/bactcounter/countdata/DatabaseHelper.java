/*
 * Creates and versions the SQLite database that holds bacteria-count records in a single table,
 * and exposes its table, column and flag names as constants for other classes. The DATE column is
 * UNIQUE, so each date has at most one row.
 */
package bririmex.bactcounter.countdata;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "bactcounter.db";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_BACTCOUNT = "BACTCOUNT";
	public static final String FIELD_DATE = "DATE";
	public static final String FIELD_CONTENTS = "CONTENTS";
	public static final String FIELD_DILUTINRATE1 = "DILUTINRATE1";
	public static final String FIELD_DILUTINRATE2 = "DILUTINRATE2";
	public static final String FIELD_SAMPLEVOLUME = "SAMPLEVOLUME";
	public static final String FIELD_BACTCOUNT = "BACTCOUNT";
	public static final String FIELD_IMAGEURL = "IMAGEURL";
	public static final String FIELD_SEARCH_TAG = "SEARCH_TAG";
	public static final String FIELD_VALID_FLAG = "VALID_FLAG";

	/**
	 * Text values stored in VALID_FLAG.
	 */
	public static final String VALID_FLAG_TRUE = "1";
	public static final String VALID_FLAG_FALSE = "0";

	public DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Table creation runs inside a transaction, so the table is only committed once creation
		// succeeds.
		db.beginTransaction();
		try {
			//テーブル作成
			db.execSQL("CREATE TABLE "+ TABLE_BACTCOUNT +
					" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					FIELD_DATE + " LONG UNIQUE," +
					FIELD_CONTENTS + " TEXT," +
					FIELD_DILUTINRATE1 + " LONG," +
					FIELD_DILUTINRATE2 + " LONG," +
					FIELD_SAMPLEVOLUME + " REAL," +
					FIELD_BACTCOUNT + " LONG," +
					FIELD_IMAGEURL + " TEXT," +
					FIELD_SEARCH_TAG + " TEXT," +
					FIELD_VALID_FLAG + " TEXT" + ");");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//アップグレード
		//新しいバージョンの方が大きい場合にはテーブルを削除
		if(newVersion>oldVersion){
			db.execSQL("DROP TABLE IF EXISTS "+ TABLE_BACTCOUNT);
		}
		//テーブルを作成し直す
		onCreate(db);
	}
}
