package com.taltabex.common.ntrackapi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taltabex.common.HttpRequest;

import org.apache.http.entity.StringEntity;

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
					StringEntity body = new StringEntity("account=" + URLEncoder.encode(account, "UTF-8") + "&code=" + URLEncoder.encode(data, "UTF-8"));
					body.setContentType("application/x-www-form-urlencoded");
					String out = HttpRequest.Post(API_URL + endpoint, body);
					if (!HttpRequest.RESPONSE_ERROR.equals(out))
						raw = out;
				} catch (Exception e) {
					Log.d(TAG, "Request failed: " + e);
				}
				final String response = raw;
				new Handler(Looper.getMainLooper()).post(() -> {
					if (listener != null) listener.OnResponseReceived(account, data, response);
				});
			}, "NtrackApi").start();
		}
	}
}
