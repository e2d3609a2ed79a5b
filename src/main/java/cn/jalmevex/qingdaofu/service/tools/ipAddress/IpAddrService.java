/*
 * Turns the lookup service's ip answer into an IpAddr and treats a missing or empty location field
 * as no result.
 */
package cn.jalmevex.qingdaofu.service.tools.ipAddress;

import org.json.JSONObject;

import cn.jalmevex.qingdaofu.service.tools.LookupClient;

public class IpAddrService {

	/**
	 * 查询IP地址归属地，查不到或连不上时返回null
	 */
	public IpAddr getIpAddrInfo(String ip) {
		// A null ip throws NullPointerException at trim, before any request is made.
		JSONObject json = LookupClient.get("ip", "ip", ip.trim());
		if (json == null || "".equals(json.optString("location"))) {
			return null;
		}
		IpAddr ipAddr = new IpAddr();
		ipAddr.setLocation(json.optString("location"));
		return ipAddr;
	}
}
