// Stands in for com.facebook.android.DialogError of the old Facebook Android SDK (not served by any registry).
package com.facebook.android;

/**
 * A failure of the sign-in dialog itself.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
