/*
 * Exercises the provider through the app's ContentResolver under Robolectric. Record rows are
 * inserted with Fixtures.record, then updated, queried and deleted, while a ContentObserver on
 * CONTENT_URI and its descendants counts the change notices. Image bytes are written and read
 * through resolver streams on URIs from CountDataUtils.makeUri, which the provider's openFile
 * resolves to files below IMAGEDIR.
 */
package bririmex.bactcounter.countdata;

import static bririmex.bactcounter.countdata.Fixtures.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CountDataProviderTest {

	@Test
	public void recordsAreQueriedInsertedUpdatedAndDeletedWithChangeNotices() throws Exception {
		ContentResolver resolver = context().getContentResolver();
		// An array cell, so the anonymous observer can increment a value the test also reads.
		final int[] changes = {0};
		resolver.registerContentObserver(CountDataProvider.CONTENT_URI, true, new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		record(2000L, "b", 20, 1, 2, 0.1, "1", false);
		record(1000L, "a", 10, 1, 2, 0.1, "0", false);
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.FIELD_BACTCOUNT, 99);
		assertEquals(1, resolver.update(CountDataProvider.CONTENT_URI, values, "DATE = ?", new String[] {"1000"}));
		idle();
		// Two inserts and one update make 3 notices; idle delivers the callbacks the observer's
		// main-looper handler received.
		assertEquals(3, changes[0]);

		try (Cursor cur = resolver.query(CountDataProvider.CONTENT_URI, null, "", null, "DATE")) {
			assertEquals(2, cur.getCount());
			cur.moveToFirst();
			CountData first = new CountData(cur);
			assertEquals("a", first.contents);
			assertEquals(99, first.bactcount);
		}
		assertEquals(1, resolver.delete(CountDataProvider.CONTENT_URI, "DATE = ?", new String[] {"2000"}));
		// A null selection removes the one row left, which brings the notices to 5.
		assertEquals(1, resolver.delete(CountDataProvider.CONTENT_URI, null, null));
		idle();
		assertEquals(5, changes[0]);
		try (Cursor cur = resolver.query(CountDataProvider.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, cur.getCount());
		}
	}

	@Test
	public void imageFilesAreWrittenReadAndKeptInsideTheImageFolder() throws Exception {
		ContentResolver resolver = context().getContentResolver();
		Uri uri = CountDataUtils.makeUri(123L);
		try (OutputStream os = resolver.openOutputStream(uri, "w")) {
			os.write(new byte[] {1, 2, 3, 4});
		}
		// A second "w" open truncates, so only the byte 5 remains.
		try (OutputStream os = resolver.openOutputStream(uri, "w")) {
			os.write(new byte[] {5});
		}
		assertTrue(imageFile(123L).exists());
		try (InputStream is = resolver.openInputStream(uri)) {
			assertEquals(5, is.read());
			assertEquals(-1, is.read());
		}
		CountDataUtils.delteImage(context(), 123L, CountDataUtils.NORMAL_FILE);
		assertFalse(imageFile(123L).exists());
		try {
			resolver.openInputStream(uri);
			fail("a deleted image opens");
		} catch (FileNotFoundException expected) {
		}
		try {
			// %2F keeps the slashes inside one segment; the decoded path climbs out of IMAGEDIR
			// and the open is refused.
			resolver.openOutputStream(Uri.withAppendedPath(CountDataProvider.CONTENT_URI, "..%2F..%2Fescape.png"), "w");
			fail("a path outside the image folder opens");
		} catch (FileNotFoundException expected) {
		}
	}
}
