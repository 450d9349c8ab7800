/*
 * Small static helpers: one reads the default display's size in pixels into a new Point, the other
 * enables or disables a button.
 */
package bririmex.bactcounter.common;

import android.app.Activity;
import android.graphics.Point;
import android.widget.Button;

public class DisplayControler {

	public static Point getDisplaySize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static void setButtonToEnable(Button button, boolean enable) {
		button.setEnabled(enable);
	}
}
