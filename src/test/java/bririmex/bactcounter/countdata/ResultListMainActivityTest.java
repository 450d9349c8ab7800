/*
 * Tests the list screen and supplies helpers that the counter and export tests import statically.
 * launch resolves the launcher activity through the package manager, so tests follow the manifest
 * and not a hard-coded class. The tests cover the viable-count and range labels, the record grid,
 * dialogs, menu items, link intents, the intent that opens the export screen, and the handling of
 * images shared in from other apps. Records come from Fixtures.record, which writes through the
 * provider.
 */
package bririmex.bactcounter.countdata;

import static bririmex.bactcounter.countdata.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import bririmex.bactcounter.R;
import bririmex.bactcounter.help.HelpActivity;

@RunWith(RobolectricTestRunner.class)
public class ResultListMainActivityTest {

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as a launcher does. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch() throws Exception {
		// setPackage limits resolution to this app's own activities.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<Activity> c = (Class<Activity>) Class.forName(info.activityInfo.name);
		// setup brings the activity to resumed, so the first-start dialog and grid exist on
		// return.
		return Robolectric.buildActivity(c, intent).setup();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog latestDialog() {
		// The most recent dialog from any activity in the test; the cast fails if that dialog is
		// not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void answerYes() {
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's effects, such as provider writes and list refreshes, run before the
		// caller asserts.
		idle();
	}

	static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.GridView01);
	}

	@Test
	public void startShowsEmptyGridCountRangeAndFirstStartDialog() throws Exception {
		Activity a = launch().get();
		assertTrue(a instanceof ResultListMainActivity);
		// No records gives a viable count of zero.
		assertEquals("生菌数：0.00e+00 (cfu/ml)", text(a, R.id.txtViableCount));
		// The default colony range is 30 to 300.
		assertEquals("集計対象範囲カウント値： 30 ～ 300", text(a, R.id.txtValidRange));
		assertEquals(0, grid(a).getAdapter().getCount());
		AlertDialog first = latestDialog();
		assertTrue(first.isShowing());
		// Export and delete-all stay disabled while the grid is empty.
		assertFalse(a.findViewById(R.id.btnExport).isEnabled());
		assertFalse(a.findViewById(R.id.btnAllDelete).isEnabled());

		// The confirmation shows on the very first start only.
		launch();
		// The second launch shows no new dialog, so the latest one is still the first.
		assertSame(first, latestDialog());
	}

	@Test
	public void newCountOpensCounterWithNewDateAndWarnsAtHundredRecords() throws Exception {
		for (int i = 0; i < 100; i++) {
			record(1000L + i, "m", 50, 1, 3, 0.1, "1", false);
		}
		Activity a = launch().get();
		long before = System.currentTimeMillis();
		a.findViewById(R.id.btnBactCounter).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BactCounterActivity.class.getName(), started.getComponent().getClassName());
		// A new count carries the current time as its date extra.
		assertTrue(started.getLongExtra("date", 0) >= before);
		// With 100 records already stored, the counter still opens, but a list-full toast appears.
		assertEquals(a.getString(R.string.toastListMaxError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapOnRecordOpensCounterOnItsDate() throws Exception {
		record(1000L, "first", 50, 1, 3, 0.1, "1", false);
		record(2000L, "second", 60, 1, 3, 0.1, "1", false);
		Activity a = launch().get();
		GridView grid = grid(a);
		// Position 1 is the record dated 2000, and the counter is opened on that date.
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(BactCounterActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2000L, started.getLongExtra("date", 0));
	}

	@Test
	public void longPressDeletesThatRecordAndItsImageOnly() throws Exception {
		record(1000L, "first", 50, 1, 3, 0.1, "1", true);
		record(2000L, "second", 60, 1, 3, 0.1, "1", true);
		Activity a = launch().get();
		GridView grid = grid(a);
		// The long-press listener is called directly; the record is removed only after the
		// confirmation.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, grid.getAdapter().getItemId(0));
		answerYes();
		assertNull(CountDataUtils.getCountData(a, 1000L));
		assertFalse(imageFile(1000L).exists());
		assertNotNull(CountDataUtils.getCountData(a, 2000L));
		assertTrue(imageFile(2000L).exists());
		// The other record, its image and its grid cell remain.
		assertEquals(1, grid(a).getAdapter().getCount());
	}

	@Test
	public void deleteAllRemovesEveryRowAndImage() throws Exception {
		record(1000L, "first", 50, 1, 3, 0.1, "1", true);
		record(2000L, "second", 60, 1, 3, 0.1, "1", true);
		Activity a = launch().get();
		assertTrue(a.findViewById(R.id.btnAllDelete).isEnabled());
		a.findViewById(R.id.btnAllDelete).performClick();
		answerYes();
		assertEquals(0, grid(a).getAdapter().getCount());
		assertFalse(imageFile(1000L).exists());
		assertFalse(imageFile(2000L).exists());
		// Once the list is empty, both buttons are disabled again.
		assertFalse(a.findViewById(R.id.btnAllDelete).isEnabled());
		assertFalse(a.findViewById(R.id.btnExport).isEnabled());
	}

	@Test
	public void viableCountAveragesValidRecordsAndRefreshesOnChange() throws Exception {
		ActivityController<Activity> screen = launch();
		Activity a = screen.get();
		// Records added after launch reach the screen through its change observer, which the idle
		// below lets run.
		record(1000L, "a", 50, 1, 3, 0.1, "1", false);
		record(2000L, "b", 100, 1, 3, 0.1, "1", false);
		record(3000L, "c", 900, 9, 9, 0.05, "0", false);
		idle();
		// 50 × 1e3 / 0.1 = 5e5 and 100 × 1e3 / 0.1 = 1e6 average to 7.5e5; record c has flag "0"
		// and is left out.
		assertEquals("生菌数：7.50e+05 (cfu/ml)", text(a, R.id.txtViableCount));
		assertEquals(3, grid(a).getAdapter().getCount());
		assertTrue(a.findViewById(R.id.btnExport).isEnabled());

		// A closed screen no longer watches the records.
		screen.pause().stop().destroy();
		record(4000L, "d", 900, 1, 3, 0.1, "1", false);
		idle();
		assertEquals("生菌数：7.50e+05 (cfu/ml)", text(a, R.id.txtViableCount));
	}

	@Test
	public void colonyRangeIsSwappedWhenReversedAndKeptOnBadInput() throws Exception {
		Activity a = launch().get();
		shadowOf(a).clickMenuItem(R.id.action_settings_config);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.txtColonyCountMin)).setText("300");
		((EditText) dialog.findViewById(R.id.txtColonyCountMax)).setText("20");
		answerYes();
		// A minimum above the maximum is swapped, so 300 and 20 become 20 to 300.
		assertEquals("集計対象範囲カウント値： 20 ～ 300", text(a, R.id.txtValidRange));

		shadowOf(a).clickMenuItem(R.id.action_settings_config);
		dialog = latestDialog();
		// The dialog opens on the stored values.
		assertEquals("20", ((EditText) dialog.findViewById(R.id.txtColonyCountMin)).getText().toString());
		((EditText) dialog.findViewById(R.id.txtColonyCountMax)).setText("abc");
		answerYes();
		// A non-numeric maximum is rejected, and both stored bounds keep their old values.
		assertEquals("集計対象範囲カウント値： 20 ～ 300", text(a, R.id.txtValidRange));
		ConfFileManager conf = new ConfFileManager(a);
		assertEquals(20, conf.readColonyRangeMin());
		assertEquals(300, conf.readColonyRangeMax());
	}

	@Test
	public void sampleNameIsSavedTrimmedOnCloseAndShownAtNextStart() throws Exception {
		Activity a = launch().get();
		((EditText) a.findViewById(R.id.txtSampleName)).setText("  A B  ");
		a.findViewById(R.id.btnEnd).performClick();
		assertTrue(a.isFinishing());
		// The end button saves the name trimmed, and the next start shows it.
		assertEquals("A B", text(launch().get(), R.id.txtSampleName));

		Activity b = launch().get();
		((EditText) b.findViewById(R.id.txtSampleName)).setText("C");
		b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key saves the name as well before finishing.
		assertTrue(b.isFinishing());
		assertEquals("C", text(launch().get(), R.id.txtSampleName));
	}

	@Test
	public void menuShowsIntroAndConfirmationOpensHelpAndEnds() throws Exception {
		Activity a = launch().get();
		shadowOf(a).clickMenuItem(R.id.action_settings_intro);
		assertEquals(a.getString(R.string.txtIntroTitle), shadowOf(latestDialog()).getTitle().toString());
		shadowOf(a).clickMenuItem(R.id.action_settings_conf);
		assertEquals(a.getString(R.string.txtConfTitle), shadowOf(latestDialog()).getTitle().toString());
		// The confirmation reopened from the menu is shown again.
		assertTrue(latestDialog().isShowing());

		shadowOf(a).clickMenuItem(R.id.action_settings_help);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		ViewGroup content = (ViewGroup) helpScreen.findViewById(android.R.id.content);
		// The help text is the first child of the layout's root view.
		TextView helpText = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(a.getString(R.string.txtHelp), helpText.getText().toString());

		shadowOf(a).clickMenuItem(R.id.action_settings_end);
		assertTrue(a.isFinishing());
	}

	@Test
	public void webLinksOpenCompanyAndPrivacyPages() throws Exception {
		Activity a = launch().get();
		a.findViewById(R.id.lbCopyright).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.company.example/", web.getDataString());
		a.findViewById(R.id.lbWebpage).performClick();
		assertEquals("https://www.company.example/", shadowOf(a).getNextStartedActivity().getDataString());
		a.findViewById(R.id.lbPrivacy).performClick();
		assertEquals("https://www.company.example/?page_id=236", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void exportOpensExportScreenWithNameCountAndRange() throws Exception {
		record(1000L, "a", 50, 1, 3, 0.1, "1", false);
		Activity a = launch().get();
		((EditText) a.findViewById(R.id.txtSampleName)).setText("A B");
		a.findViewById(R.id.btnExport).performClick();
		Intent export = shadowOf(a).getNextStartedActivity();
		assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
		// The sample name is passed as typed; the underscore form appears only in exported names.
		assertEquals("A B", export.getStringExtra("samplename"));
		// The viable count and range are passed as the same strings the list displays.
		assertEquals("生菌数：5.00e+05 (cfu/ml)", export.getStringExtra("viablecount"));
		assertEquals("集計対象範囲カウント値： 30 ～ 300", export.getStringExtra("range"));
	}

	@Test
	public void sharedImageOpensCounterAndListClosesUnlessCounterReturnsToList() throws Exception {
		Uri image = Uri.parse("file:///sdcard/plate.png");
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image)
				.setPackage(context().getPackageName());
		ResolveInfo info = context().getPackageManager().resolveActivity(send, 0);
		// The manifest routes a shared image to the list activity.
		assertEquals(ResultListMainActivity.class.getName(), info.activityInfo.name);

		Activity a = Robolectric.buildActivity(ResultListMainActivity.class, send).setup().get();
		Intent counter = shadowOf(a).getNextStartedActivity();
		// The list forwards the shared stream to the counter at once.
		assertEquals(image, counter.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(a).receiveResult(counter, BactCounterActivity.ACTION_RESULT_LISTMAIN, new Intent());
		// ACTION_RESULT_LISTMAIN keeps the list open, while any other result closes it.
		assertFalse(a.isFinishing());
		shadowOf(a).receiveResult(counter, Activity.RESULT_OK, new Intent());
		assertTrue(a.isFinishing());
	}
}
