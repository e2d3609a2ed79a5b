/*
 * Performs one blocking HTTP GET per call and parses the whole body as a JSON object.
 * IpAddrService and PhoneBelongService build on it. Any failure, including a body that is not a
 * JSON object, becomes a null return after a printed stack trace. On Android the call has to run
 * off the main thread.
 */
package cn.jalmevex.qingdaofu.service.tools;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the online lookup service (number location, IP location). Its base address is the one
 * setting "qingdaofu.lookup.url" (a system property), read on every call.
 */
public class LookupClient {
	public static final String BASE_URL_PROPERTY = "qingdaofu.lookup.url";
	public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";

	/**
	 * GET base/path?key=value; the JSON object of a 200 answer, or null when the service knows
	 * nothing (any other status) or can't be reached or read.
	 */
	public static JSONObject get(String path, String key, String value) {
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
			URL url = new URL(base + "/" + path + "?" + key + "=" + URLEncoder.encode(value, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			// Five seconds for connecting and five for each read, so an unreachable service costs
			// the caller about five seconds before null comes back.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads still decodes correctly.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// disconnect runs on every path, including the early return for a non-200 status.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
