/*
 * One call log entry as queryAllCallLog builds it, plus a checked flag for list selection that
 * starts false.
 */
package cn.jalmevex.qingdaofu.service.info;

import java.util.Date;

public class CallLogInfo {
	private String number;
	private String name;
	private Date date;
	/**
	 * type holds the provider's numeric call type as text; name is "", never null, for entries
	 * built by queryAllCallLog.
	 */
	private String type;
	private boolean checked;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
