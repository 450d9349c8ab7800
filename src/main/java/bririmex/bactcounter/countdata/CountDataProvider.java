/*
 * Serves the counter's records and their image files to the rest of the app through a
 * ContentResolver. Row calls go straight to the SQLite table that DatabaseHelper opens. Every
 * write notifies resolvers on the call's URI, so cursors returned by query learn that their data
 * changed. openFile maps a URI path onto a file below IMAGEDIR. onCreate sets IMAGEDIR to the
 * app's private files folder, so IMAGEDIR stays empty until the provider has started.
 */
package bririmex.bactcounter.countdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Count records in DatabaseHelper's table, and their image files under IMAGEDIR: the path of an
 * image URI after its first segment, e.g. /bactimage/img123.png, names the file below IMAGEDIR.
 */
public class CountDataProvider extends ContentProvider {

	/**
	 * Authority plus the table's single path segment; row calls use it as it is, and image URIs
	 * extend it with more segments.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://bririmex.bactcounter.countdata/bactcount");

	/** Absolute folder of the image files, without a trailing slash; set when the provider starts. */
	public static String IMAGEDIR = "";

	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		// Static, so code and tests that build image paths read this value; it is only right after
		// onCreate has run once.
		IMAGEDIR = getContext().getFilesDir().getPath();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(DatabaseHelper.TABLE_BACTCOUNT, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to uri, so a later notifyChange on that URI marks the cursor's data as
		// changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(DatabaseHelper.TABLE_BACTCOUNT, null, values);
		// SQLite reports a failed insert as -1; the caller then gets null and no change notice
		// goes out.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(DatabaseHelper.TABLE_BACTCOUNT, values, selection, selectionArgs);
		// The notice goes out even when the selection matched no row and count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection deletes every row.
		int count = mHelper.getWritableDatabase().delete(DatabaseHelper.TABLE_BACTCOUNT, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI, rows or images.
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String strMode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		// The first segment (the table path) is dropped. For example, …/bactcount/x/y.png becomes
		// IMAGEDIR/x/y.png. A URI with only that one segment yields IMAGEDIR + "/", whose
		// canonical form has no trailing separator, so it is refused below.
		File file = new File(IMAGEDIR + "/" + TextUtils.join("/", segments.subList(1, segments.size())));
		// Canonical paths are compared, so ".." segments that resolve outside IMAGEDIR are refused.
		try {
			if (!file.getCanonicalPath().startsWith(new File(IMAGEDIR).getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(uri.toString());
			}
		} catch (IOException e) {
			throw new FileNotFoundException(uri.toString());
		}
		int imode = ParcelFileDescriptor.MODE_READ_ONLY;
		// Any mode containing "w" creates missing folders, opens read-write, creates the file and
		// truncates it to zero length; every other mode is read-only, and a missing file then
		// fails in open.
		if (strMode != null && strMode.contains("w")) {
			file.getParentFile().mkdirs();
			imode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
		}
		return ParcelFileDescriptor.open(file, imode);
	}
}
