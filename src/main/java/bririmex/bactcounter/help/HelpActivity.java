/*
 * Shows the help layout and nothing else; it keeps no state, has no menu and returns no result.
 */
package bririmex.bactcounter.help;

import android.app.Activity;
import android.os.Bundle;

import bririmex.bactcounter.R;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
