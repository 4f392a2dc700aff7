package com.garlerix.tattoocamNews;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches the announcement file off the UI thread and hands its first entry to the callback on
 * the UI thread, or null when the fetch or the parse fails or the file has no entry.
 */
public class NetworkActivity {
	public interface NetworkActivityCallback {
		void OnReceivedNews(TattooCamNewsParser.Entry newsEntry);
	}

	private static final int TIMEOUT_MS = 10000;

	private final NetworkActivityCallback _callback;
	private final String _url;
	private final Handler _uiHandler;

	public NetworkActivity(Context context, NetworkActivityCallback callback, String url) {
		_callback = callback;
		_url = url;
		_uiHandler = new Handler(context.getMainLooper());
	}

	public void loadPage() {
		new Thread(new Runnable() {
			public void run() {
				final TattooCamNewsParser.Entry entry = fetchFirstEntry();
				_uiHandler.post(new Runnable() {
					public void run() {
						_callback.OnReceivedNews(entry);
					}
				});
			}
		}).start();
	}

	private TattooCamNewsParser.Entry fetchFirstEntry() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(_url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			InputStream in = conn.getInputStream();
			try {
				List<TattooCamNewsParser.Entry> entries = new TattooCamNewsParser().parse(in);
				return entries.isEmpty() ? null : entries.get(0);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.d("NEWS", "no news: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
