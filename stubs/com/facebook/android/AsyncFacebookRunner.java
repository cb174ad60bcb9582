// Stands in for com.facebook.android.AsyncFacebookRunner of the old Facebook Android SDK (not served by any registry).
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs Facebook calls after the caller has returned and reports to a RequestListener on the
 * main thread.
 */
public class AsyncFacebookRunner {

	private final Facebook fb;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(Context context, final RequestListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				fb.logout();
				listener.onComplete("true", null);
			}
		});
	}

	public void request(final String graphPath, final Bundle parameters,
			final RequestListener listener, final Object state) {
		// Runs the request on the main thread, unlike the SDK, whose runner starts a new
		// background thread and calls the listener from that thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(fb.request(graphPath, parameters, "GET"), state);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					listener.onIOException(e, state);
				}
			}
		});
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
