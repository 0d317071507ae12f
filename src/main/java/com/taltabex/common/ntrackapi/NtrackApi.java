package com.taltabex.common.ntrackapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Client of the vendor's web api. A request runs on its own thread and answers on the main
 * thread; a failed request answers with an empty text.
 */
public class NtrackApi {
	static final String TAG = "NtrackApi";
	static final String API_URL = "https://taltabex.com/api/";

	public interface Listener {
		void OnResponseReceived(String account, String data, String raw);
	}

	public static NtrackApi Create() {
		return new NtrackApi();
	}

	/** Asks the server whether the promo code is valid for the account. */
	public Request VerifyPurchase(String account, String code) {
		return new Request("android_verify_promo_code.php", account, code);
	}

	public static class Request {
		final String endpoint, account, data;
		Listener listener;

		Request(String endpoint, String account, String data) {
			this.endpoint = endpoint;
			this.account = account;
			this.data = data;
		}

		public Request SetListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		public void Start() {
			new Thread(() -> {
				String raw = "";
				try {
					raw = Post(API_URL + endpoint, "account=" + URLEncoder.encode(account, "UTF-8") + "&code=" + URLEncoder.encode(data, "UTF-8"));
				} catch (Exception e) {
					Log.d(TAG, "Request failed: " + e);
				}
				final String response = raw;
				new Handler(Looper.getMainLooper()).post(() -> {
					if (listener != null) listener.OnResponseReceived(account, data, response);
				});
			}, "NtrackApi").start();
		}

		static String Post(String url, String body) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body.getBytes("UTF-8"));
				}
				try (InputStream is = conn.getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
					return out.toString("UTF-8");
				}
			} finally {
				conn.disconnect();
			}
		}
	}
}
