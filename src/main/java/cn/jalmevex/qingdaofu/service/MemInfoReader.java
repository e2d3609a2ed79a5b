/*
 * Scans the kernel's memory summary each time readMemInfo runs and caches three byte counts in
 * fields that the getters only return. The getters give 0 before the first call. A later call
 * overwrites only the figures whose lines it finds.
 */
package cn.jalmevex.qingdaofu.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads /proc/meminfo. Sizes are in bytes; a line that is missing leaves its size at 0.
 */
public class MemInfoReader {
	private long totalSize;
	private long freeSize;
	private long cachedSize;

	public void readMemInfo() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					totalSize = extractBytes(line);
				} else if (line.startsWith("MemFree:")) {
					freeSize = extractBytes(line);
				} else if (line.startsWith("Cached:")) {
					cachedSize = extractBytes(line);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// "MemTotal:        3809036 kB" gives 3809036 * 1024
	private long extractBytes(String line) {
		String[] parts = line.trim().split("\\s+");
		// parts[0] is the label and parts[1] the number in kilobytes, so multiplying by 1024 gives
		// bytes; a non-numeric value throws NumberFormatException, which readMemInfo does not
		// catch.
		return Long.parseLong(parts[1]) * 1024;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getFreeSize() {
		return freeSize;
	}

	public long getCachedSize() {
		return cachedSize;
	}
}
