/*
 * Holds one name and number pair behind snake_case accessors; nothing here fills, validates or
 * normalizes the two strings.
 */
package cn.jalmevex.qingdaofu.service.info;

public class ContactsBlackInfo {
	private String contacts_name;
	private String contacts_number;

	public String getContacts_name() {
		return contacts_name;
	}

	public void setContacts_name(String contacts_name) {
		this.contacts_name = contacts_name;
	}

	public String getContacts_number() {
		return contacts_number;
	}

	public void setContacts_number(String contacts_number) {
		this.contacts_number = contacts_number;
	}
}
