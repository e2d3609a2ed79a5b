/*
 * Fixed paths shared by the app: its private files folder and two backup folders under external
 * storage, one for user apps and one for system apps. The external paths are built once, when the
 * class loads. deleteBackupFile looks only in the system-app folder.
 */
package cn.jalmevex.qingdaofu.util;

import android.os.Environment;

public class Constants {
	/** The app's own files folder, where op2.jar is copied out of the raw resources. */
	public static final String FILE_PATH = "/data/data/cn.jalmevex.qingdaofu/files";
	/** Copies of user apps made by the backup screen. */
	public static final String BACKUP_APP_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/qingdaofu/backup/app";
	/** Copies of system apps taken before they are removed, for restoring. */
	public static final String BACKUP_SYSAPP_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/qingdaofu/backup/sysapp";
}
