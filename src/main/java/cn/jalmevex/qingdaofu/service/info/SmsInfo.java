package cn.jalmevex.qingdaofu.service.info;

/**
 * One message row as querySmsByThread reads it, with id, body and type as text; deleteSMS needs
 * this id together with its thread id.
 */
public class SmsInfo {
	private String id;
	private String body;
	private String type;
	/**
	 * Selection flag for list screens, starting false.
	 */
	private boolean checked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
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
