// Stands in for the online number-location / IP-location lookup service that PhoneBelongService
// and IpAddrService ask (through LookupClient, base address = system property
// qingdaofu.lookup.url, default http://127.0.0.1:8765). Answers from its own small table:
//   GET /phone?no=NUMBER -> {"province":..,"city":..,"supplier":..} by the number's 7-digit prefix
//   GET /ip?ip=A.B.C.D   -> {"location":..} by the address's range
// and 404 for anything it does not know. Run: java -cp target/classes lookup.LookupServer [port]
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class LookupServer {

	/** number prefix, province, city, supplier */
	private static final String[][] PHONE_PREFIXES = {
			{ "1390532", "山东", "青岛", "中国移动" },
			{ "1860532", "山东", "青岛", "中国联通" },
			{ "1391000", "北京", "北京", "中国移动" },
			{ "1891000", "北京", "北京", "中国电信" },
	};

	/** first address, last address, location */
	private static final String[][] IP_RANGES = {
			{ "114.114.114.0", "114.114.114.255", "江苏省南京市 南京信风网络" },
			{ "202.102.128.0", "202.102.191.255", "山东省 联通" },
			{ "8.8.8.0", "8.8.8.255", "美国 谷歌公司" },
			{ "127.0.0.0", "127.255.255.255", "本机地址" },
	};

	/** Starts on 127.0.0.1:port (0 = any free port); stop it with stop(0). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getRawQuery();
				String value = "";
				if (query != null && query.indexOf('=') >= 0) {
					value = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
				}
				String body = null;
				if ("/phone".equals(path)) {
					body = phone(value);
				} else if ("/ip".equals(path)) {
					body = ip(value);
				}
				byte[] bytes = (body == null ? "{}" : body).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
				OutputStream out = ex.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		return server;
	}

	static String phone(String no) {
		if (no.length() != 11) {
			return null;
		}
		for (String[] row : PHONE_PREFIXES) {
			if (no.startsWith(row[0])) {
				return "{\"province\":\"" + row[1] + "\",\"city\":\"" + row[2]
						+ "\",\"supplier\":\"" + row[3] + "\"}";
			}
		}
		return null;
	}

	static String ip(String ip) {
		long n = toLong(ip);
		if (n < 0) {
			return null;
		}
		for (String[] row : IP_RANGES) {
			if (n >= toLong(row[0]) && n <= toLong(row[1])) {
				return "{\"location\":\"" + row[2] + "\"}";
			}
		}
		return null;
	}

	/** The address as a number, or -1 when it is no IPv4 address. */
	static long toLong(String ip) {
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long n = 0;
		for (String p : parts) {
			try {
				int b = Integer.parseInt(p);
				if (b < 0 || b > 255) {
					return -1;
				}
				n = n * 256 + b;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return n;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = start(port);
		System.out.println("lookup service on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
