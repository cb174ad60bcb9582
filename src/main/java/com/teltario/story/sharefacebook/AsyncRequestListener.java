package com.teltario.story.sharefacebook;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RequestListener that parses the answer to a JSONObject. An error answer, or one that is not
 * JSON, goes to onFacebookError; logout's plain "true" counts as success.
 */
public abstract class AsyncRequestListener implements RequestListener {

	public abstract void onComplete(JSONObject obj, Object state);

	@Override
	public void onComplete(String response, Object state) {
		JSONObject obj;
		try {
			if ("true".equals(response)) {
				obj = new JSONObject().put("result", true);
			} else {
				obj = new JSONObject(response);
			}
		} catch (JSONException e) {
			onFacebookError(new FacebookError(e.getMessage()), state);
			return;
		}
		JSONObject error = obj.optJSONObject("error");
		if (error != null) {
			onFacebookError(new FacebookError(error.optString("message")), state);
			return;
		}
		onComplete(obj, state);
	}
}
