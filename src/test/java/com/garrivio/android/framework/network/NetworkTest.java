/*
 * Exercises the app's network helpers against an in-process HttpServer on a free loopback port:
 * HttpGetAsync's response cache, HttpPostAsync's form posting and SmartZipDU's
 * download-then-unzip. Each helper reports asynchronously through listener callbacks. The get,
 * post and downloadAndUnzip wrappers record the outcome into a holder and poll with Await.until
 * until it is set. The handler counts hits in mHits so cache reuse can be told apart from a fresh
 * fetch, and downloadAndUnzip sets mZip before starting because every unnamed path serves it.
 */
package com.garrivio.android.framework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrivio.android.Await;
import com.garrivio.android.framework.network.HttpGetAsync.HttpGetAsyncCacheOption;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private final Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * Atomic because the server's handler threads increment it while the test reads it.
	 */
	private final AtomicInteger mHits = new AtomicInteger();
	private HttpServer mServer;
	private String mBase;
	/**
	 * Served for every path the handler does not name; downloadAndUnzip replaces it before each
	 * run.
	 */
	private byte[] mZip;

	/**
	 * "/count" answers its hit number, "/echo" the method, type and body it got, "/missing" a 404
	 * page, anything else mZip.
	 */
	@Before
	public void setUp() throws Exception {
		// Port 0 makes the system pick a free port, which is read back through getAddress.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/count") ? ("hit " + mHits.incrementAndGet()).getBytes()
					: path.equals("/echo") ? (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
							+ " " + new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8")
					: path.equals("/missing") ? "no such page".getBytes()
					: mZip;
			// Only /missing gets a 404, and every answer declares its exact length.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	/**
	 * Runs one cached GET and returns its body, or "failed " plus the reason code. The timeout
	 * goes to HttpGetAsyncCacheOption and decides how long a cached answer counts as fresh; the
	 * one-element array lets the anonymous listener hand its result back.
	 */
	private String get(String url, int timeout) {
		String[] result = new String[1];
		new HttpGetAsync(mContext, url, new HttpGetAsyncCacheOption(timeout), new HttpGetAsync.HttpGetAsyncListener() {
			public void onStarted(String url) {
			}

			public void onFinished(String url, String response) {
				result[0] = response;
			}

			public void onFailed(String url, int failReason) {
				result[0] = "failed " + failReason;
			}
		}).execute();
		Await.until(url, () -> result[0] != null);
		return result[0];
	}

	@Test
	public void cachedGetReusesFreshCacheRefetchesExpiredAndFallsBackOffline() {
		String url = mBase + "/count";
		// The second call within 60000 is served from the cache, so the hit number stays 1; a
		// timeout of 0 treats the cache as stale and fetches hit 2.
		assertEquals("hit 1", get(url, 60000));
		assertEquals("hit 1", get(url, 60000));
		assertEquals("hit 2", get(url, 0));

		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(null);
		// Offline, even a stale cached answer is returned rather than a failure, while a URL never
		// fetched has no cache and fails.
		assertEquals("hit 2", get(url, 0));
		assertEquals("failed " + HttpGetAsync.FAIL_NO_INTERNET_CONNECTION, get(mBase + "/count?never", 0));
		shadowOf(manager).setActiveNetworkInfo(online);
		// Neither offline call reached the server.
		assertEquals(2, mHits.get());

		// An error page is a failure.
		assertEquals("failed " + HttpGetAsync.FAIL_CONNECTION_TIMEOUT, get(mBase + "/missing", 60000));

		mServer.stop(0);
		// After stop the connection is refused, which also maps to the timeout code.
		assertEquals("failed " + HttpGetAsync.FAIL_CONNECTION_TIMEOUT, get(url, 0));
	}

	private String post(String url) {
		String[] result = new String[1];
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		// The caption holds a non-ASCII letter to check that the body is encoded as UTF-8.
		form.add(new BasicNameValuePair("caption", "Cay quá!"));
		new HttpPostAsync(url, form, new HttpPostAsync.HttpPostAsyncListener() {
			public void onStarted() {
			}

			public void onCompleted(String response) {
				result[0] = "completed " + response;
			}

			public void onFailed(String response) {
				result[0] = "failed " + response;
			}
		}).execute();
		Await.until(url, () -> result[0] != null);
		return result[0];
	}

	@Test
	public void postSendsUtf8FormAndReportsTheError() {
		// The echo proves the form is sent as a POST with a UTF-8 charset: á becomes %C3%A1, the
		// space becomes + and ! becomes %21.
		assertEquals("completed POST application/x-www-form-urlencoded; charset=UTF-8 caption=Cay+qu%C3%A1%21",
				post(mBase + "/echo"));
		// On an error status, onFailed receives the response body.
		assertEquals("failed no such page", post(mBase + "/missing"));
		mServer.stop(0);
		// Without a server, onFailed receives the connection exception's message instead.
		assertEquals("failed Connection refused", post(mBase + "/echo"));
	}

	/** Serves a zip of the given entries (names ending in "/" are folders) and runs SmartZipDU on it. */
	private List<String> downloadAndUnzip(File destination, String... names) throws Exception {
		// Folder entries are empty, and each file's content is its own name so the unzipped file
		// can be checked against it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.endsWith("/") ? new byte[0] : name.getBytes());
			}
		}
		mZip = bytes.toByteArray();
		// Synchronized because listener callbacks may run on a worker thread while the test polls
		// the list.
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		new SmartZipDU(mBase + "/content.zip", destination, new SmartZipDU.SmartZipDUListener() {
			public void onDownloadStarted() {
			}

			public void onDownloadFinished(String url, String filename, File file) {
			}

			public void onDownloadProgress(String url, String filename, int progress) {
				events.add("download " + progress);
			}

			public void onUnzipStarted() {
			}

			public void onUnzipFinished(String url, String filename) {
				events.add("done");
			}

			public void onUnzipProgress(String url, String filename, int progress) {
				events.add("unzip " + progress);
			}

			public void onDownloadFailed(String url, String filename, String reason) {
				events.add("done: " + reason);
			}

			public void onUnzipFailed(String url, String filename, String reason) {
				events.add("done: " + reason);
			}

			public void onCancelled(String url, String filename) {
			}
		}).start();
		// Success adds "done" and either failure adds "done: reason", so a last event starting
		// with "done" marks the end of the job.
		Await.until("SmartZipDU", () -> events.size() > 0 && events.get(events.size() - 1).startsWith("done"));
		// The archive, content.zip here, must be gone after success and after failure alike.
		assertFalse(new File(destination, "content.zip").exists());
		return events;
	}

	@Test
	public void downloadsAndUnzipsThenDeletesTheArchiveAndRejectsAnEntryOutsideTheDestination() throws Exception {
		File destination = mContext.getDir("content", Context.MODE_PRIVATE);
		List<String> events = downloadAndUnzip(destination, "res/", "res/a.txt");
		assertEquals("res/a.txt", new String(Files.readAllBytes(new File(destination, "res/a.txt").toPath())));
		// With two entries, unzip progress reaches 50 after the folder and 100 after the file, the
		// latter just before "done".
		assertTrue(events.toString(), events.contains("download 100") && events.contains("unzip 50")
				&& events.get(events.size() - 2).equals("unzip 100"));

		// An entry whose path climbs out of the destination must be refused with this reason.
		events = downloadAndUnzip(destination, "../outside.txt");
		assertEquals("done: Entry is outside of the target directory: ../outside.txt", events.get(events.size() - 1));
		// Nothing may be written beside the destination folder.
		assertFalse(new File(destination, "../outside.txt").exists());
	}
}
