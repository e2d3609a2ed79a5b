/*
 * Holds the single location string that IpAddrService copies from a lookup answer; it starts null.
 */
package cn.jalmevex.qingdaofu.service.tools.ipAddress;

/**
 * IP地址归属地
 */
public class IpAddr {
	private String location;

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
