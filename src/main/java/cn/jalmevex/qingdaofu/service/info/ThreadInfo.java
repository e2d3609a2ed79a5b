package cn.jalmevex.qingdaofu.service.info;

/**
 * One conversation row as queryThreads copies it, with every column kept as text, plus a checked
 * flag that starts false.
 */
public class ThreadInfo {
	private String id;
	/**
	 * Holds canonical address ids, not phone numbers; getPhoneNo turns the first of them into a
	 * number.
	 */
	private String recipient_ids;
	/**
	 * Text rather than a number, so it must be parsed before any comparison or sum.
	 */
	private String message_count;
	private String snippet;
	private String snippet_cs;
	private boolean checked;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRecipient_ids() {
		return recipient_ids;
	}

	public void setRecipient_ids(String recipient_ids) {
		this.recipient_ids = recipient_ids;
	}

	public String getMessage_count() {
		return message_count;
	}

	public void setMessage_count(String message_count) {
		this.message_count = message_count;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet_cs() {
		return snippet_cs;
	}

	public void setSnippet_cs(String snippet_cs) {
		this.snippet_cs = snippet_cs;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
