/*
 * Sends the trimmed number under key "no" to the phone lookup and maps the JSON answer to
 * PhoneBelongInfo.
 */
package cn.jalmevex.qingdaofu.service.tools.phoneBelong;

import org.json.JSONObject;

import cn.jalmevex.qingdaofu.service.tools.LookupClient;

public class PhoneBelongService {

	/**
	 * 查询号码归属地，查不到或连不上时返回null
	 */
	public PhoneBelongInfo getPhoneNoInfo(String phoneNo) {
		JSONObject json = LookupClient.get("phone", "no", phoneNo.trim());
		// Only province decides success, so an answer with a province but no city still returns,
		// with city set to "".
		if (json == null || "".equals(json.optString("province"))) {
			return null;
		}
		PhoneBelongInfo info = new PhoneBelongInfo();
		info.setProvince(json.optString("province"));
		info.setCity(json.optString("city"));
		info.setSupplier(json.optString("supplier"));
		return info;
	}
}
