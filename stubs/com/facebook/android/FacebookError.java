// Stands in for com.facebook.android.FacebookError of the old Facebook Android SDK (not served by any registry).
package com.facebook.android;

/**
 * An error answer of the Graph API or of the sign-in.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
