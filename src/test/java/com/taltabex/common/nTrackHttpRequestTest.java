/*
 * Starts a JDK HttpServer on a free loopback port for each test. It logs each request's method,
 * URI and body, and answers with "sound bytes", using status 404 for paths starting with /missing
 * and 200 otherwise. The tests check that Perform sends the params with the chosen method and that
 * DownloadFile writes a file only on success. They also check that StudioTokenFromUrl-style
 * stripping through StripTokenFromUrl drops token parameters.
 */
package com.taltabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.taltabex.songtree.SongtreeApiTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine's web requests and downloads, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class nTrackHttpRequestTest {
	HttpServer server;
	/**
	 * The server thread adds entries while the test thread reads them, so the list is
	 * copy-on-write.
	 */
	final List<String> seen = new CopyOnWriteArrayList<>();
	String base;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to form the base address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
			byte[] out = "sound bytes".getBytes(StandardCharsets.UTF_8);
			// The body length is sent up front: "sound bytes" is 11 bytes in UTF-8, the size the
			// download test waits for.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void requestsSendTheEngineParamsWithTheChosenMethod() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("song", "42");
		nTrackHttpRequest.Perform(base + "/api", params, "POST", 7);
		SongtreeApiTest.until(() -> seen.size() == 1);
		// The param map arrives as the form-style body "song=42"; startsWith leaves room for
		// anything after it.
		assertTrue(seen.get(0), seen.get(0).startsWith("POST /api song=42"));

		nTrackHttpRequest.Perform(base + "/list?page=2", null, "GET", 8);
		SongtreeApiTest.until(() -> seen.size() == 2);
		// With null params, the URI keeps its own query and the body is empty, so the entry ends
		// in a space.
		assertEquals("GET /list?page=2 ", seen.get(1));
	}

	@Test
	public void downloadWritesTheFileOnlyWhenTheServerHasIt() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File got = new File(dir, "got.wav");
		nTrackHttpRequest.DownloadFile(base + "/sounds/got.wav", got.getPath(), 1);
		// The download finishes on its own; the file can exist before all 11 bytes are written,
		// hence the second wait.
		SongtreeApiTest.until(got::exists);
		SongtreeApiTest.until(() -> got.length() == 11);
		assertEquals("sound bytes", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

		File missing = new File(dir, "missing.wav");
		nTrackHttpRequest.DownloadFile(base + "/missing.wav", missing.getPath(), 2);
		// The server must have seen the second request, then the sleep and the idle give any write
		// or main-thread callback time to run before the file is checked.
		SongtreeApiTest.until(() -> seen.size() == 2);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(missing.exists());
	}

	@Test
	public void tokensAreHiddenFromShownAddresses() {
		// The token parameter is removed, is_mob is removed too, and id is kept.
		assertEquals("https://h.example/a?id=3", nTrackHttpRequest.StripTokenFromUrl("https://h.example/a?token=abc&id=3&is_mob=1"));
		// The token key is matched regardless of case.
		assertEquals("https://h.example/a", nTrackHttpRequest.StripTokenFromUrl("https://h.example/a?TOKEN=abc"));
		// A null address gives an empty string.
		assertEquals("", nTrackHttpRequest.StripTokenFromUrl(null));
	}
}
