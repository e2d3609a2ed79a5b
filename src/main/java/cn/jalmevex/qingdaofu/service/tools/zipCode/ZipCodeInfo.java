/*
 * Holds one postal row as four strings, so zip_code and area_code keep any leading zeros. The
 * class does no checking or lookup of its own.
 */
package cn.jalmevex.qingdaofu.service.tools.zipCode;

/**
 * 邮政编码信息：省份、地区、邮编、区号
 */
public class ZipCodeInfo {
	private String province;
	private String area;
	private String zip_code;
	private String area_code;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getZip_code() {
		return zip_code;
	}

	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}

	public String getArea_code() {
		return area_code;
	}

	public void setArea_code(String area_code) {
		this.area_code = area_code;
	}
}
