/*
 * Robolectric tests that drive EntryDataProvider only through the application's ContentResolver,
 * using content URIs made by appending a file name to CONTENT_URI. Each test first points the
 * export root at the test's external storage and selects MEDIA_DIR1. The first test writes, reads,
 * lists and deletes files there. The second checks that an encoded "../" name is refused and
 * deletes nothing outside.
 */
package bririmex.bactcounter.filemanager;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class EntryDataProviderTest {

	@Before
	public void exportFolderOnThisTestsStorage() {
		// Keeps every file the provider touches inside Robolectric's sandboxed external storage,
		// reset before each test.
		EntryDataProvider.MEDIA_EXT = Environment.getExternalStorageDirectory().getPath();
		EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR1);
	}

	static Uri file(String name) {
		return Uri.withAppendedPath(EntryDataProvider.CONTENT_URI, name);
	}

	@Test
	public void filesInTheExportFolderAreWrittenReadListedAndDeleted() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (String name : new String[] {"viablecountB.txt", "viablecountA.txt", "other.txt"}) {
			try (OutputStream os = resolver.openOutputStream(file(name), "w")) {
				// A single byte equal to the name's length tags each file, so "viablecountA.txt"
				// holds 16 and the read below can tell which file was opened.
				os.write(name.length());
			}
		}
		// getImageDir is joined to the name directly, so it must end with a separator.
		assertTrue(new File(EntryDataProvider.getImageDir() + "other.txt").exists());
		try (InputStream is = resolver.openInputStream(file("viablecountA.txt"))) {
			assertEquals("viablecountA.txt".length(), is.read());
		}
		// An absent file is expected to give null rather than throw.
		assertNull(resolver.openInputStream(file("missing.txt")));

		// The uppercase query is expected to match only the two viablecount files, with A listed
		// before B.
		try (Cursor cur = resolver.query(file("VIABLECOUNT"), null, null, null, null)) {
			assertEquals(2, cur.getCount());
			cur.moveToFirst();
			assertEquals("viablecountA.txt", cur.getString(0));
		}
		resolver.delete(file("viablecountA.txt"), null, null);
		assertFalse(new File(EntryDataProvider.getImageDir() + "viablecountA.txt").exists());
	}

	@Test
	public void pathsLeavingTheExportFolderAreRefused() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Created beforehand, so the closing assertion proves the refused delete left it in place.
		File outside = new File(EntryDataProvider.MEDIA_EXT + "/Download/outside.txt");
		outside.getParentFile().mkdirs();
		assertTrue(outside.createNewFile());
		try {
			// %2F is an encoded slash, so the decoded name is "../outside.txt".
			resolver.openOutputStream(file("..%2Foutside.txt"), "w");
			fail("a path outside the export folder opens");
		} catch (FileNotFoundException expected) {
		}
		resolver.delete(file("..%2Foutside.txt"), null, null);
		assertTrue(outside.exists());
	}
}
