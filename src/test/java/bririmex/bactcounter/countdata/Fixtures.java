/*
 * Shared helpers for the package's Robolectric tests: the application context, draining the main
 * looper, solid-colour bitmaps and PNG files, and records saved through CountDataUtils with their
 * image bytes sent through the provider's openFile.
 */
package bririmex.bactcounter.countdata;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Records and images that the tests start from, written through the app's own provider. */
class Fixtures {

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs queued main-looper work, such as observer callbacks and posted UI updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap plate(int width, int height, int color) {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		return bmp;
	}

	static File writePng(File file, Bitmap bmp) throws Exception {
		// Creates missing folders first, so callers may name any path.
		file.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	/** A record as the counter saves it; with an image, a plate PNG is written at its image URI. */
	static void record(long date, String memo, long count, long rate1, long rate2, double volume, String flag,
			boolean withImage) throws Exception {
		Uri image = null;
		if (withImage) {
			image = CountDataUtils.makeUri(date);
			// The provider opens a "w" request truncated, so a rewritten date replaces its old
			// image.
			try (OutputStream os = context().getContentResolver().openOutputStream(image, "w")) {
				plate(40, 30, 0xFF336699).compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		}
		// createContents takes the two rates before the count, unlike record's own parameter
		// order.
		CountDataUtils.createContents(context(), date, memo, rate1, rate2, count, volume, image, "", flag);
	}

	static File imageFile(long date) {
		// Only right after the provider's onCreate has set IMAGEDIR.
		return new File(CountDataProvider.IMAGEDIR + CountDataUtils.IMAGE_FILE_DIR + CountDataUtils.makeFileName(date));
	}
}
