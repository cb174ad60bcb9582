/*
 * save writes every field in one commit, and restore rebuilds a Facebook object from the stored
 * token and expiry, so a session outlives the process. clearSavedSession wipes the file, after
 * which restore returns null. The static sAuthFb is a one-shot handoff: waitForAuthCallback parks
 * an instance, and wakeupForAuthCallback returns it once and clears it.
 */
package com.teltario.story.sharefacebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * The signed-in Facebook user: token and expiry, uid, name and the syncable and publish_stream
 * flags, kept in shared preferences. It also parks the Facebook instance that waits for the
 * authorize result.
 */
public class Session {

	private static final String PREFS = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "access_expires";
	private static final String UID = "uid";
	private static final String NAME = "name";
	private static final String SYNCABLE = "syncable";
	private static final String PUBLISH_STREAM = "publish_stream";

	/**
	 * Static, so it outlives activity instances but only within the process; it is lost if the
	 * process dies.
	 */
	private static Facebook sAuthFb;

	private final Facebook fb;
	private final String uid;
	private final String name;
	private final boolean syncable;
	private final boolean publishStream;

	public Session(Facebook fb, String uid, String name, boolean syncable, boolean publishStream) {
		this.fb = fb;
		this.uid = uid;
		this.name = name;
		this.syncable = syncable;
		this.publishStream = publishStream;
	}

	public Facebook getFb() {
		return fb;
	}

	public String getName() {
		return name;
	}

	public boolean isSyncable() {
		return syncable;
	}

	public boolean isPublishStream() {
		return publishStream;
	}

	public boolean save(Context context) {
		// commit writes synchronously and returns whether the write succeeded.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(TOKEN, fb.getAccessToken())
				.putLong(EXPIRES, fb.getAccessExpires())
				.putString(UID, uid)
				.putString(NAME, name)
				.putBoolean(SYNCABLE, syncable)
				.putBoolean(PUBLISH_STREAM, publishStream)
				.commit();
	}

	/**
	 * Returns the saved session, or null when none is saved.
	 */
	public static Session restore(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The token alone decides whether a session exists; a missing expiry reads as 0, a missing
		// uid and name as null, and missing flags as false.
		String token = prefs.getString(TOKEN, null);
		if (token == null) {
			return null;
		}
		Facebook fb = new Facebook(StoryToFacebook.API_KEY);
		fb.setAccessToken(token);
		fb.setAccessExpires(prefs.getLong(EXPIRES, 0));
		return new Session(fb, prefs.getString(UID, null), prefs.getString(NAME, null),
				prefs.getBoolean(SYNCABLE, false), prefs.getBoolean(PUBLISH_STREAM, false));
	}

	public static void clearSavedSession(Context context) {
		// clear removes every key, including the token, so a later restore returns null.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void waitForAuthCallback(Facebook fb) {
		sAuthFb = fb;
	}

	public static Facebook wakeupForAuthCallback() {
		Facebook fb = sAuthFb;
		sAuthFb = null;
		return fb;
	}
}
