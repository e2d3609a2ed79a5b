/*
 * One name and number as getAllContacts reads them from phone rows, so one contact can produce
 * several of these; checked starts false.
 */
package cn.jalmevex.qingdaofu.service.info;

public class ContactsListInfo {
	private String name;
	private String number;
	private boolean checked;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
