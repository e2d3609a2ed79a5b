/*
 * Robolectric tests of the shared utilities and small components: size and IPv4 formatting, the
 * raw-resource copy and the backup round trip, ListComparator on beans and enums, and root
 * detection on a host without su. They also cover reading memory totals and the language broadcast
 * bringing back the main screen. Each test stands alone on the application context from
 * RuntimeEnvironment.
 */
package cn.jalmevex.qingdaofu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.jalmevex.qingdaofu.receiver.LanguageReceiver;
import cn.jalmevex.qingdaofu.service.MemInfoReader;
import cn.jalmevex.qingdaofu.service.info.BroadcatAppInfo;
import cn.jalmevex.qingdaofu.util.CommonUtil;
import cn.jalmevex.qingdaofu.util.Constants;
import cn.jalmevex.qingdaofu.util.ListComparator;
import cn.jalmevex.qingdaofu.util.RootUtil;

@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    @Test
    public void sizeTexts() {
        // Each line reaches a different branch of convertStorage: below 1024 it prints plain
        // bytes, 1536/1024 gives 1.5KB, and exact powers give 2.0MB and 1.0GB.
        assertEquals("512.0B", CommonUtil.convertStorage(512));
        assertEquals("1.5KB", CommonUtil.convertStorage(1536));
        assertEquals("2.0MB", CommonUtil.convertStorage(2L * 1024 * 1024));
        assertEquals("1.0GB", CommonUtil.convertStorage(1024L * 1024 * 1024));
        assertEquals("1.50MB", CommonUtil.convertStorageMB(1536));
    }

    @Test
    public void ipCheck() {
        assertTrue(CommonUtil.checkIpAddr("192.168.1.255"));
        // 256 fails the 25[0-5] alternative, three octets fail the {3} count, letters match no
        // alternative, and null is caught before the matcher.
        assertFalse(CommonUtil.checkIpAddr("256.1.1.1"));
        assertFalse(CommonUtil.checkIpAddr("1.2.3"));
        assertFalse(CommonUtil.checkIpAddr("a.b.c.d"));
        assertFalse(CommonUtil.checkIpAddr(null));
    }

    @Test
    public void copyBackupAndDeleteBackup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File jar = new File(context.getFilesDir(), "op2.jar");
        // A non-empty file afterwards shows the raw resource was streamed through and the output
        // closed.
        assertTrue(CommonUtil.copyFile(context, R.raw.op2, jar.getPath()));
        assertTrue(jar.length() > 0);

        // The shadow's storage state has to be set before existSDcard can report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(CommonUtil.existSDcard());
        File apk = new File(context.getCacheDir(), "Notes.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        // The later deleteBackupFile call passes a different folder with the same file name,
        // showing that only the name locates the copy.
        assertTrue(CommonUtil.backup(apk.getPath(), Constants.BACKUP_SYSAPP_PATH));
        File copy = new File(Constants.BACKUP_SYSAPP_PATH, "Notes.apk");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        assertTrue(CommonUtil.deleteBackupFile("/system/app/Notes.apk"));
        assertFalse(copy.exists());
        // A missing source makes FileInputStream throw, which backup reports as false.
        assertFalse(CommonUtil.backup("/no/such.apk", Constants.BACKUP_SYSAPP_PATH));
    }

    @Test
    public void listComparatorAnswersBothWaysAlike() {
        // two beans with no status are equal, not each before the other
        assertEquals(0, new ListComparator("status").compare(new BroadcatAppInfo(), new BroadcatAppInfo()));

        // an enum's compareTo takes the Enum supertype
        List<TimeUnit> units = new ArrayList<TimeUnit>(Arrays.asList(TimeUnit.DAYS, TimeUnit.SECONDS, TimeUnit.MINUTES));
        // Sorting with the no-argument comparator follows TimeUnit's declaration order, so SECONDS
        // comes before MINUTES and MINUTES before DAYS.
        Collections.sort(units, new ListComparator());
        assertEquals(Arrays.asList(TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.DAYS), units);
    }

    @Test
    public void noRootOnThisMachine() {
        // The host has no su at any of the fixed paths, so haveRoot is false and execRootCmd
        // returns -1 without starting a process.
        assertFalse(RootUtil.haveRoot());
        assertEquals(-1, RootUtil.execRootCmd("id"));
    }

    @Test
    public void memInfoReadsProcMeminfo() {
        MemInfoReader reader = new MemInfoReader();
        reader.readMemInfo();
        // Only a positive total and a free size strictly below it are required, so any readable
        // memory figures pass.
        assertTrue(reader.getTotalSize() > 0);
        assertTrue(reader.getFreeSize() < reader.getTotalSize());
    }

    @Test
    public void languageBroadcastBringsTheMainScreenBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the language action; it must start MainActivity
        // with FLAG_ACTIVITY_CLEAR_TOP so screens above it are cleared.
        new LanguageReceiver().onReceive(context, new Intent("cn.dravimex.qingdaofu.action.LANGUAGE"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
