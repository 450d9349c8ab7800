/*
 * Abstract base for entry readers that holds an Android Context, a run flag, and the last error
 * text. Subclasses implement getEntry to return a String for an entry name.
 */
package bririmex.bactcounter.filemanager;

import android.content.Context;

public abstract class EntryManager {
	/**
	 * CRLF line terminator, visible within the package for subclasses building entry text.
	 */
	static final String STR_NEW_LINE="\r\n";

	private boolean runableFlag = true;

	private Context context = null;

	/**
	 * Starts empty, so getErrorMessage returns "" rather than null until setErrorMessage is
	 * called.
	 */
	private String errorText="";

	EntryManager(Context prameterContext) {
		setContext(prameterContext);
	}

	public void setContext(Context prameterContext) {
		this.context = prameterContext;
	}
	
	public Context getContext() {
		return this.context;
	}
	
	public void setRunableFlag(boolean rflg) {
		this.runableFlag = rflg;
	}
	
	public boolean isRunable() {
		return this.runableFlag;
	}

	public String getErrorMessage() {
		return errorText;
	}

	public void setErrorMessage(String text) {
		this.errorText = text;
	}

	public abstract String getEntry(String entryName);
}
