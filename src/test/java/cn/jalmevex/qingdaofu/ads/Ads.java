/*
 * Shared fixtures for the ads tests. Server runs a local HTTP server on a system-chosen port that
 * answers from a path-to-body map, logs every request URI and publishes its base URL through a
 * system property. network sets or clears the shadow ConnectivityManager's active network. A test
 * fills bodies before the app asks, checks asked afterwards, and calls stop so the property does
 * not carry into the next test.
 */
package cn.jalmevex.qingdaofu.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers of the ads tests: a local server on this machine, waiting, the network. */
class Ads {
    /** Answers a path with its body (404 otherwise) and records each request; the property points at it. */
    static class Server {
        /**
         * Synchronized because the server's handler threads add while the test thread reads;
         * iterating still needs the list's own lock, which asked takes.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Bodies are looked up by path only, so a request such as /down?id=a2 is answered with the
         * /down body.
         */
        final Map<String, String> bodies = new HashMap<String, String>();
        private final HttpServer http;
        private final String property;

        Server(String property) throws Exception {
            this.property = property;
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", ex -> {
                // The full URI, query included, is logged so asked can match prefixes such as
                // /down?id=a2&name=.
                requests.add(ex.getRequestURI().toString());
                String body = bodies.get(ex.getRequestURI().getPath());
                byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
                // A missing body gives 404 with length -1, which sends no body; otherwise 200 with
                // the exact byte length of the UTF-8 text.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : b.length);
                if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
                ex.close();
            });
            http.start();
            // The port read back here is the one the system picked for port 0 above.
            System.setProperty(property, "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        }

        boolean asked(String prefix) {
            synchronized (requests) {
                // True if any logged URI starts with prefix, e.g. /down?id=s1&name=x matches the
                // prefix /down?id=s1.
                for (String r : requests) if (r.startsWith(prefix)) return true;
            }
            return false;
        }

        void stop() {
            http.stop(0);
            // Clearing the property keeps later tests from pointing at a server that is gone.
            System.clearProperty(property);
        }
    }

    /** type -1: no connection. */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network entirely; any other type, such as TYPE_WIFI or
        // TYPE_MOBILE, becomes a connected active network.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
