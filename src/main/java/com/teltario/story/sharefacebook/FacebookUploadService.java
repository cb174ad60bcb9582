/*
 * onStartCommand builds the Graph runner from the passed token and a queue of photo URIs, each
 * captioned with the same EXTRA_TEXT when present, then opens the album choice. The flow goes
 * dialog by dialog: a new album is created with POST me/albums, or an existing one is picked from
 * GET me/albums. upload(0) then posts the photos one at a time, each Step's done starting the next
 * index. A failed step shows a dialog whose retry repeats that step, and every cancel ends in
 * stopSelf, whose onDestroy cancels the latest request and drops late answers.
 */
package com.teltario.story.sharefacebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.teltario.story.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the photos that StoryToFacebook hands over ("UploadArray", "AccessToken"). Its dialogs
 * ask for a new or an existing album, show the progress, and offer a retry when a step fails.
 */
public class FacebookUploadService extends Service {

	/**
	 * Created with the service on the main thread; Step.post moves every request outcome onto it
	 * before any dialog is touched.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Kept so that the logout button can copy the original extras into its restart intent.
	 */
	private Intent mIntent;
	private CancelableAsyncFacebookRunner mRunner;
	/** Each request gets its own id, so a finishing request never touches the next one's entries. */
	private int mRequestId;
	/**
	 * Set to null in onDestroy, which Step.post reads as the service being gone, so the late
	 * answer is dropped.
	 */
	private UploadQueue mQueue;
	private Dialog mDialog;
	/**
	 * Kept so that upload can update the same progress dialog for each photo while it stays on
	 * screen.
	 */
	private Dialog mProgressDialog;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With no intent there is nothing to upload, so the service stops at once;
		// START_NOT_STICKY keeps the system from restarting it after it is killed.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		mIntent = intent;
		Facebook fb = new Facebook(StoryToFacebook.API_KEY);
		fb.setAccessToken(intent.getStringExtra("AccessToken"));
		mRunner = new CancelableAsyncFacebookRunner(fb);
		ArrayList<Uri> uris = intent.getParcelableArrayListExtra("UploadArray");
		HashMap<Uri, String> captions = new HashMap<Uri, String>();
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		for (Uri uri : uris) {
			if (text != null)
				captions.put(uri, text);
		}
		mQueue = new UploadQueue(uris, captions);
		showUploadToDialog();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// mRequestId holds the id of the latest request sent.
		if (mRunner != null)
			mRunner.cancel(String.valueOf(mRequestId));
		mQueue = null;
		if (mDialog != null)
			mDialog.dismiss();
		super.onDestroy();
	}

	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			stopSelf();
		}
	};

	/** Replaces the dialog on screen; title 0 means the layout shows its own title. */
	private Dialog showDialog(Dialog dialog, int layout, int title) {
		if (mDialog != null)
			mDialog.dismiss();
		mDialog = dialog;
		// The no-title feature is requested before setContentView because Android rejects feature
		// requests once content is set.
		if (title == 0)
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			dialog.setTitle(title);
		if (layout != 0)
			dialog.setContentView(layout);
		// A system alert window lets a service, which has no activity window, show the dialog.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Cancelling any dialog, e.g. with the back key, ends the whole upload.
		dialog.setOnCancelListener(mCancelListener);
		dialog.show();
		return dialog;
	}

	private void showUploadToDialog() {
		final Dialog d = showDialog(new Dialog(this, R.style.facebook_dialog), R.layout.asus_facebook_upload_to, 0);
		d.findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logs out, then StoryToFacebook starts this share over with a new login.
				Intent logout = new Intent(mIntent);
				logout.setClass(FacebookUploadService.this, StoryToFacebook.class);
				logout.putExtra(StoryToFacebook.LOG_TYPE, StoryToFacebook.LOGOUT);
				logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(logout);
				stopSelf();
			}
		});
		d.findViewById(R.id.upload_to_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		d.findViewById(R.id.upload_to_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new-album choice asks for a name; any other choice loads the existing
				// albums.
				if (((RadioGroup) d.findViewById(R.id.upload_to)).getCheckedRadioButtonId() == R.id.new_album)
					showNewAlbumDialog();
				else
					loadAlbums();
			}
		});
	}

	private void showNewAlbumDialog() {
		final Dialog d = showDialog(new Dialog(this, R.style.facebook_dialog), R.layout.asus_facebook_create_new_album,
				R.string.dialog_title_new_album);
		d.findViewById(R.id.new_album_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		d.findViewById(R.id.new_album_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = ((EditText) d.findViewById(R.id.new_album_name)).getText().toString().trim();
				// A name that is blank after trimming is ignored, and the dialog stays open.
				if (name.length() > 0)
					createAlbum(name);
			}
		});
	}

	private void createAlbum(final String name) {
		Bundle params = new Bundle();
		params.putString("name", name);
		request("me/albums", params, "POST", new Step() {
			@Override
			void done(JSONObject obj) {
				// The new album's id gives the upload path, e.g. id 123 becomes "123/photos".
				mQueue.setTargetPath(obj.optString("id") + "/photos");
				upload(0);
			}

			@Override
			void retry() {
				createAlbum(name);
			}
		});
	}

	private void loadAlbums() {
		request("me/albums", new Bundle(), "GET", new Step() {
			@Override
			void done(JSONObject obj) {
				JSONArray data = obj.optJSONArray("data");
				ArrayList<String> ids = new ArrayList<String>();
				ArrayList<String> names = new ArrayList<String>();
				// ids and names are filled in step, so a list position picks the matching id; a
				// missing or empty data array leads to the empty-album dialog.
				for (int i = 0; data != null && i < data.length(); i++) {
					ids.add(data.optJSONObject(i).optString("id"));
					names.add(data.optJSONObject(i).optString("name"));
				}
				if (ids.isEmpty())
					showAlbumEmptyDialog();
				else
					showExistingAlbumDialog(ids, names);
			}

			@Override
			void retry() {
				loadAlbums();
			}
		});
	}

	private void showAlbumEmptyDialog() {
		AlertDialog d = new AlertDialog.Builder(this, R.style.facebook_dialog)
				.setMessage(R.string.dialog_content_album_empty)
				.setPositiveButton(R.string.btn_create_new, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showNewAlbumDialog();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopSelf();
					}
				}).create();
		showDialog(d, 0, R.string.dialog_title_album_empty);
	}

	private void showExistingAlbumDialog(final ArrayList<String> ids, ArrayList<String> names) {
		Dialog d = showDialog(new Dialog(this, R.style.facebook_dialog), R.layout.asus_facebook_existing_album,
				R.string.dialog_title_existing_album);
		final FacebookAlbumListAdapter adapter = new FacebookAlbumListAdapter(this, names);
		((ListView) d.findViewById(R.id.album_list)).setAdapter(adapter);
		d.findViewById(R.id.album_list_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		d.findViewById(R.id.album_list_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 means no row is picked yet, so OK does nothing; otherwise the selection
				// indexes ids.
				if (adapter.getSelectedId() != -1) {
					mQueue.setTargetPath(ids.get(adapter.getSelectedId()) + "/photos");
					upload(0);
				}
			}
		});
	}

	/** Uploads the photo at index and then the ones after it. */
	private void upload(final int index) {
		ArrayList<Uri> uris = mQueue.getUploadMap();
		// Past the last index the upload is done; an empty queue finishes at once with the same
		// toast.
		if (index >= uris.size()) {
			Toast.makeText(this, R.string.facebook_finish_upload, Toast.LENGTH_LONG).show();
			stopSelf();
			return;
		}
		mQueue.setStartId(index);
		// The progress dialog is rebuilt only when another dialog, such as the failure dialog, has
		// replaced it.
		if (mDialog != mProgressDialog || !mProgressDialog.isShowing())
			mProgressDialog = showDialog(new Dialog(this, R.style.facebook_dialog),
					R.layout.asus_facebook_upload_progress_bar, R.string.asus_facebook);
		((TextView) mProgressDialog.findViewById(R.id.fb_progress_text))
				.setText(getString(R.string.facebook_uploading, index + 1, uris.size()));
		ProgressBar bar = (ProgressBar) mProgressDialog.findViewById(R.id.fb_progress_progressbar);
		bar.setMax(uris.size());
		// Progress counts finished photos: for the 2nd of 5, the text gets 2 and 5 while the bar
		// stands at 1 of 5.
		bar.setProgress(index);

		Step step = new Step() {
			@Override
			void done(JSONObject obj) {
				upload(index + 1);
			}

			@Override
			void retry() {
				upload(index);
			}
		};
		Bundle params = new Bundle();
		try {
			byte[] photo = read(uris.get(index));
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(photo, 0, photo.length, opts);
			// The first decode reads only the size, so the preview is never decoded at full size:
			// e.g. 4000x3000 gives 4000 / 128 = 31, which the decoder rounds down to 16, a 250x187
			// preview; images of 128 px or less get 1.
			opts.inSampleSize = Math.max(1, Math.max(opts.outWidth, opts.outHeight) / 128);
			opts.inJustDecodeBounds = false;
			((ImageView) mProgressDialog.findViewById(R.id.fb_progress_image))
					.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length, opts));
			params.putByteArray("source", photo);
		} catch (IOException e) {
			// A read failure takes the same path as a failed request, so the failure dialog's
			// retry reads the photo again.
			step.onIOException(e, null);
			return;
		}
		String caption = mQueue.getCaptionMap().get(uris.get(index));
		if (caption != null)
			params.putString("message", caption);
		request(mQueue.getTargetUploadPath(), params, "POST", step);
	}

	private byte[] read(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		// A null stream from the resolver becomes a FileNotFoundException and is handled like any
		// other read error.
		if (in == null)
			throw new FileNotFoundException(String.valueOf(uri));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads until read returns -1; the whole photo is held in memory.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private void request(String graphPath, Bundle params, String httpMethod, Step step) {
		// The id is increased before use, so each request gets a new one and mRequestId always
		// names the latest.
		mRunner.request(String.valueOf(++mRequestId), graphPath, params, httpMethod, step, null);
	}

	private void showUploadFailedDialog(final Step step) {
		Dialog d = showDialog(new Dialog(this, R.style.facebook_dialog), R.layout.asus_facebook_upload_failed,
				R.string.dialog_title_upload_failed);
		d.findViewById(R.id.upload_failed_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopSelf();
			}
		});
		d.findViewById(R.id.upload_failed_btn_retry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry reruns the failed step: the same album call, or the upload of the same
				// index.
				step.retry();
			}
		});
	}

	/**
	 * One Graph request: its answer comes back on the main thread to done(), and any failure
	 * offers retry(). Answers that arrive after the service stopped are dropped.
	 */
	private abstract class Step extends AsyncRequestListener {
		abstract void done(JSONObject obj);

		abstract void retry();

		private void post(final JSONObject obj) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread; a null queue means onDestroy has run, so a late
					// answer changes nothing.
					if (mQueue == null)
						return;
					if (obj != null)
						done(obj);
					else
						showUploadFailedDialog(Step.this);
				}
			});
		}

		@Override
		public void onComplete(JSONObject obj, Object state) {
			// AsyncRequestListener sends error answers to onFacebookError, so obj here is a
			// successful reply.
			post(obj);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			post(null);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			post(null);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			post(null);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			post(null);
		}
	}
}
