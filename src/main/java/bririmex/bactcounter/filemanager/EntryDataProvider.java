/*
 * Serves text files from one folder on external storage through a content provider. The folder
 * path is the storage root plus a media dir that is held statically, so setMediaDir changes it for
 * every instance. query lists the names of files that contain, ignoring case, the URI's second
 * path segment. openFile opens a named file either read-only or for a create-and-truncate write,
 * and delete removes a named file. Both openFile and delete first check, by canonical path, that
 * the named file lies inside the folder.
 */
package bririmex.bactcounter.filemanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

public class EntryDataProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://bririmex.bactcounter.filemanager/file");

	public static String MEDIA_EXT = Environment.getExternalStorageDirectory().getPath();
	public static String MEDIA_DIR1 = "/Download/bririmex.bactcounter/";
	public static String MEDIA_DIR2 = "/Documents/bririmex.bactcounter/";
	public static String MEDIA_DIR3 = "/DCIM/bririmex.bactcounter/";

	/**
	 * Starts as the Download subfolder; getImageDir, openFile, delete and query all read it, so
	 * calling setMediaDir redirects all of them.
	 */
	private static String mMediaDir = MEDIA_DIR1;
	public static String EXT_STRING = ".txt";
	public static String FILE_URI = "file://";
	
	/**
	 * Written by getFileList and read by the filter's accept callback, which is why getFileList is
	 * synchronized.
	 */
	private String fileFilterString = "";

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * The media dir's leading and trailing slashes let a name be appended, e.g. root +
	 * "/Download/bririmex.bactcounter/" + "a.txt".
	 */
	public static String getImageDir() {
		return MEDIA_EXT + getMediaDir();
	}

	/**
	 * @param mefiaDir
	 *            the mefiaDir to set
	 */
	public static void setMediaDir(String mefiaDir) {
		EntryDataProvider.mMediaDir = mefiaDir;
	}

	/**
	 * @return the mediaDir
	 */
	public static String getMediaDir() {
		return mMediaDir;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String strMode) throws FileNotFoundException {
		// The second path segment is the file name. A URI with fewer than two segments throws
		// IndexOutOfBoundsException.
		File file = new File(getImageDir() + uri.getPathSegments().get(1));
		if (!isInImageDir(file)) {
			throw new FileNotFoundException(uri.toString());
		}
		int imode = ParcelFileDescriptor.MODE_READ_ONLY;
		if (strMode != null && strMode.contains("w")) {
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// MODE_TRUNCATE empties an existing file, so a write replaces its contents rather than
			// appending to them.
			imode = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
		} else if (!file.exists()) {
			// In read mode a missing file yields null rather than FileNotFoundException.
			return null;
		}
		return ParcelFileDescriptor.open(file, imode);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		File file = new File(getImageDir() + uri.getPathSegments().get(1));
		if (!isInImageDir(file)) {
			return 0;
		}
		file.delete();
		return 0;
	}

	private static boolean isInImageDir(File file) {
		try {
			String base = new File(URI.create(FILE_URI + getImageDir())).getCanonicalPath();
			// The base's trailing slash is lost when it is made canonical, so File.separator is
			// appended back: ".../bririmex.bactcounter2/a.txt" then fails the prefix test, while
			// ".../x/../a.txt" resolves and passes.
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri,
						String[] projection,
						String selection,
						String[] selectionArgs,
						String sortOrder) {
		return getFileList(uri);
	}

	private synchronized Cursor getFileList(Uri uri) {
		final MatrixCursor cursor =
				new MatrixCursor(new String[]{"ACCESSION_NO"});

		URI imgUri = URI.create(FILE_URI + getImageDir());
		
		fileFilterString = "";
		if (uri.getPathSegments().size() > 1) {
			fileFilterString = uri.getPathSegments().get(1);
		}

		FilenameFilter filter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return mutchesFileName(filename);
			}
		};

		File dir = new File(imgUri);
		if (dir.exists()) {
			File[] listFile = dir.listFiles(filter);
			// listFiles returns null when the directory cannot be read
			if (listFile != null) {
				// All files share one directory, so sorting by path orders them by name.
				Arrays.sort(listFile);
				for (int i = 0; i < listFile.length; i++) {
					cursor.addRow(new Object[] {listFile[i].getName() });
				}
			}
		}
		return cursor;
	}

	private boolean mutchesFileName(String filename) {
		boolean ret = false;
		// An empty filter matches nothing, so a query on the bare CONTENT_URI returns an empty
		// cursor.
		if (fileFilterString.length() > 0) {
			ret = filename.toUpperCase().contains(fileFilterString.toUpperCase());
		}
		return ret;
	}

	/**
	 * True only when the state is MEDIA_MOUNTED, meaning readable and writable; read-only media
	 * returns false.
	 */
	public static boolean checkMedia() {
		boolean state = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		return state;
	}

}
