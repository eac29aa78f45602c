package com.garrivio;

import com.facebook.Request;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The SDK opens each Graph connection in chunked streaming mode. Android's HttpURLConnection still
 * sends a GET that way; the JVM's, which the SDK gets under Robolectric, fails it ("cannot write to
 * a URLConnection if doOutput=false"). This opens the connection as the SDK does, without that mode.
 */
@Implements(Request.class)
public class ShadowFacebookRequest {

	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
		connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		return connection;
	}
}
