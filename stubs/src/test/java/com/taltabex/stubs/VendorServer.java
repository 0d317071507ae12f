package com.taltabex.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's web api (its servers are not part of this project): a small working
 * server on 127.0.0.1, built on SongtreeServer's HTTP plumbing, that stores the problem reports it
 * receives (BetaUtils.DoSendReport) and, as a licence server, refuses every promo code (NtrackApi)
 * with error -101, which the app reads as "not valid". Its start also plays the host's network:
 * the JVM's https handler leads https://vendor.example/ and https://taltabex.com/ to the server
 * last started here (system property vendor.server), and every other address to the Internet.
 */
public class VendorServer extends SongtreeServer {
	public final List<Map<String, String>> reports = new ArrayList<>();

	public VendorServer() throws IOException { super(0); }

	@Override
	public void start() {
		super.start();
		System.setProperty("vendor.server", "http://127.0.0.1:" + getPort());
		try {
			URLStreamHandler hosts = new Hosts(new URL("https://localhost/"));
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? hosts : null);
		} catch (MalformedURLException | Error alreadySet) {
			// set by an earlier start in this JVM; it reads vendor.server on every connection
		}
	}

	@Override
	Object Route(String path, Map<String, String> q, byte[] file) throws JSONException {
		switch (path) {
			case "/api/app_report_issue.php":
				System.out.println("vendor: report received " + q);
				reports.add(new HashMap<>(q));
				return new JSONObject().put("result", 1);
			case "/api/android_verify_promo_code.php": return new JSONObject().put("result", 0).put("error_code", -101);
			default: return null;
		}
	}

	static class Hosts extends URLStreamHandler {
		final URL internet;   // made before the factory is set, so it keeps the JVM's own https handler

		Hosts(URL internet) { this.internet = internet; }

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			if (u.getHost().equals("vendor.example") || u.getHost().equals("taltabex.com"))
				return new URL(System.getProperty("vendor.server") + u.getFile()).openConnection();
			return new URL(internet, u.toExternalForm()).openConnection();
		}
	}
}
