package com.alvavex.svenbenny.applib.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.alvavex.svenbenny.mibkit.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the favorites, bookmarked issues (verticalID null) and verticals of an issue folder, in
 * the "favorites" preferences, so they last across restarts. Bound, it takes Messenger messages:
 * 3 adds a favorite (issueID, verticalID, favoriteName, verticalNumber, favoriteType, isLocal),
 * 4 removes one (issueID, verticalID), 6 sets isAvailable on the favorites of an issue (issueID,
 * isAvailable). A favorite is a Bundle of these keys; isAvailable starts as whether the issue
 * folder holds issue.xml.
 */
public class FavoritesService extends Service {
	private static final String TAG = FavoritesService.class.getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	private static FavoritesService instance;
	private SharedPreferences favorites;

	/**
	 * Messages are handled on the main thread, like the other calls, so preference edits do not
	 * interleave.
	 */
	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String issueID = data.getString("issueID");
			if (msg.what == 3) {
				// isAvailable is worked out from the folder, and any value the sender gave is
				// replaced. issueID is the issue folder path.
				data.putBoolean("isAvailable", new File(issueID, "issue.xml").exists());
				put(data);
			} else if (msg.what == 4) {
				// The key matches the one put() uses, including a null verticalID for a bookmarked
				// issue.
				favorites.edit().remove(key(issueID, data.getString("verticalID"))).apply();
			} else if (msg.what == 6) {
				// Each favorite of that issue is rewritten under its own key with the new flag.
				for (Bundle favorite : getFavorites()) {
					if (issueID.equals(favorite.getString("issueID"))) {
						favorite.putBoolean("isAvailable", data.getBoolean("isAvailable"));
						put(favorite);
					}
				}
			}
			return true;
		}
	}));

	/**
	 * The running service, or null.
	 */
	public static FavoritesService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		favorites = getSharedPreferences("favorites", MODE_PRIVATE);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	public boolean isFavorite(String issueID, String verticalID) {
		return favorites.contains(key(issueID, verticalID));
	}

	/**
	 * Every favorite, as a Bundle with the keys of message 3 plus isAvailable.
	 */
	public List<Bundle> getFavorites() {
		List<Bundle> list = new ArrayList<>();
		// getAll gives no set order, so the list has none either.
		for (Object value : favorites.getAll().values()) {
			try {
				JSONObject json = new JSONObject((String) value);
				Bundle favorite = new Bundle();
				for (Iterator<String> names = json.keys(); names.hasNext(); ) {
					String name = names.next();
					Object field = json.get(name);
					// Only Integer, Boolean and String fields come back; a number too big for int
					// arrives as Long and is dropped.
					if (field instanceof Integer) {
						favorite.putInt(name, (Integer) field);
					} else if (field instanceof Boolean) {
						favorite.putBoolean(name, (Boolean) field);
					} else if (field instanceof String) {
						favorite.putString(name, (String) field);
					}
				}
				list.add(favorite);
			} catch (JSONException e) {
				// An unreadable entry is skipped; the rest are still returned.
				Logger.e(TAG, "Unreadable favorite", e);
			}
		}
		return list;
	}

	private void put(Bundle favorite) {
		Map<String, Object> fields = new HashMap<>();
		for (String name : favorite.keySet()) {
			fields.put(name, favorite.get(name));
		}
		// The key is built the same way as in isFavorite and removal, so the three always agree.
		favorites.edit().putString(key(favorite.getString("issueID"), favorite.getString("verticalID")), new JSONObject(fields).toString()).apply();
	}

	private static String key(String issueID, String verticalID) {
		// A null verticalID becomes "null": a bookmarked issue in folder f has the key "f|null".
		return issueID + "|" + verticalID;
	}
}
