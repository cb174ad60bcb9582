// Stands in for com.facebook.android.Facebook of the old Facebook Android SDK (not served by any registry).
// Sign-in is plain: authorize grants a local token, reported once the caller has returned. Graph requests go to the local GraphServer.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	/** How long a granted token lasts, in seconds (the sign-in reports it as expires_in). */
	static final long TOKEN_LIFETIME_SECONDS = 60L * 24 * 60 * 60;

	private String mAccessToken;
	private long mAccessExpires;

	/** The app id names the app to Facebook; the local server serves this app alone. */
	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Signs the device's user in with the asked permissions and reports the token like the
	 * sign-in dialog would, after the caller has returned.
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String token = GraphServer.signIn(permissions);
				setAccessToken(token);
				setAccessExpires(System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
				Bundle values = new Bundle();
				values.putString("access_token", token);
				values.putString("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
				listener.onComplete(values);
			}
		});
	}

	/**
	 * The stand-in's sign-in starts no activity, so no activity result belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sends one Graph API request with this session's token and returns the answer's body.
	 */
	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new java.io.InterruptedIOException("request interrupted");
		}
		return GraphServer.answer(mAccessToken, graphPath, params, httpMethod);
	}

	/** Revokes the token on the server and forgets it. */
	void logout() {
		GraphServer.signOut(mAccessToken);
		setAccessToken(null);
		setAccessExpires(0);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
