// Stands in for Facebook's Graph API server (graph.facebook.com), which the old Facebook Android SDK
// calls over HTTP. It keeps, in this process, the device user's account, the tokens granted to it,
// and its albums and photos, and answers from what earlier requests stored.
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class GraphServer {

	private static class Album {
		String id;
		String name;
		final List<JSONObject> photos = new ArrayList<JSONObject>();
		final List<byte[]> images = new ArrayList<byte[]>();
	}

	private static String sUserId;
	private static String sUserName;
	private static long sNextId = 1000;
	/** Granted permissions of each live token. */
	private static final Map<String, List<String>> sTokens = new HashMap<String, List<String>>();
	private static final Map<String, Album> sAlbums = new LinkedHashMap<String, Album>();

	private GraphServer() {
	}

	/**
	 * Every asked permission is granted and no user can decline or cancel, unlike the real sign-in
	 * dialog.
	 */
	static synchronized String signIn(String[] permissions) {
		if (sUserId == null) {
			sUserId = newId();
			sUserName = System.getProperty("user.name", "user " + sUserId);
		}
		String token = UUID.randomUUID().toString();
		List<String> granted = new ArrayList<String>();
		for (String p : permissions) {
			granted.add(p);
		}
		sTokens.put(token, granted);
		return token;
	}

	static synchronized void signOut(String token) {
		sTokens.remove(token);
	}

	/**
	 * A token stays live until signOut, since this server keeps no expiry, unlike the Graph API,
	 * which rejects expired tokens; only the /me, /me/albums and album photo upload requests
	 * handled below are answered, and any other path gets an error body.
	 */
	static synchronized String answer(String token, String path, Bundle params, String method) {
		List<String> granted = token == null ? null : sTokens.get(token);
		if (granted == null) {
			return error("OAuthException", "An active access token must be used.");
		}
		if (params == null) {
			params = new Bundle();
		}
		String[] parts = path.replaceAll("^/+", "").split("/");
		String node = "me".equals(parts[0]) ? sUserId : parts[0];
		String edge = parts.length > 1 ? parts[1] : null;
		boolean post = "POST".equalsIgnoreCase(method);
		try {
			// Every POST needs publish_stream here, whatever the node or edge.
			if (post && !granted.contains("publish_stream")) {
				return error("OAuthException", "(#200) Requires extended permission: publish_stream");
			}
			if (node.equals(sUserId) && edge == null && !post) {
				return me(granted, params.getString("fields"));
			}
			if (node.equals(sUserId) && "albums".equals(edge)) {
				return post ? createAlbum(params) : albums();
			}
			Album album = sAlbums.get(node);
			if (album != null && "photos".equals(edge) && post) {
				return addPhoto(album, params);
			}
		} catch (JSONException e) {
			return error("GraphMethodException", e.getMessage());
		}
		return error("GraphMethodException", "Unsupported " + method + " request: " + path);
	}

	private static String me(List<String> granted, String fields) throws JSONException {
		JSONObject me = new JSONObject().put("id", sUserId);
		for (String field : (fields == null ? "name" : fields).split(",")) {
			field = field.trim();
			if (field.equals("name")) {
				me.put("name", sUserName);
			} else if (field.equals("permissions")) {
				JSONObject perms = new JSONObject();
				for (String p : granted) {
					perms.put(p, 1);
				}
				me.put("permissions", new JSONObject().put("data", new JSONArray().put(perms)));
			}
		}
		return me.toString();
	}

	private static String albums() throws JSONException {
		JSONArray data = new JSONArray();
		for (Album a : sAlbums.values()) {
			data.put(new JSONObject().put("id", a.id).put("name", a.name).put("count", a.photos.size()));
		}
		return new JSONObject().put("data", data).toString();
	}

	private static String createAlbum(Bundle params) throws JSONException {
		String name = params.getString("name");
		if (name == null || name.trim().length() == 0) {
			return error("GraphMethodException", "(#100) Invalid album name");
		}
		Album a = new Album();
		a.id = newId();
		a.name = name;
		sAlbums.put(a.id, a);
		return new JSONObject().put("id", a.id).toString();
	}

	private static String addPhoto(Album album, Bundle params) throws JSONException {
		byte[] image = params.getByteArray("source");
		if (image == null || image.length == 0) {
			return error("GraphMethodException", "(#324) Requires upload file");
		}
		String id = newId();
		album.photos.add(new JSONObject().put("id", id).put("name", params.getString("message")));
		album.images.add(image);
		return new JSONObject().put("id", id).toString();
	}

	private static String newId() {
		return String.valueOf(sNextId++);
	}

	private static String error(String type, String message) {
		try {
			return new JSONObject().put("error",
					new JSONObject().put("type", type).put("message", message)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
