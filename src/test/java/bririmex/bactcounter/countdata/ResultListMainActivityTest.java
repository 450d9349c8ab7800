package bririmex.bactcounter.countdata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import bririmex.bactcounter.R;

@RunWith(RobolectricTestRunner.class)
public class ResultListMainActivityTest {

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as a launcher does. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		Class<Activity> c = (Class<Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(c, intent).setup();
	}

	@Test
	public void startShowsEmptyGridCountRangeAndFirstStartDialog() throws Exception {
		Activity a = launch().get();
		assertTrue(a instanceof ResultListMainActivity);
		assertEquals("生菌数：0.00e+00 (cfu/ml)", ((TextView) a.findViewById(R.id.txtViableCount)).getText().toString());
		assertEquals("集計対象範囲カウント値： 30 ～ 300", ((TextView) a.findViewById(R.id.txtValidRange)).getText().toString());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(a.findViewById(R.id.btnExport).isEnabled());
		assertFalse(a.findViewById(R.id.btnAllDelete).isEnabled());
	}
}
