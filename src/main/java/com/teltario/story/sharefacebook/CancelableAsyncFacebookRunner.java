/*
 * Runs each Graph API request on its own thread, tracked under an id the caller chooses so that
 * cancel can find it. request stores the thread and a false stop flag under the id before starting
 * it, and cancel sets the flag and interrupts the thread. When the request returns, the worker
 * passes the response to onComplete only if the flag is still false, so a cancelled request ends
 * without that callback.
 */
package com.teltario.story.sharefacebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

public class CancelableAsyncFacebookRunner extends AsyncFacebookRunner{

	/**
	 * Both maps are Hashtables, which synchronize each call, since the worker and caller threads
	 * both use them.
	 */
	private Hashtable<String,Thread> requestThreads;
	private Hashtable<String,Boolean> stopThread;
	Facebook mFb;
	
	private static final String TAG = "Facebook For ASUS";
	Boolean DEBUG = true;
	
	public CancelableAsyncFacebookRunner(Facebook fb) {   
		super(fb);
		mFb = fb;
		requestThreads = new Hashtable<String,Thread>();
		stopThread = new Hashtable<String,Boolean>();
	}
	
	/**
	 * Reusing an id that is still running overwrites its entries, so cancel then reaches only the
	 * newest thread.
	 */
	public void request(final String id, final String graphPath, 
            final Bundle parameters, final String httpMethod,
            final RequestListener listener, final Object state) {
		Thread thread = new Thread() {
			public void run() {
				try {
					String resp = mFb.request(graphPath, parameters, httpMethod);
					requestThreads.remove(id);   
					if (DEBUG)
						Log.i(TAG,"stop= " + stopThread.get(id));
					// skip the callback when the request was cancelled
					if (stopThread.get(id) == false)
						listener.onComplete(resp, state);
					stopThread.remove(id);  
				} catch (FileNotFoundException e) {
					requestThreads.remove(id);   
					listener.onFileNotFoundException(e, state);
				} catch (MalformedURLException e) {
					requestThreads.remove(id);   
					listener.onMalformedURLException(e, state);
				} catch (IOException e) {
					requestThreads.remove(id);   
					listener.onIOException(e, state);
				}
			}
		};
		requestThreads.put(id, thread);
		// Stored before start so the worker always finds an entry when it reads the flag.
		stopThread.put(id, false);
		thread.start();
	}
	
	/**
	 * Does nothing for an id whose request has already returned, since the worker removed it from
	 * requestThreads. Only onComplete is skipped; the listener's exception callbacks can still run
	 * after a cancel.
	 */
	public void cancel(String id) {
		if (requestThreads.containsKey(id)) {
			if (DEBUG)
				Log.i(TAG,"Cancel facebook request id: " + id);
			if (requestThreads.get(id) != null)
				if (DEBUG)
					Log.i(TAG,"contained thread");
			stopThread.put(id, true);
			Thread mThread = requestThreads.get(id);
			if (mThread != null)
				mThread.interrupt();
		}
	}
	
}
