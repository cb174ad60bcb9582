/*
 * Handles share intents carrying image streams as well as explicit login and logout requests
 * marked by the LOG_TYPE extra, and ends itself once the request is handed off or fails. onCreate
 * first checks for an active network, then restores the saved Session and routes the request:
 * login runs authorization, logout clears the saved session and logs out through
 * AsyncFacebookRunner, and share either uploads at once or authorizes first. After authorization,
 * AppLoginListener reads the user's id, name and granted permissions, saves a new Session and, for
 * shares, passes the URIs and access token to FacebookUploadService. The static helpers read the
 * same saved Session for other screens.
 */
package com.teltario.story.sharefacebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.story.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryToFacebook extends Activity {

	/**
	 * App ID passed to every new Facebook object built in getFacebookAuthorization.
	 */
	final static String API_KEY = "YOUR_FACEBOOK_APP_ID";
	private static final String TAG = "Facebook For ASUS";
	private ProgressDialog loading_dialog;
	private Dialog mLogoutDialog;
	private Button mLogoutDialog_btn_logout;
	private Button mLogoutDialog_btn_cancel;
	private Dialog mErrorDialog;
	private Button mErrorDialog_btn_ok;
	private TextView mErrorDialog_text;
	private AlertDialog.Builder alertDialogBuilder;
	private Boolean DEBUG=true;
	private Activity mActivity;
	/**
	 * Message payloads for PermissionHandler: WARNING follows a login request that lacks
	 * publish_stream, DENIED follows a share attempted without it.
	 */
	private static final String PERMISSION_WARNING = "WARNING";
	private static final String PERMISSION_DENIED = "DENIED";

	/**
	 * Permissions asked for in authorize; only publish_stream is checked in the reply and decides
	 * whether sharing is allowed.
	 */
	String[] permissions = {"publish_stream","user_photos","user_likes"};
	/**
	 * Stream URIs handed to the upload service as "UploadArray"; ACTION_SEND_MULTIPLE replaces the
	 * list, ACTION_SEND appends one entry.
	 */
	private ArrayList<Uri> uris = new ArrayList<Uri>();
	public static String user_name=null;
	/**
	 * Intent extra key whose value, LOGIN or LOGOUT, marks a login or logout request instead of a
	 * share.
	 */
	public static String LOG_TYPE = "log_type";
	public static String LOGIN = "login";
	public static String LOGOUT = "logout";
	/**
	 * Codes that pick the title and text in createErrorDialog; the initial -1 matches no case
	 * there.
	 */
	private final int ERROR_TYPE_LOGIN = 0;
	private final int ERROR_TYPE_NETWORK = 1;
	private final int ERROR_TYPE_ACTION_PREMISSION =2;
	private final int ERROR_TYPE_LOGIN_PREMISSION =3;
	private int ERROR_TYPE = -1;
	/**
	 * True while a share waits for authorization, so onCreate skips the upload and
	 * AppLoginListener starts it after saving the session.
	 */
	private boolean isFacebookLogging = false;
	/**
	 * Set when the intent carries LOG_TYPE; AppLoginListener then only saves the session instead
	 * of also starting an upload.
	 */
	private boolean logRequest = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;
		final Intent intent = getIntent();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	

		// Without a network, a LOG_TYPE intent gets the login wording and a share gets the network
		// wording.
		if(!isNetworkConnections()){
			if(intent.getStringExtra(LOG_TYPE)!=null){			
				ERROR_TYPE = ERROR_TYPE_LOGIN;
			}else{
				ERROR_TYPE = ERROR_TYPE_NETWORK;
			}
			createErrorDialog();
			onPause();
		}else{
			Facebook fb = null;
			// Null when nothing has been saved yet, which sends a share down the authorization
			// branch below.
			Session session = Session.restore(this);
			if (session!=null) {
				fb = session.getFb();
			}
			logRequest = false;
			Bundle extras = intent.getExtras();
			String action = intent.getAction();
			if (intent.getStringExtra(LOG_TYPE)!=null) {//login or logout request
				String log_type = intent.getStringExtra(LOG_TYPE);				
				logRequest = true;
				if(log_type.equals(LOGIN)){
					if(DEBUG) Log.i(TAG, "do LOGIN");
					getFacebookAuthorization();		
				}else if(log_type.equals(LOGOUT)){
					if(DEBUG) Log.i(TAG, "do LOGOUT");
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed; installed means logout runs at once, otherwise the user confirms
					// through the logout dialog first.
					try{
						getPackageManager().getApplicationInfo("com.facebook.katana", 0);
						doFacebookLogout();
					} catch (PackageManager.NameNotFoundException e) {
						createLogoutDialog();
						e.printStackTrace();
					}
				}
			}else if(fb==null || !fb.isSessionValid()){
				getFacebookAuthorization();		
				isFacebookLogging = true;
			}
			
			// For a share, EXTRA_STREAM is collected even while authorization is pending, so the
			// listener later uploads the same uris.
			if(!logRequest){
				if (extras !=null) {
					if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
						uris =  extras.getParcelableArrayList(Intent.EXTRA_STREAM); //get uris						
					}else if (Intent.ACTION_SEND.equals(action)) {
						Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);
						uris.add(uri);					
					}
					// When authorization is pending, AppLoginListener.onComplete calls
					// SendIntentToService after saving the session.
					if(!isFacebookLogging)
						SendIntentToService();
				}				
			}		
		}						
	}
	
	/**
	 * Dismisses the spinner before finish so it does not stay on screen after the activity ends.
	 */
	public void finishShareFunction(){
		if (loading_dialog!=null && loading_dialog.isShowing()) {
			Log.d("circle","loading dialog is showing when finishing");
			loading_dialog.dismiss();
		}
		finish();
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	/**
	 * Back press or cancel() on the logout dialog ends the activity without logging out.
	 */
	protected DialogInterface.OnCancelListener mLogoutCancelListener = new DialogInterface.OnCancelListener(){
		@Override
		public void onCancel(DialogInterface dialog) {
			if(DEBUG) Log.i(TAG, "LogoutDialog oncancel Listener");
			finishShareFunction();
		}};

	/**
	 * Builds and shows the logout confirmation; buttons are looked up only after setContentView
	 * has inflated the layout.
	 */
	private void createLogoutDialog() {			
		if(DEBUG) Log.i(TAG, "CreateUploadToDialog");
		mLogoutDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
		mLogoutDialog.setContentView(R.layout.asus_facebook_logout);
		mLogoutDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);	
		mLogoutDialog.getWindow().setTitle(getResources().getText(R.string.logout));
		mLogoutDialog.setOnCancelListener(mLogoutCancelListener);	        
		mLogoutDialog.show();
		mLogoutDialogSetViews();
		mLogoutDialogSetListener();
	}
	/**
	 * Logout uses dismiss rather than cancel, so mLogoutCancelListener does not finish the
	 * activity before the logout runs.
	 */
	protected View.OnClickListener mLogoutDialogOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.logout_btn_cancel:				
				mLogoutDialog.cancel();
				finishShareFunction();
				break;
			case R.id.logout_btn_logout:
				mLogoutDialog.dismiss();
				try{					
					doFacebookLogout();					
				}catch(Exception e){
					Log.e(TAG, "FacebookLogout: " + e.toString());
					if(loading_dialog!=null && loading_dialog.isShowing())loading_dialog.dismiss();
					finishShareFunction();
				}
				break;	
			}
		}};

		private void mLogoutDialogSetListener() {
			mLogoutDialog_btn_cancel.setOnClickListener(mLogoutDialogOnClickListener);
			mLogoutDialog_btn_logout.setOnClickListener(mLogoutDialogOnClickListener); 
		}

		private void mLogoutDialogSetViews() {
			mLogoutDialog_btn_logout = (Button)mLogoutDialog.findViewById(R.id.logout_btn_logout);
			mLogoutDialog_btn_cancel = (Button)mLogoutDialog.findViewById(R.id.logout_btn_cancel);
		}

		/**
		 * Non-cancelable spinner with a system alert window type; callers dismiss it in their
		 * result callbacks or through finishShareFunction.
		 */
		protected void createLoadingDialog() {
			loading_dialog = new ProgressDialog(this);
			loading_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			loading_dialog.setCancelable(false);
			loading_dialog.setMessage(getString(R.string.dialog_please_wait));
			loading_dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loading_dialog.show();			
		}

		/**
		 * Without a saved session there is nothing to log out, so the activity just ends.
		 */
		private void doFacebookLogout() {			
			if(DEBUG) Log.i(TAG, "do Facebook logout");	
			final Session session = Session.restore(this);						
			if (session == null) {
				finishShareFunction();
				return;
			}
			Facebook fb = session.getFb();	
			// The saved session is cleared before the network logout, so local login state is gone
			// even when the logout request fails.
			Session.clearSavedSession(this);			
			createLoadingDialog();		
			
			// AsyncFacebookRunner runs the logout in the background and reports through this
			// listener; each callback dismisses the spinner and finishes.
			new AsyncFacebookRunner(fb).logout(this,new AsyncRequestListener() {				
				@Override
				public void onComplete(JSONObject obj, Object state) {	
					loading_dialog.dismiss();					
					try{
						// After logout, this opens the Facebook app if it is installed. Otherwise,
						// when the logout came with a share action, it restarts this activity with
						// the original action, stream and text extras but no LOG_TYPE, so the share
						// starts over and asks for a fresh login.
						getPackageManager().getApplicationInfo("com.facebook.katana", 0);
						Intent facebookIntent = getPackageManager().getLaunchIntentForPackage("com.facebook.katana");						
						startActivity(facebookIntent);	
					}catch(PackageManager.NameNotFoundException e){						
						String action = getIntent().getAction();						
						// An explicit logout launched without an action restarts nothing and just
						// ends.
						if (action != null) {
						Intent intent = new Intent(action);
						intent.setClass(StoryToFacebook.this, StoryToFacebook.class);
						if (action.matches(Intent.ACTION_SEND)) {				
							intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));							
						}else if (action.matches(Intent.ACTION_SEND_MULTIPLE)) {							
							intent.putExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM));							
						}		
						intent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
						startActivity(intent);	    
						}
						e.printStackTrace();    	        
					}
					// Runs whether or not another activity was started above.
					finishShareFunction();
				}

				@Override
				public void onIOException(IOException e, Object state) {
					Log.e(TAG, "IOException: " + e.toString());
					loading_dialog.dismiss();
					finishShareFunction();
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {
					Log.e(TAG, "FileNotFoundException: " + e.toString());
					loading_dialog.dismiss();
					finishShareFunction();
				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
					Log.e(TAG, "MalformedURLException: " + e.toString());
					loading_dialog.dismiss();
					finishShareFunction();
				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Log.e(TAG, "FacebookError: " + e.toString());
					loading_dialog.dismiss();
					finishShareFunction();
				} 
			});		
		}


		/**
		 * Maps PERMISSION_WARNING and PERMISSION_DENIED to their error type and shows the error
		 * dialog; built without a Looper argument during activity construction, it runs messages
		 * on the main thread, so network callbacks can post here.
		 */
		private Handler PermissionHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String MsgString = (String)msg.obj;
				if (MsgString.equals(PERMISSION_WARNING)) {
					//show warning dialog
					ERROR_TYPE = ERROR_TYPE_LOGIN_PREMISSION;
					createErrorDialog();
				}
				
				if (MsgString.equals(PERMISSION_DENIED)) {
					ERROR_TYPE = ERROR_TYPE_ACTION_PREMISSION;
					createErrorDialog();
				}
			}
			
		};
		
		/**
		 * Without publish_stream in the saved session only the denied dialog is shown and nothing
		 * uploads.
		 */
		private void SendIntentToService() {		
			final Session session = Session.restore(this);	
			if (!session.isPublishStream()) {
				Message message = new Message();
				message.obj = PERMISSION_DENIED;
				PermissionHandler.sendMessage(message);
			} else {
				if(DEBUG) Log.i(TAG, "Send Intent To Service");			
				final Session mSession = Session.restore(this);	
				Facebook fb = mSession.getFb();		
				final Intent myIntent = getIntent();
				// Reuses the launching intent, so its action and extras such as EXTRA_TEXT travel
				// to FacebookUploadService along with the upload list and access token.
				myIntent.setClass(this,FacebookUploadService.class);			
				myIntent.putParcelableArrayListExtra("UploadArray", uris);		
				myIntent.putExtra("AccessToken", fb.getAccessToken());
				startService(myIntent);
				onDestroy();
				finishShareFunction();			
			}
		}

		/**
		 * Builds a fresh Facebook object and registers it with Session.waitForAuthCallback before
		 * authorize, so onActivityResult can fetch it through wakeupForAuthCallback.
		 */
		private void getFacebookAuthorization() {
			
			if(DEBUG) Log.i(TAG, "getFacebookAuthorization");
			Facebook fb = new Facebook(API_KEY);
			Session.waitForAuthCallback(fb);
			fb.authorize(this, permissions,new AppLoginListener(fb));				
		}

		/**
		 * Only checks that an active network exists.
		 */
		private boolean isNetworkConnections() {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return (ni != null);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// A null data intent ends the activity; otherwise authorizeCallback completes
			// authorization and calls AppLoginListener.
			Facebook fb = Session.wakeupForAuthCallback();
			if(data != null){ 
				fb.authorizeCallback(requestCode, resultCode, data);	
			} else {
				finish();
			}
		}

		/**
		 * Receives the authorization result for the given Facebook object and turns a success into
		 * a saved Session.
		 */
		private class AppLoginListener implements Facebook.DialogListener {		
			private Facebook fb;			
			public AppLoginListener(Facebook fb) {			
				this.fb = fb;
			}									

			@Override
			public void onComplete(Bundle values) {
				isFacebookLogging = false;	
				getResources().getString(R.string.dialog_please_wait);
				createLoadingDialog();
				Bundle params = new Bundle();
		        // Asks the "me" endpoint for name and permissions; the reply also carries id.
		        params.putString("fields", "name, permissions");
				
				new AsyncFacebookRunner(fb).request("me", params, new AsyncRequestListener() {
					
					@Override
					public void onComplete(JSONObject obj, Object state) {
					String uid = obj.optString("id");
					String name = obj.optString("name");
					Session session = null;
					
					// get permission array
					boolean publish_stream = false;
					try {
						// Searches the serialized permission array text for "publish_stream"
						// instead of reading each entry; a missing permissions object throws
						// JSONException and leaves the flag false.
						JSONArray permissionArray = obj.getJSONObject("permissions").getJSONArray("data");
						if (permissionArray.toString().contains("publish_stream"))
							publish_stream = true;
					} catch (JSONException e) {
						Log.e(TAG, e.toString());
					}
					
					loading_dialog.dismiss();
					// login request: only save the session; share: start the upload service
					if (logRequest) {
						// The fourth constructor argument is true for login requests and false for
						// logins made during a share.
						session = new Session(fb, uid, name, true, publish_stream);
						session.save(mActivity);
						// A login without publish_stream shows the warning dialog, and the
						// activity stays open until its OK button.
						if (!publish_stream) {
							Message message = new Message();
							message.obj = PERMISSION_WARNING;
							PermissionHandler.sendMessage(message);
						}else {
							finishShareFunction();
						}

					}else {
						session = new Session(fb, uid, name, false, publish_stream);
						session.save(mActivity);
						// The session was just saved, so the restore inside SendIntentToService
						// finds it.
						SendIntentToService();	
					}										
					}
					
					@Override
					public void onIOException(IOException error, Object state) {
						Log.e(TAG, error.toString());
						loading_dialog.dismiss();
						finishShareFunction();
					}
					
					@Override
					public void onFileNotFoundException(FileNotFoundException error, Object state) {
						Log.e(TAG, error.toString());
						loading_dialog.dismiss();
						finishShareFunction();
					}
					
					@Override
					public void onMalformedURLException(MalformedURLException error, Object state) {
						Log.e(TAG, error.toString());
						loading_dialog.dismiss();
						finishShareFunction();
					}
					
					@Override
					public void onFacebookError(FacebookError error, Object state) {
						Log.e(TAG, error.toString());
						loading_dialog.dismiss();
						finishShareFunction();
					}}, null);
			}

			/**
			 * Every authorization failure or cancel ends the activity without saving a session.
			 */
			@Override
			public void onError(DialogError e) {						
				Log.e(TAG, "dialog error: " + e);
				finishShareFunction();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				Log.e(TAG, "facebook error: " + e);
				finishShareFunction();
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "login canceled");
				finishShareFunction();
			}
		}	

		/**
		 * Inflates the shared error layout, binds its views and listener, then sets title and text
		 * from ERROR_TYPE.
		 */
		private void createErrorDialog() {
			Resources r=getResources();		

			mErrorDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
			mErrorDialog.setContentView(R.layout.asus_facebook_network_error);
			mErrorDialogViews();
			mErrorDialogSetListener();
			mErrorDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			mErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			switch(ERROR_TYPE){
			case ERROR_TYPE_LOGIN:
				mErrorDialog.getWindow().setTitle(r.getText(R.string.connection_failed));
				mErrorDialog_text.setText(r.getText(R.string.dialog_title_network_not_available));
				break;
			case ERROR_TYPE_NETWORK:
				mErrorDialog.getWindow().setTitle(r.getText(R.string.connection_failed));
				mErrorDialog_text.setText(r.getText(R.string.dialog_network_error_message));
				break;
			case ERROR_TYPE_ACTION_PREMISSION:
				mErrorDialog.getWindow().setTitle(r.getText(R.string.dialog_premission_denied_title));
				mErrorDialog_text.setText(r.getText(R.string.dialog_action_permission_denied_text));
				break;
			case ERROR_TYPE_LOGIN_PREMISSION:
				mErrorDialog.getWindow().setTitle(r.getText(R.string.dialog_premission_denied_title));
				mErrorDialog_text.setText(r.getText(R.string.dialog_login_permission_denied_text));
				break;
			}
			mErrorDialog.show();

		}	

		/**
		 * The single OK button closes the dialog and ends the activity, whichever error type was
		 * shown.
		 */
		protected View.OnClickListener mErrorDialogOnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mErrorDialog.dismiss();
				finishShareFunction();
				onDestroy();
				if(DEBUG) Log.i(TAG, "Terminate program: NetworkError");
			}};

			private void mErrorDialogSetListener() {
				mErrorDialog_btn_ok.setOnClickListener(mErrorDialogOnClickListener);
			}

			private void mErrorDialogViews() {
				mErrorDialog_btn_ok = (Button)mErrorDialog.findViewById(R.id.network_error_ok);

				mErrorDialog_text = (TextView)mErrorDialog.findViewById(R.id.network_error_text);
			}
			@Override
			protected void onDestroy(){
				super.onDestroy();				
				finishShareFunction();
			}

			/**
			 * True only when a saved session exists and its Facebook object reports a valid
			 * session.
			 */
			public static boolean isLogined(Context mContext) {
				boolean isLogined = false;
				Facebook fb = null;
				Session session = Session.restore(mContext);
				if ( session!=null )
				{
					fb = session.getFb();
				}
				if (fb != null)
				{
					isLogined = fb.isSessionValid();
				}
				return isLogined;
			}
			
			/**
			 * Returns the name stored from the "me" reply, or null when no valid session is saved.
			 */
			public static String getUserName(Context mContext) {
				String UserName = null;
				Facebook fb = null;
				Session session = Session.restore(mContext);
				if ( session!=null )
				{
					fb = session.getFb();
				}
				
				if ((fb!=null)&&(fb.isSessionValid())) 
				{
					UserName = session.getName();
				}
				
				return UserName;
			}
			
			/**
			 * Returns the saved session's syncable flag, or false when no valid session is saved.
			 */
			public static boolean isSyncable(Context mContext) {
				boolean isSyncable = false;
				Facebook fb = null;
				Session session = Session.restore(mContext);
				if ( session!=null )
				{
					fb = session.getFb();
				}
				
				if ((fb!=null)&&(fb.isSessionValid())) 
				{
					isSyncable = session.isSyncable();
				}
				
				return isSyncable;
			}

}
