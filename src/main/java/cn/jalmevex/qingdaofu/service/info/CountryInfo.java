/*
 * Holds five text attributes of one country. All fields start null and only their setters change
 * them. Nothing is parsed or checked, so time_lag and phone_code must be parsed by whoever does
 * arithmetic or matching on them.
 */
package cn.jalmevex.qingdaofu.service.info;

public class CountryInfo {
	private String country_cn;
	private String country_en;
	private String phone_code;
	private String domain_name;
	private String time_lag;

	public String getCountry_cn() {
		return country_cn;
	}

	public void setCountry_cn(String country_cn) {
		this.country_cn = country_cn;
	}

	public String getCountry_en() {
		return country_en;
	}

	public void setCountry_en(String country_en) {
		this.country_en = country_en;
	}

	public String getPhone_code() {
		return phone_code;
	}

	public void setPhone_code(String phone_code) {
		this.phone_code = phone_code;
	}

	public String getDomain_name() {
		return domain_name;
	}

	public void setDomain_name(String domain_name) {
		this.domain_name = domain_name;
	}

	public String getTime_lag() {
		return time_lag;
	}

	public void setTime_lag(String time_lag) {
		this.time_lag = time_lag;
	}
}
