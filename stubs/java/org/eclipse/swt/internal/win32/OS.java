/*
 * Stand-in for SWT's Windows-only registry calls, with the members that RegistryHelper calls, so
 * that the license manager runs on Linux. The registry is the text file named by the environment
 * variable FLS_REGISTRY, one value a line: <key path>\<value name>=<data>; data "dword:<decimal>"
 * is a REG_DWORD (type 4), anything else a REG_SZ (type 1). Only HKEY_LOCAL_MACHINE exists; a key
 * exists when some value lies below it. Names are compared without regard to case.
 */
package org.eclipse.swt.internal.win32;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OS {

	public static final int HKEY_LOCAL_MACHINE = 0x80000002;
	public static final int KEY_READ = 0x20019;
	public static final int KEY_WRITE = 0x20006;
	private static final int ERROR_FILE_NOT_FOUND = 2;
	private static final int ERROR_INVALID_HANDLE = 6;
	private static final int ERROR_MORE_DATA = 234;
	private static final int REG_SZ = 1;
	private static final int REG_DWORD = 4;

	private static final Map<Integer, String> openKeys = new HashMap<>();
	private static int handles = 0;

	private static List<String> lines() {
		String file = System.getenv("FLS_REGISTRY");
		try {
			return file == null ? new ArrayList<>() : new ArrayList<>(Files.readAllLines(Paths.get(file)));
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}

	/** Index of the line holding value name (key path and value name), or -1. */
	private static int find(List<String> lines, String name) {
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).regionMatches(true, 0, name + "=", 0, name.length() + 1)) return i;
		}
		return -1;
	}

	/**
	 * samDesired is ignored, so RegSetValueEx also writes through a handle opened with KEY_READ,
	 * where Windows refuses with ERROR_ACCESS_DENIED.
	 */
	public static synchronized int RegOpenKeyEx(int hKey, TCHAR lpSubKey, int ulOptions, int samDesired, int[] phkResult) {
		String key = lpSubKey.toString(0, lpSubKey.strlen()) + "\\";
		if (hKey == HKEY_LOCAL_MACHINE) {
			for (String line : lines()) {
				if (line.regionMatches(true, 0, key, 0, key.length())) {
					phkResult[0] = ++handles;
					openKeys.put(phkResult[0], key);
					return 0;
				}
			}
		}
		return ERROR_FILE_NOT_FOUND;
	}

	/** The value's data as the registry holds it: a REG_SZ in UTF-16 with its terminator. */
	private static int query(int hKey, TCHAR lpValueName, int[] lpType, ByteBuffer data, int[] lpcbData) {
		List<String> lines = lines();
		int i = find(lines, openKeys.get(hKey) + lpValueName.toString(0, lpValueName.strlen()));
		if (i < 0) return ERROR_FILE_NOT_FOUND;
		String text = lines.get(i).substring(lines.get(i).indexOf('=') + 1);
		boolean dword = text.startsWith("dword:");
		byte[] bytes = dword
				? ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(Integer.parseInt(text.substring(6))).array()
				: (text + '\0').getBytes(StandardCharsets.UTF_16LE);
		if (lpType != null) lpType[0] = dword ? REG_DWORD : REG_SZ;
		boolean fits = bytes.length <= lpcbData[0] && bytes.length <= data.capacity();
		lpcbData[0] = bytes.length;
		if (!fits) return ERROR_MORE_DATA;
		data.put(bytes);
		return 0;
	}

	public static synchronized int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, TCHAR lpData, int[] lpcbData) {
		ByteBuffer data = ByteBuffer.allocate(lpData.chars.length * TCHAR.sizeof).order(ByteOrder.LITTLE_ENDIAN);
		int result = query(hKey, lpValueName, lpType, data, lpcbData);
		data.flip();
		data.asCharBuffer().get(lpData.chars, 0, data.remaining() / TCHAR.sizeof);
		return result;
	}

	public static synchronized int RegQueryValueEx(int hKey, TCHAR lpValueName, int lpReserved, int[] lpType, int[] lpData, int[] lpcbData) {
		ByteBuffer data = ByteBuffer.allocate(lpData.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		int result = query(hKey, lpValueName, lpType, data, lpcbData);
		data.rewind();
		data.asIntBuffer().get(lpData);
		return result;
	}

	public static synchronized int RegSetValueEx(int hKey, TCHAR lpValueName, int Reserved, int dwType, int[] lpData, int cbData) {
		ByteBuffer data = ByteBuffer.allocate(lpData.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		data.asIntBuffer().put(lpData);
		String text = dwType == REG_DWORD
				? "dword:" + data.getInt(0)
				: new String(data.array(), 0, Math.min(cbData, data.capacity()), StandardCharsets.UTF_8).split("\0", 2)[0];
		String name = openKeys.get(hKey) + lpValueName.toString(0, lpValueName.strlen());
		List<String> lines = lines();
		int i = find(lines, name);
		if (i < 0) lines.add(name + "=" + text); else lines.set(i, name + "=" + text);
		try {
			Files.write(Paths.get(System.getenv("FLS_REGISTRY")), lines);
		} catch (IOException | RuntimeException e) {
			return ERROR_FILE_NOT_FOUND;
		}
		return 0;
	}

	public static synchronized int RegCloseKey(int hKey) {
		return openKeys.remove(hKey) == null ? ERROR_INVALID_HANDLE : 0;
	}
}
