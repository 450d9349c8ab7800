/*
 * Builds and shows three kinds of modal AlertDialog: yes/no confirmation, single-button error, and
 * a title-only notice. Each kind has a short overload that supplies a do-nothing listener and then
 * delegates to the full overload. Dialogs are non-cancelable, so they close only through a button.
 */
package bririmex.bactcounter.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import bririmex.bactcounter.R;

public class CommonDialog {
	
	/**
	 * The No button gets an empty listener, so pressing it just closes the dialog.
	 */
	public void showYesNoDialog(Context context, String message, OnClickListener onYesListenr) {
		showYesNoDialog(context, message, onYesListenr, new OnClickListener() {
			public void onClick(DialogInterface dialog, int witch) {
				// nothing
			}
		});
	}
	
	public void showYesNoDialog(Context context, String message, OnClickListener onYesListenr, OnClickListener onNoListenr) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(R.string.ttlConf);
		// Back and outside taps are ignored, so one of the two listeners always handles the close.
		dlg.setCancelable(false);
		
		String strYes = context.getString(R.string.lbYes);
		String strNo = context.getString(R.string.lbNo);
		
		dlg.setMessage(message);
		dlg.setPositiveButton(strYes, onYesListenr);	//OnClickListener
		dlg.setNegativeButton(strNo, onNoListenr);	//OnClickListener
		dlg.show();	//Screenに表示

	}
	
	public void showErrorMessage(Context context, String message) {
		showErrorMessage(context, message, new OnClickListener() {
			public void onClick(DialogInterface dialog, int witch) {
				// nothing
			}
		});
	}
	
	public void showErrorMessage(Context context, String message, OnClickListener onYesListenr) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		dlg.setTitle(R.string.ttlError);
		
		String strYes = context.getString(R.string.lbYes);
		
		dlg.setCancelable(false);
		dlg.setMessage(message);
		dlg.setPositiveButton(strYes, onYesListenr);
		dlg.show();	//Screenに表示

	}
	
	public void showConfMessage(Context context, String message) {
		showConfMessage(context, message, new OnClickListener() {
			public void onClick(DialogInterface dialog, int witch) {
				// nothing
			}
		});
	}
	
	public void showConfMessage(Context context, String message, OnClickListener onYesListenr) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(context);
		// The message becomes the title and no body is set; the only button reuses the lbYes
		// label.
		dlg.setTitle(message);
		
		String strYes = context.getString(R.string.lbYes);
		
		dlg.setCancelable(false);
		dlg.setPositiveButton(strYes, onYesListenr);
		dlg.show();	//Screenに表示

	}

}
