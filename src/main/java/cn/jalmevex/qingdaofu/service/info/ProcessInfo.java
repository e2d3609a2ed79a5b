package cn.jalmevex.qingdaofu.service.info;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * Describes one app as a group of running processes. Single values cover the app: name, package,
 * icon, memSize and type. Three lists, pid, uid and processName_list, hold per-process values.
 */
public class ProcessInfo {
	private String name;
	private String pkgName;
	private Drawable icon;
	private int memSize;
	private String type;
	/**
	 * The setters store the caller's list objects, not copies, so later changes to a passed list
	 * show up here; the lists start null.
	 */
	private List<Integer> pid;
	private List<Integer> uid;
	private List<String> processName_list;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getMemSize() {
		return memSize;
	}

	public void setMemSize(int memSize) {
		this.memSize = memSize;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Integer> getPid() {
		return pid;
	}

	public void setPid(List<Integer> pid) {
		this.pid = pid;
	}

	public List<Integer> getUid() {
		return uid;
	}

	public void setUid(List<Integer> uid) {
		this.uid = uid;
	}

	public List<String> getProcessName_list() {
		return processName_list;
	}

	public void setProcessName_list(List<String> processName_list) {
		this.processName_list = processName_list;
	}
}
