/*
 * Three strings copied from a phone lookup answer; in a returned instance province is never empty,
 * while city and supplier may be "".
 */
package cn.jalmevex.qingdaofu.service.tools.phoneBelong;

/**
 * 号码归属地：省份、城市、运营商
 */
public class PhoneBelongInfo {
	private String province;
	private String city;
	private String supplier;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getSupplier() {
		return supplier;
	}

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}
}
