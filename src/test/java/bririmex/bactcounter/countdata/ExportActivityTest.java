/*
 * Checks the export screen, opened from the list screen with the sample name "A B". Before each
 * test, shadow external storage is mounted, EntryDataProvider is pointed at its root and at
 * MEDIA_DIR1, and two records are stored, only the first with an image. The export writes on
 * e.thread: the helper joins that thread and then drains the main looper, so the written files and
 * the screen's final state are both ready. Expected files are looked up under MEDIA_EXT plus
 * folder plus name, next to the copy of each record's image file.
 */
package bririmex.bactcounter.countdata;

import static bririmex.bactcounter.countdata.Fixtures.*;
import static bririmex.bactcounter.countdata.ResultListMainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import bririmex.bactcounter.R;
import bririmex.bactcounter.filemanager.EntryDataProvider;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	/**
	 * Two record dates one second apart: the first has an image and valid flag "1", the second has
	 * neither.
	 */
	static final long WITH_IMAGE = 1700000000000L;
	static final long WITHOUT_IMAGE = 1700000001000L;

	@Before
	public void mountedStorageAndTwoRecords() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// exported() reads this same static, so expected paths share the export's storage root.
		EntryDataProvider.MEDIA_EXT = Environment.getExternalStorageDirectory().getPath();
		EntryDataProvider.setMediaDir(EntryDataProvider.MEDIA_DIR1);
		record(WITH_IMAGE, "memo", 50, 1, 3, 0.1, "1", true);
		record(WITHOUT_IMAGE, "other", 20, 2, 4, 0.5, "0", false);
	}

	/** Opens the export screen from the list screen's btnExport, with the sample name "A B". */
	static ExportActivity openExport() throws Exception {
		Activity list = launch().get();
		((EditText) list.findViewById(R.id.txtSampleName)).setText("A B");
		list.findViewById(R.id.btnExport).performClick();
		return Robolectric.buildActivity(ExportActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	static void export(ExportActivity e) throws Exception {
		e.findViewById(R.id.btnExport).performClick();
		answerYes();
		// Waits for the background write; idle then runs the UI updates it posted, such as the
		// progress text.
		e.thread.join();
		idle();
	}

	static String imageName(long date) {
		// "A B" appears as A_B, followed by the record date formatted down to milliseconds.
		return "viablecountA_B" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date) + ".png";
	}

	static File exported(String dir, String name) {
		// Plain concatenation, so the MEDIA_DIR values must carry their own separators.
		return new File(EntryDataProvider.MEDIA_EXT + dir + name);
	}

	@Test
	public void exportWritesTextAndImageCopiesAndAsksBeforeOverwriting() throws Exception {
		ExportActivity e = openExport();
		assertFalse(e.findViewById(R.id.btnMailSend).isEnabled());
		export(e);
		File text = exported(EntryDataProvider.MEDIA_DIR1, "viablecountA_B.txt");
		// One header block, then one line per record. Flag "1" gets ○ and flag "0" gets ×. Rates
		// 1,3 show as 1e+03 and rates 2,4 as 2e+04. The image-less record's line has no file
		// column. The header's 5.00e+05 equals 50 × 1e3 / 0.1, with the flag-0 record left out.
		assertEquals("検体名：A_B\n生菌数：5.00e+05 (cfu/ml)\n\n集計対象範囲カウント値： 30 ～ 300\n"
				+ "コメント,カウント,有効範囲,希釈,試料量,画像ファイル名\n"
				+ "memo,50,○,1e+03,0.10," + imageName(WITH_IMAGE) + "\n"
				+ "other,20,×,2e+04,0.50\n", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
		// The image is copied byte for byte from the provider's file.
		assertArrayEquals(Files.readAllBytes(imageFile(WITH_IMAGE).toPath()),
				Files.readAllBytes(exported(EntryDataProvider.MEDIA_DIR1, imageName(WITH_IMAGE)).toPath()));
		assertEquals(e.getString(R.string.txtExportEndMessage), text(e, R.id.txtWriteingProgress));
		// Mail sending is enabled only once an export has finished.
		assertTrue(e.findViewById(R.id.btnMailSend).isEnabled());

		e.findViewById(R.id.btnExport).performClick();
		// Exporting again into the same folder asks before overwriting.
		answerYes();
		assertEquals("同名のファイルが存在します。上書きしてよろしいですか？", shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void chosenFolderReceivesTheExport() throws Exception {
		ExportActivity e = openExport();
		((Spinner) e.findViewById(R.id.spnExportDirectory)).setSelection(1);
		idle();
		assertEquals(EntryDataProvider.MEDIA_DIR2, text(e, R.id.txtDirectoryName));
		export(e);
		assertTrue(exported(EntryDataProvider.MEDIA_DIR2, "viablecountA_B.txt").exists());
		assertTrue(exported(EntryDataProvider.MEDIA_DIR2, imageName(WITH_IMAGE)).exists());
		assertFalse(exported(EntryDataProvider.MEDIA_DIR1, "viablecountA_B.txt").exists());
	}

	@Test
	public void unmountedStorageShowsTheStorageError() throws Exception {
		ExportActivity e = openExport();
		// Storage is unmounted after the screen opened, so the check happens when the button is
		// pressed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		e.findViewById(R.id.btnExport).performClick();
		assertEquals(e.getString(R.string.txtCheckStorageMedia), shadowOf(latestDialog()).getMessage().toString());
		assertFalse(exported(EntryDataProvider.MEDIA_DIR1, "viablecountA_B.txt").exists());
	}

	@Test
	public void mailCarriesSubjectTextAndImagesOrSaysThereIsNothing() throws Exception {
		ExportActivity e = openExport();
		export(e);
		e.findViewById(R.id.btnMailSend).performClick();
		answerYes();
		// The mail intent is wrapped in a chooser.
		Intent mail = shadowOf(e).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("【生菌数カウンタ】A_B", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("検体名：A_B\n"));
		ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the record with an image contributes an attachment, and it points at the exported
		// copy.
		assertEquals(Arrays.asList(Uri.fromFile(exported(EntryDataProvider.MEDIA_DIR1, imageName(WITH_IMAGE)))), streams);

		CountDataUtils.deleteContens(e, WITH_IMAGE);
		CountDataUtils.deleteContens(e, WITHOUT_IMAGE);
		// With both records gone, an export screen built without extras has nothing to send.
		ExportActivity empty = Robolectric.buildActivity(ExportActivity.class).setup().get();
		empty.findViewById(R.id.btnMailSend).performClick();
		answerYes();
		assertEquals("送信するデータがありません。[書出]ボタンを押してデータを書きだしてから送信してください。",
				shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void deleteRemovesOnlyTheExportFiles() throws Exception {
		ExportActivity e = openExport();
		export(e);
		File other = exported(EntryDataProvider.MEDIA_DIR1, "notes.txt");
		// An unrelated file in the same folder must survive the delete.
		assertTrue(other.createNewFile());
		e.findViewById(R.id.btnDeleteFile).performClick();
		answerYes();
		assertFalse(exported(EntryDataProvider.MEDIA_DIR1, "viablecountA_B.txt").exists());
		assertFalse(exported(EntryDataProvider.MEDIA_DIR1, imageName(WITH_IMAGE)).exists());
		assertTrue(other.exists());
	}

	@Test
	public void returnClosesTheExportScreen() throws Exception {
		ExportActivity e = openExport();
		e.findViewById(R.id.btnReturn).performClick();
		assertTrue(e.isFinishing());
	}
}
