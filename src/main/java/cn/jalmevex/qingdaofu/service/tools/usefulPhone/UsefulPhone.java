/*
 * Plain holder for one phone directory row. All three fields are strings, so phone_no keeps
 * leading zeros and symbols as stored, and every field starts null.
 */
package cn.jalmevex.qingdaofu.service.tools.usefulPhone;

/**
 * 便民电话：类别、名称、号码
 */
public class UsefulPhone {
	private String phone_type;
	private String phone_name;
	private String phone_no;

	public String getPhone_type() {
		return phone_type;
	}

	public void setPhone_type(String phone_type) {
		this.phone_type = phone_type;
	}

	public String getPhone_name() {
		return phone_name;
	}

	public void setPhone_name(String phone_name) {
		this.phone_name = phone_name;
	}

	public String getPhone_no() {
		return phone_no;
	}

	public void setPhone_no(String phone_no) {
		this.phone_no = phone_no;
	}
}
