// Stand-in for the ad SDK's ServerConfig (cn.dravimex.apps): the ad server's address. It is the system
// property "qingdaofu.ad.server", by default http://127.0.0.1:8787/ on this machine.
package cn.dravimex.apps;

public class ServerConfig {
    public static String getBaseUrl() {
        String url = System.getProperty("qingdaofu.ad.server", "http://127.0.0.1:8787/");
        return url.endsWith("/") ? url : url + "/";
    }
}
