/*
 * Stand-in for the vendor's content update servers, which cannot be reached from here: the
 * backend's "/arcms/apis/<appKey>/update.php" (read by SetupWithBackendFrameworkActivity) and the
 * fixed "/android/2014/ar_ttvs_spicy/update.php" (read by SetupFrameworkActivity), plus the zips
 * they link to. Every answer is computed from a content folder in which each subfolder named by a
 * number is one content package; the number is both its timestamp and its media version. Each zip
 * ("/content/<number>.zip") is built from the package's folder when asked for, every directory
 * entry before the files in it. Point the app here with -Dgarrivio.update.server=<start's URL>.
 */
package com.garrivio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {

	private File mContentFolder;
	private String mSecret;
	private String mBaseURL;
	private HttpServer mServer;
	private ExecutorService mExecutor;

	/** Serves contentFolder on a free port of 127.0.0.1 and returns the base URL. */
	public String start(File contentFolder, String secret) throws IOException {
		mContentFolder = contentFolder;
		mSecret = secret;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mExecutor = Executors.newCachedThreadPool();
		mServer.setExecutor(mExecutor);
		mServer.start();
		mBaseURL = "http://127.0.0.1:" + mServer.getAddress().getPort();
		return mBaseURL;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** The packages by number, oldest first. */
	private TreeMap<Long, File> getPackages() {
		TreeMap<Long, File> packages = new TreeMap<Long, File>();
		File[] files = mContentFolder.listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.isDirectory() && file.getName().matches("\\d+")) {
				packages.put(Long.parseLong(file.getName()), file);
			}
		}
		return packages;
	}

	private String getLink(long number) {
		return mBaseURL + "/content/" + number + ".zip";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}

		int status = 200;
		String type = "application/json";
		byte[] body;
		File folder;
		try {
			if (path.matches("/arcms/apis/[^/]+/update\\.php")) {
				StringBuilder json = new StringBuilder("[");
				String separator = "";
				for (long number : getPackages().tailMap(Long.parseLong(query.get("timestamp")), false).keySet()) {
					json.append(separator).append("{\"link\":\"").append(getLink(number))
							.append("\",\"timestamp\":").append(number).append('}');
					separator = ",";
				}
				body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/android/2014/ar_ttvs_spicy/update.php")) {
				StringBuilder json = new StringBuilder();
				if (!mSecret.equals(query.get("secret"))) {
					json.append("{\"result\":false}");
				} else {
					TreeMap<Long, File> packages = getPackages();
					json.append("{\"result\":true,\"files\":[");
					String separator = "";
					for (long number : packages.tailMap(Long.parseLong(query.get("media_version")), false).keySet()) {
						json.append(separator).append('"').append(getLink(number)).append('"');
						separator = ",";
					}
					json.append("],\"final_version\":").append(packages.isEmpty() ? 0 : packages.lastKey()).append('}');
				}
				body = json.toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.matches("/content/\\d+\\.zip")
					&& (folder = getPackages().get(Long.parseLong(path.replaceAll("\\D", "")))) != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes);
				addFolder(zip, folder, "");
				zip.close();
				type = "application/zip";
				body = bytes.toByteArray();
			} else {
				status = 404;
				type = "text/plain";
				body = ("Not found: " + path).getBytes(StandardCharsets.UTF_8);
			}
		} catch (NumberFormatException e) {
			status = 400;
			type = "text/plain";
			body = ("Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}

		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Adds the folder's entries under prefix, each directory entry before what it holds. */
	private void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				zip.putNextEntry(new ZipEntry(prefix + file.getName() + "/"));
				zip.closeEntry();
				addFolder(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** Usage: UpdateServer CONTENT_FOLDER [SECRET]; prints the base URL and serves until killed. */
	public static void main(String[] args) throws IOException {
		String baseURL = new UpdateServer().start(new File(args[0]), args.length > 1 ? args[1] : "UPDATE_SECRET");
		System.out.println(baseURL);
	}
}
