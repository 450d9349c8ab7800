/*
 * Drives the counting screen end to end under Robolectric. Most tests launch the list screen,
 * click its new-count button and build the counter from the intent the list started, so the
 * counter gets the same extras it gets in use. Gallery, camera and editor answers are faked by
 * writing PNG plates to files and feeding results back through the shadow activity. Taps go
 * straight to the StampImageView. Outcomes are read from its point list, the count label, the
 * valid checkbox, played tones, toasts, dialogs and the provider's table.
 */
package bririmex.bactcounter.countdata;

import static bririmex.bactcounter.countdata.Fixtures.*;
import static bririmex.bactcounter.countdata.ResultListMainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;

import bririmex.bactcounter.R;

@RunWith(RobolectricTestRunner.class)
public class BactCounterActivityTest {

	/**
	 * Opaque blue in Android's ARGB packing; it is the picked plate's colour and is also checked
	 * at the saved image's far corner.
	 */
	static final int PLATE = 0xFF0000FF;

	/**
	 * Set by openCounter and kept so tests can inspect the list screen after the counter closes.
	 */
	Activity list;

	/** Opens the counter the way the list screen's btnBactCounter does. */
	BactCounterActivity openCounter() throws Exception {
		list = launch().get();
		list.findViewById(R.id.btnBactCounter).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// activity is seen only once.
		return counterFor(shadowOf(list).getNextStartedActivity());
	}

	static BactCounterActivity counterFor(Intent intent) {
		// setup drives the activity through create, start and resume, so its views and listeners
		// exist before the test touches them.
		return Robolectric.buildActivity(BactCounterActivity.class, intent).setup().get();
	}

	/** Plays the gallery: answers the counter's ACTION_GET_CONTENT with a 200×150 plate image. */
	static void pick(BactCounterActivity c, int color) throws Exception {
		c.findViewById(R.id.btnPicture).performClick();
		IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// The colour is part of the file name, so plates of different colours never overwrite each
		// other's file.
		File png = writePng(new File(context().getCacheDir(), "picked" + color + ".png"), plate(200, 150, color));
		shadowOf(c).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// Runs the main-looper work the result posted, so the decoded bitmap is in the view before
		// the caller asserts.
		idle();
	}

	static StampImageView image(Activity c) {
		return (StampImageView) c.findViewById(R.id.ImageView01);
	}

	static void tap(Activity c, float x, float y) {
		// A down and an up at the same spot with zero timestamps; x and y are in the image view's
		// own coordinates.
		image(c).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		image(c).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	static String count(Activity c) {
		return text(c, R.id.txtBactCount);
	}

	static boolean valid(Activity c) {
		return ((CheckBox) c.findViewById(R.id.chkValidFlag)).isChecked();
	}

	static StampImageView.TypePoint lastPoint(Activity c) {
		// Throws if no stamp has been placed yet.
		return image(c).getPoints().get(image(c).getPoints().size() - 1);
	}

	static String dialogTitle() {
		return shadowOf(latestDialog()).getTitle().toString();
	}

	@Test
	public void pickedImageLoadsReplacingAsksAndCancelSaysNothingWasTaken() throws Exception {
		BactCounterActivity c = openCounter();
		// The point-settings button stays hidden until an image is loaded.
		assertEquals(View.INVISIBLE, c.findViewById(R.id.btnSelectPoint).getVisibility());
		pick(c, PLATE);
		Bitmap shown = (Bitmap) image(c).getTag();
		assertEquals(CountDataUtils.getSaveFitSize(), shown.getWidth());
		// The width is fitted to getSaveFitSize and the height keeps the 200:150 ratio, for
		// example a width of 400 gives 150·400/200 = 300.
		assertEquals(150 * shown.getWidth() / 200, shown.getHeight());
		assertEquals(View.VISIBLE, c.findViewById(R.id.btnSelectPoint).getVisibility());
		// The picture button's label changes once an image is present.
		assertEquals("再取込", text(c, R.id.btnPicture));

		c.findViewById(R.id.btnPicture).performClick();
		// With an image already loaded, a second pick asks for confirmation before the gallery is
		// opened.
		assertEquals("既存の画像がある場合は上書きされます。カウント値は初期化されます。", dialogTitle());
		answerYes();
		IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
		// A cancelled gallery result gives the nothing-was-taken dialog.
		shadowOf(c).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("画像は取得されませんでした。", dialogTitle());

		c.findViewById(R.id.btnPicture).performClick();
		answerYes();
		request = shadowOf(c).getNextStartedActivityForResult();
		// RESULT_OK without a data URI is treated the same as a cancel.
		shadowOf(c).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		assertEquals("画像は取得されませんでした。", dialogTitle());
	}

	@Test
	public void cameraPhotoWrittenToTheGivenFileIsLoaded() throws Exception {
		BactCounterActivity c = openCounter();
		c.findViewById(R.id.btnCamera).performClick();
		IntentForResult request = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// The counter names the output file in EXTRA_OUTPUT. The test writes there as a camera app
		// would and returns no data, so the image can only come from that file.
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		writePng(new File(output.getPath()), plate(200, 150, Color.GREEN));
		shadowOf(c).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(Color.GREEN, ((Bitmap) image(c).getTag()).getPixel(10, 10));
		assertEquals("再撮影", text(c, R.id.btnCamera));
	}

	@Test
	public void tapsAreNumberedCountedBeepedAndCheckedAgainstTheColonyRange() throws Exception {
		BactCounterActivity c = openCounter();
		tap(c, 50, 50);
		// A tap before any image is loaded is not counted.
		assertEquals("0", count(c));
		pick(c, PLATE);
		tap(c, 50, 50);
		tap(c, 60, 60);
		tap(c, 70, 70);
		assertEquals("3", count(c));
		assertEquals(3, lastPoint(c).enumCount.intValue());
		// Stamps are numbered from 1 upward in tap order.
		assertEquals(1, image(c).getPoints().get(0).enumCount.intValue());
		// Three colonies lie below the list screen's default range of 30 to 300, so the valid box
		// stays clear.
		assertFalse(valid(c));
		// One tone is played for each counted tap.
		assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

		// With the range set to 1..10, validity is rechecked at the next counted tap: undo leaves
		// 2, the tap brings the count back to 3, and 3 is inside the range.
		new ConfFileManager(c).writeColonyRangeMin(1);
		new ConfFileManager(c).writeColonyRangeMax(10);
		c.findViewById(R.id.btnUndoImage).performClick();
		tap(c, 70, 70);
		assertTrue(valid(c));

		// Next number 999: the tap is still accepted and shows 999, but the following tap is
		// refused with the max-count toast and the count stays at 999.
		image(c).setEnumInitCount(999);
		tap(c, 80, 80);
		assertEquals("999", count(c));
		tap(c, 90, 90);
		assertEquals("999", count(c));
		assertEquals(c.getString(R.string.toastCountMaxError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void undoRemovesTheLastStampAndItsNumber() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		// Undo is disabled while there is no stamp to remove.
		assertFalse(c.findViewById(R.id.btnUndoImage).isEnabled());
		tap(c, 50, 50);
		tap(c, 60, 60);
		tap(c, 70, 70);
		c.findViewById(R.id.btnUndoImage).performClick();
		assertEquals("2", count(c));
		tap(c, 80, 80);
		// After the third stamp is undone, its number 3 is handed out again.
		assertEquals(3, lastPoint(c).enumCount.intValue());
	}

	@Test
	public void counterSwitchStopsAndRestartsCounting() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		assertEquals(c.getString(R.string.txtSwitchOn), text(c, R.id.btnCounterSwitch));
		c.findViewById(R.id.btnCounterSwitch).performClick();
		assertEquals(c.getString(R.string.txtSwitchOff), text(c, R.id.btnCounterSwitch));
		// While the switch is off, taps place nothing and the count stays 0.
		tap(c, 50, 50);
		assertEquals("0", count(c));
		c.findViewById(R.id.btnCounterSwitch).performClick();
		tap(c, 50, 50);
		assertEquals("1", count(c));
	}

	static void pointSettings(Activity c, String next, int sizeId) {
		// Opens the point dialog, types the next stamp number, picks a size radio button and
		// confirms with the positive button.
		c.findViewById(R.id.btnSelectPoint).performClick();
		((EditText) latestDialog().findViewById(R.id.editStampEnumInit)).setText(next);
		((RadioButton) latestDialog().findViewById(sizeId)).setChecked(true);
		answerYes();
	}

	@Test
	public void stampSettingsSetNextNumberAndSize() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		pointSettings(c, "5", R.id.rbStampLarge);
		tap(c, 50, 50);
		assertEquals(5, lastPoint(c).enumCount.intValue());
		// A large stamp is 32 and a small one 16.
		assertEquals(32, lastPoint(c).stampSize);
		pointSettings(c, "", R.id.rbStampSmall);
		tap(c, 60, 60);
		// An empty next number and "0" both make numbering restart at 1.
		assertEquals(1, lastPoint(c).enumCount.intValue());
		assertEquals(16, lastPoint(c).stampSize);
		pointSettings(c, "0", R.id.rbStampSmall);
		tap(c, 70, 70);
		assertEquals(1, lastPoint(c).enumCount.intValue());
	}

	@Test
	public void colourDialogSetsStampTextAndBackgroundColours() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		c.findViewById(R.id.btnInputColor).performClick();
		((RadioButton) latestDialog().findViewById(R.id.rbGreen)).setChecked(true);
		((RadioButton) latestDialog().findViewById(R.id.rbBackColorWhite)).setChecked(true);
		answerYes();
		// The colour button's text takes the chosen stamp colour; each new point stores both the
		// text colour and the background colour.
		assertEquals(Color.GREEN, ((Button) c.findViewById(R.id.btnInputColor)).getCurrentTextColor());
		tap(c, 50, 50);
		assertEquals(Color.GREEN, lastPoint(c).color);
		assertEquals(Color.WHITE, lastPoint(c).backColor);
	}

	static void select(Activity c, int spinnerId, String value) {
		Spinner spinner = (Spinner) c.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Items are matched by equals against the text. No match leaves the selection
			// unchanged, and with duplicates the last match wins.
			if (value.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}

	/** Counts three colonies on a picked plate and saves them as the record of this counter. */
	BactCounterActivity countAndSave() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		tap(c, 100, 100);
		tap(c, 150, 120);
		tap(c, 200, 140);
		// Spinner values are chosen by their displayed text, so the sample volume is the string
		// "0.10", not a number.
		select(c, R.id.spnDilutionRate1, "5");
		select(c, R.id.spnDilutionRate2, "3");
		select(c, R.id.spnSampleVolume, "0.10");
		((EditText) c.findViewById(R.id.txtMemoContent)).setText("memo");
		c.findViewById(R.id.btnSaveExit).performClick();
		// Lets the save and the list's refresh finish before the caller inspects either screen.
		idle();
		return c;
	}

	@Test
	public void saveWritesTheStampedImageAndTheRecordThatTheListShows() throws Exception {
		BactCounterActivity c = countAndSave();
		// Saving closes the counter with RESULT_OK, and the list then holds exactly one record.
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		GridView grid = grid(list);
		assertEquals(1, grid.getAdapter().getCount());
		// The date is read back from the provider because the counter, not the test, chose it.
		long date = dateOfFirstRecord();
		CountData data = CountDataUtils.getCountData(c, date);
		assertEquals("memo", data.contents);
		assertEquals(3, data.bactcount);
		assertEquals(5, data.dilutionRate1);
		assertEquals(3, data.dilutionRate2);
		assertEquals(0.1, data.sampleVolume, 1e-9);
		assertEquals("0", data.validFlag);
		// The record points at the provider URI built from its own date.
		assertEquals(CountDataUtils.makeUri(date).toString(), data.imageurl);

		Bitmap saved = BitmapFactory.decodeFile(imageFile(date).getPath());
		// The saved image can differ in size from the view, so view coordinates are scaled. For
		// example, a 400-wide view and an 800-wide file give a ratio of 2, and the first tap at
		// (100,100) is checked at (200,200).
		float ratio = (float) saved.getWidth() / image(c).getWidth();
		assertEquals(Color.WHITE, saved.getPixel((int) (3 * ratio), (int) (20 * ratio)));
		assertEquals(Color.RED, saved.getPixel((int) (100 * ratio), (int) (100 * ratio)));
		// White near the top-left, red where the first stamp landed, and the untouched plate
		// colour at the far corner.
		assertEquals(PLATE, saved.getPixel(saved.getWidth() - 2, saved.getHeight() - 2));
	}

	@Test
	public void counterOpenedWithoutADateKeepsEachNewRecord() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Started without a date extra and saved at once with no image or taps.
			counterFor(new Intent(context(), BactCounterActivity.class)).findViewById(R.id.btnSaveExit).performClick();
			// Keeps the second save from sharing the first one's millisecond.
			android.os.SystemClock.sleep(5);
		}
		try (android.database.Cursor cur = context().getContentResolver().query(CountDataProvider.CONTENT_URI,
				null, null, null, null)) {
			assertEquals(2, cur.getCount());
		}
	}

	static long dateOfFirstRecord() {
		try (android.database.Cursor cur = context().getContentResolver().query(CountDataProvider.CONTENT_URI,
				null, null, null, "DATE")) {
			cur.moveToFirst();
			return cur.getLong(cur.getColumnIndex("DATE"));
		}
	}

	@Test
	public void cancelAndBackAskThenCloseWithoutSaving() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		tap(c, 50, 50);
		// Back asks for confirmation; the negative button keeps the counter open.
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(c.getString(R.string.txtCancelTitle), dialogTitle());
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(c.isFinishing());
		c.findViewById(R.id.btnCancel).performClick();
		answerYes();
		assertTrue(c.isFinishing());
		// Cancelling after a confirmation closes the counter and stores nothing.
		assertEquals(0, grid(list).getAdapter().getCount());
	}

	@Test
	public void reopenedRecordShowsItsValuesAndCountsOnFromItsCount() throws Exception {
		countAndSave();
		GridView grid = grid(list);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		BactCounterActivity c = counterFor(shadowOf(list).getNextStartedActivity());
		assertEquals("memo", text(c, R.id.txtMemoContent));
		assertEquals("5", ((Spinner) c.findViewById(R.id.spnDilutionRate1)).getSelectedItem());
		assertEquals("3", ((Spinner) c.findViewById(R.id.spnDilutionRate2)).getSelectedItem());
		assertEquals("0.10", ((Spinner) c.findViewById(R.id.spnSampleVolume)).getSelectedItem());
		assertFalse(valid(c));
		assertNotNull(image(c).getTag());
		// A reopened record starts with counting switched off.
		assertEquals(c.getString(R.string.txtSwitchOff), text(c, R.id.btnCounterSwitch));
		c.findViewById(R.id.btnCounterSwitch).performClick();
		tap(c, 50, 50);
		// Numbering continues from the saved count of 3, so the next stamp is 4.
		assertEquals(4, lastPoint(c).enumCount.intValue());
		assertEquals("4", count(c));
	}

	@Test
	public void menuSharesEditsAndReturnsToTheList() throws Exception {
		BactCounterActivity c = openCounter();
		pick(c, PLATE);
		((EditText) c.findViewById(R.id.txtMemoContent)).setText("memo");

		shadowOf(c).clickMenuItem(R.id.action_send_image);
		// Share actions are wrapped in a chooser, and the real intent sits in its EXTRA_INTENT.
		Intent share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri sent = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stamped image is written to a file before it is offered for sharing.
		assertTrue(new File(sent.getPath()).exists());

		shadowOf(c).clickMenuItem(R.id.action_send_text);
		share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals("memo", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(c).clickMenuItem(R.id.action_send_text_image);
		share = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("memo", share.getStringExtra(Intent.EXTRA_TEXT));
		// Text-and-image sharing reuses the same image URI as image-only sharing.
		assertEquals(sent, share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(c).clickMenuItem(R.id.action_edit_image);
		IntentForResult edit = shadowOf(c).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, ((Intent) edit.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File edited = writePng(new File(context().getCacheDir(), "edited.png"), plate(200, 150, Color.GREEN));
		shadowOf(c).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));
		// The edited file replaces the shown image.
		assertEquals(Color.GREEN, ((Bitmap) image(c).getTag()).getPixel(10, 10));

		shadowOf(c).clickMenuItem(R.id.action_return_list);
		assertEquals(c.getString(R.string.txtReturnListMain), dialogTitle());
		answerYes();
		assertTrue(c.isFinishing());
		// Returning to the list finishes with ACTION_RESULT_LISTMAIN instead of RESULT_OK.
		assertEquals(BactCounterActivity.ACTION_RESULT_LISTMAIN, shadowOf(c).getResultCode());
	}
}
