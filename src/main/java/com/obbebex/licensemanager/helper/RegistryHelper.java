/*
 * Reads string and DWORD values from HKEY_LOCAL_MACHINE through SWT's Win32 registry bindings,
 * with one deprecated writer for string values. Each reader tries up to three openings of a key:
 * the default view, the 64-bit view, and then a Wow6432Node form of the path. The FLSD helpers run
 * the string reader against fixed keys, and getRegistrationInformation combines a host id, a
 * registry number and a language id into one string. Every registry call stores its status in one
 * shared static field, which getLastError returns.
 */
package com.obbebex.licensemanager.helper;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class RegistryHelper {

	/**
	 * Holds the status of the latest open, query or set call, 0 on success; a later call from any
	 * method overwrites it.
	 */
	private static int errorCode = 0;
	
	// Access flag selecting the 64-bit registry view (KEY_WOW64_64KEY)
	private static final int KEY_WOW64_64KEY = 0x100;
	
	public static String readRegistryStringEntry(String path, String key){
		String returnValue = null;
		
		int[] hRegKey = new int[1];
		
		// try reading value (default view, 64-bit view and Wow6432Node)
		TCHAR lpszSubKey = new TCHAR (0, path, true);
		// Attempts run in order and stop at the first success, so hRegKey holds the handle of
		// whichever key opened.
		if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ, hRegKey)) != 0){
			if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ | KEY_WOW64_64KEY, hRegKey)) != 0){
				// Every "SOFTWARE" is replaced, so a SYSTEM path stays the same and this attempt
				// opens the same key as the one before.
				lpszSubKey = new TCHAR (0, path.replace("SOFTWARE", "SOFTWARE\\Wow6432Node"), true);
				if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ | KEY_WOW64_64KEY, hRegKey)) != 0){
					return null;
				}
			}
		}

		// The size is passed in bytes and overwritten by the query with the size actually stored.
		int[] lpcbData = new int[] {1024};
		TCHAR lpData = new TCHAR (0, lpcbData[0]);
		TCHAR lpValueName = new TCHAR (0, key, true);
		if ((errorCode = OS.RegQueryValueEx (hRegKey[0], lpValueName, 0, null, lpData, lpcbData)) != 0) {
			OS.RegCloseKey (hRegKey[0]);
			return null;
		}
		OS.RegCloseKey (hRegKey[0]);
		// The text is cut at its first null character, not at the reported byte count.
		if (lpcbData[0] != 0) {
			returnValue = lpData.toString(0, lpData.strlen());
		}
		
		return returnValue;
	}
	
	public static int readRegistryNumberEntry(String path, String key){
		int returnValue = 0;
		
		int[] hRegKey = new int[1];
		
		// try reading value (default view, 64-bit view and Wow6432Node)
		TCHAR lpszSubKey = new TCHAR (0, path, true);
		if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ, hRegKey)) != 0){
			if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ | KEY_WOW64_64KEY, hRegKey)) != 0){
				lpszSubKey = new TCHAR (0, path.replace("SOFTWARE", "SOFTWARE\\Wow6432Node"), true);
				if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_READ | KEY_WOW64_64KEY, hRegKey)) != 0){
					return 0;
				}
			}
		}

		// Four bytes is the size of a REG_DWORD, so larger values make the query fail and the
		// method returns 0.
		int[] lpcbData = new int[] {4};
		int[] lpData = new int[1];
		int[] lpType = new int[1];
		TCHAR lpValueName = new TCHAR (0, key, true);
		// A missing key, a failed query and a stored zero all return 0, so getLastError is the
		// only way to tell them apart.
		if ((errorCode = OS.RegQueryValueEx (hRegKey[0], lpValueName, 0, lpType, lpData, lpcbData)) != 0) {
			OS.RegCloseKey (hRegKey[0]);
			return 0;
		}
		OS.RegCloseKey (hRegKey[0]);
		// 4 = REG_DWORD
		if (lpType[0] == 4) {
			returnValue = lpData[0];
		}
		
		return returnValue;
	}
	
	@Deprecated
	public static boolean saveRegistryEntry(String path, String key, String value){
		int[] hRegKey = new int[1];
		
		TCHAR lpszSubKey = new TCHAR (0, path, true);
		// Unlike the readers, this opens only the 64-bit view and makes no fallback attempts.
		if ((errorCode = OS.RegOpenKeyEx (OS.HKEY_LOCAL_MACHINE, lpszSubKey, 0, OS.KEY_WRITE | KEY_WOW64_64KEY, hRegKey)) != 0){
			return false;
		}
		
		TCHAR lpValueName = new TCHAR (0, key, true);
		int[] lpData = new int[value.length()];
		byte[] bString = value.getBytes();
		// pack four bytes per int, little-endian, the last one to three bytes included
		for (int i = 0; i < bString.length; ++i) {
			lpData[i / 4] |= (bString[i] & 0xFF) << (8 * (i % 4));
		}

		// 1 = REG_SZ
		if ((errorCode = OS.RegSetValueEx (hRegKey[0], lpValueName, 0, 1, lpData, bString.length)) != 0){
			OS.RegCloseKey (hRegKey[0]);
			return false;
		}

		OS.RegCloseKey (hRegKey[0]);
		return true;
	}

	public static int getLastError(){
		return errorCode;
	}
	
	public static String getFLSDExecutable(){
		String result = RegistryHelper.readRegistryStringEntry("SOFTWARE\\Obbebex\\FLS_4.0", "Path");
		if (result != null){
			// For example, a Path of "C:\FLS" gives "C:\FLS\bin\flsd.exe".
			result += "\\bin\\flsd.exe";
		}
		
		return result;
	}
	
	public static String getFLSDPort(){
		return RegistryHelper.readRegistryStringEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "FLSD_30_PORT");
	}
	
	public static String getFLSDFile(){
		return RegistryHelper.readRegistryStringEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "FLSD_30_FILE");
	}
	
	@Deprecated
	public static boolean setFLSDFile(String file){
		return RegistryHelper.saveRegistryEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "FLSD_30_FILE", file);
	}
	
	public static String getRegistrationInformation(){
		String hostId = LicenseHelper.getHostId();
		// A missing or non-DWORD value yields 0, which is formatted as "000" below.
		int distributorId = readRegistryNumberEntry("SOFTWARE\\Obbebex", "DistributorID");
		String primaryLangId = null;
		
		// Any Throwable, including a linkage failure, leaves the id null so that the "07" default
		// below applies.
		try {
			primaryLangId = String.format("%02x", Kernel32.getSystemDefaultLangID()).toUpperCase();
		} catch (Throwable e) {
		}
		
		// An empty or null host id becomes twelve zeros, so the first field of the result is never
		// empty.
		if ((hostId == null) || (hostId.isEmpty())){
			hostId = "000000000000";
		}
		if ((primaryLangId == null) || (primaryLangId.isEmpty())){
			primaryLangId = "07";
		}
		
		// Example: host "123456789ABC", distributor 7 and language 0x407 give
		// "123456789ABC-007-07", since only the language's low byte is kept.
		return String.format("%s-%03d-%s", hostId, distributorId, primaryLangId);
	}
}
