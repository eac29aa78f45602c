/*
 * Stand-in for Facebook's Graph API servers (https://graph.facebook.com), which cannot be reached
 * from here. It serves HTTPS on 127.0.0.1 with a certificate made for graph.localhost when it
 * starts, knows one user and that user's access token, and answers the calls the Facebook post
 * screen makes: "me" and the photo upload "me/photos", which keeps each image and caption it
 * receives. Facebook's login dialog is not rebuilt: a run or test opens the session from the
 * token instead. Point the SDK here with com.facebook.Settings.setFacebookDomain(getDomain()),
 * trust the certificate with trust(), and let graph.localhost resolve to 127.0.0.1 (stubs/hosts,
 * given to the JVM as -Djdk.net.hosts.file).
 */
package com.garrivio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class GraphServer {

	/** A photo posted to me/photos. */
	public static class Photo {
		public final String id;
		public final byte[] image;
		public final String caption;

		Photo(String id, byte[] image, String caption) {
			this.id = id;
			this.image = image;
			this.caption = caption;
		}
	}

	public final String token;
	public final String userId;
	public final String userName;
	public final List<Photo> photos = Collections.synchronizedList(new ArrayList<Photo>());

	private final SSLContext mSSLContext;
	private final HttpsServer mServer;

	public GraphServer(String token, String userId, String userName) throws Exception {
		this.token = token;
		this.userId = userId;
		this.userName = userName;

		// A self-signed key pair made with the JDK's keytool, trusted by trust() alone.
		File store = File.createTempFile("graph", ".p12");
		store.delete();
		String password = "graphserver";
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
				"-dname", "CN=graph.localhost", "-ext", "SAN=dns:graph.localhost", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, password.toCharArray());
		}
		store.delete();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password.toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		mSSLContext = SSLContext.getInstance("TLS");
		mSSLContext.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

		mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(mSSLContext));
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** The domain for Settings.setFacebookDomain: the SDK calls https://graph.DOMAIN. */
	public String getDomain() {
		return "localhost:" + mServer.getAddress().getPort();
	}

	/** Makes this JVM's HTTPS connections trust the server's certificate. */
	public void trust() {
		HttpsURLConnection.setDefaultSSLSocketFactory(mSSLContext.getSocketFactory());
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The SDK sends its parameters in the query and, for a POST, as multipart/form-data too.
		Map<String, String> params = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
		}
		// Graph paths come after the API version, as in /v2.2/me/photos.
		String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+/", "");

		String answer;
		if (!token.equals(params.get("access_token"))) {
			answer = error(190, "Invalid OAuth access token.");
		} else if (path.equals("me")) {
			answer = "{\"id\":\"" + userId + "\",\"name\":\"" + userName + "\"}";
		} else if (path.equals("me/photos") && files.containsKey("picture")) {
			Photo photo = new Photo(String.valueOf(1000 + photos.size()), files.get("picture"), params.get("message"));
			photos.add(photo);
			System.out.println("GraphServer: photo " + photo.id + ", " + photo.image.length + " bytes, caption \""
					+ photo.caption + "\"");
			answer = "{\"id\":\"" + photo.id + "\",\"post_id\":\"" + userId + "_" + photo.id + "\"}";
		} else if (path.equals("me/photos")) {
			answer = error(324, "(#324) Requires upload file");
		} else {
			answer = error(2500, "Unknown path components: /" + path);
		}

		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(answer.startsWith("{\"error\"") ? 400 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\",\"code\":" + code + "}}";
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		// ISO-8859-1 keeps one char per byte, so file parts come back unchanged.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
			if (split < 0 || !name.find() || name.start() > split) {
				continue;
			}
			byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			if (part.substring(0, split).contains("filename=")) {
				files.put(name.group(1), content);
			} else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}
}
