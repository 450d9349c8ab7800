/*
 * Base activity for ad-slot screens: it adds to ActionBarActivity only a showAdd hook that ignores
 * its layout id.
 */
package bririmex.bactcounter.common;

import android.support.v7.app.ActionBarActivity;

/**
 * Stand-in: the base of screens with an ad slot. No ad service is built in, so showAdd leaves the
 * slot empty.
 */
public class AddActivity extends ActionBarActivity {

	public void showAdd(int layoutId) {
	}
}
