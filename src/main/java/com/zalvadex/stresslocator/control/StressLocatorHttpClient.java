package com.zalvadex.stresslocator.control;

import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.zalvadex.stresslocator.model.ServerQueriesJson;
import com.zalvadex.stresslocator.view.activity.common.ChartsActivity;
import com.zalvadex.stresslocatorcommon.model.DataToServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends measurement results to the results server (Global.domain) off the UI thread. The result is
 * the Gson JSON of DataToServer; the install's identity goes in the query parameters. A send that
 * fails is kept in a file under the app folder and sent again by sendStoredQueries.
 */
public class StressLocatorHttpClient {

	private static final String LOCATE_STRESS = "/maps/locatestress";
	private static final String CONTEST = "/maps/contestresult";
	private static final String STORE_FILE = "stored_queries.json";
	/**
	 * Guards the store file. It covers the read-modify-write in store and the read-then-delete in
	 * sendStoredQueries, so a query added concurrently is not lost between the two.
	 */
	private static final Object lock = new Object();

	/**
	 * Sends a contest result; the server's reply ("place\ntext") is shown by the activity.
	 */
	public static void contest(DataToServer data, ChartsActivity activity) {
		send(CONTEST, data, activity);
	}

	public static void locateStress(DataToServer data, ChartsActivity activity) {
		// The server's reply is not shown. Only a failed send is kept for retry.
		send(LOCATE_STRESS, data, null);
	}

	/**
	 * Sends the queries kept from failed sends; those that fail again stay kept.
	 */
	public static void sendStoredQueries() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServerQueriesJson stored;
				synchronized (lock) {
					stored = readStored();
					// Queries that fail again below are written back one at a time through store,
					// which creates the file anew.
					getStoreFile().delete();
				}
				for (String[] query : stored.queries) {
					// query[0] is the path with its parameters, and query[1] is the JSON body.
					if (post(query[0], query[1]) == null) {
						store(query[0], query[1]);
					}
				}
			}
		}).start();
	}

	private static void send(String path, DataToServer data, final ChartsActivity activity) {
		// Built on the calling thread, so it holds the identity values as they are at send time.
		// Null values become empty parameters. Age is an int and needs no encoding.
		final String query = path + "?guid=" + encode(Global.GUID) + "&strpackage=" + encode(Global.strpackage)
				+ "&ver=" + encode(Global.version) + "&name=" + encode(Global.getNAME())
				+ "&age=" + Global.USER_AGE + "&sl9=" + encode(Global.sl9);
		// Serialized before the thread starts, so later changes to data are not sent.
		final String json = new Gson().toJson(data);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// post blocks on the network, so it runs on its own thread.
				final String reply = post(query, json);
				if (reply == null) {
					store(query, json);
				} else if (activity != null) {
					// showDialog touches views, so it is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.showDialog(reply);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Returns the reply, or null when the server can't be reached or refuses the query.
	 */
	private static String post(String query, String json) {
		try {
			HttpPost httpPost = new HttpPost(Global.domain + query);
			httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			// Any status other than 200 counts as a failure, and the caller keeps the query for
			// retry.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			// A 200 response with no body gives "" rather than null, so it still counts as sent.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.d("STLOC-INFO", "send failed: " + e.getMessage());
			return null;
		}
	}

	private static void store(String query, String json) {
		synchronized (lock) {
			ServerQueriesJson stored = readStored();
			stored.queries.add(new String[] {query, json});
			try {
				// Rewrites the whole file with every kept query.
				FileUtils.writeStringToFile(getStoreFile(), new Gson().toJson(stored), "UTF-8");
			} catch (IOException e) {
				Log.d("STLOC-INFO", "query not kept: " + e.getMessage());
			}
		}
	}

	private static ServerQueriesJson readStored() {
		try {
			File file = getStoreFile();
			if (file.exists()) {
				return new Gson().fromJson(FileUtils.readFileToString(file, "UTF-8"), ServerQueriesJson.class);
			}
		} catch (IOException e) {
			Log.d("STLOC-INFO", "stored queries not read: " + e.getMessage());
		}
		// A missing or unreadable file gives an empty list.
		return new ServerQueriesJson();
	}

	private static File getStoreFile() {
		// The folder under the storage root has the same name as Global.appDirectory, e.g.
		// <root>/StressLocator/stored_queries.json.
		return new File(Environment.getExternalStorageDirectory(), Global.getAppDirectoryName(null) + File.separator + STORE_FILE);
	}

	private static String encode(String value) {
		try {
			// Null becomes an empty parameter value.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
