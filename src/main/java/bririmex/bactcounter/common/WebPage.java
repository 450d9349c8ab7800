/*
 * Returns two fixed web addresses, the site root and its privacy page, parsed into Uri objects on
 * each call.
 */
package bririmex.bactcounter.common;

import android.net.Uri;

public class WebPage {
	
	private static String ECOBIO_URI = "https://www.company.example/";
	private static String ECOBIO_PRIVACY_URI = "https://www.company.example/?page_id=236";
	
	public Uri getEcobioUri() {
		return Uri.parse(ECOBIO_URI);
	}

	public Uri getEcobioPrivacyUri() {
		return Uri.parse(ECOBIO_PRIVACY_URI);
	}
}
