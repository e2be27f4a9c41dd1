/*
 * Reads string and DWORD values under HKEY_LOCAL_MACHINE through SWT's Win32 bindings, and uses
 * them to build license-server settings and a registration string. Both readers first try the key
 * in the default view, then in the 64-bit view, then with SOFTWARE rewritten to
 * SOFTWARE\Wow6432Node. Each reader closes the key after a single query. Registry calls store
 * their status in one shared static field, so getLastError reflects only the most recent call. The
 * FLSD getters wrap the readers with fixed key and value names.
 */
package com.obbebex.licensemanager.helper;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class RegistryHelper {

	/**
	 * Holds the Win32 status of the latest open, query or write, and is 0 after a successful read.
	 */
	private static int errorCode = 0;
	
	// Access flag selecting the 64-bit registry view (KEY_WOW64_64KEY)
	private static final int KEY_WOW64_64KEY = 0x100;
	
	public static String readRegistryStringEntry(String subkey, String value) {
		String result = null;
		int[] phkKey = new int[1];
		TCHAR path = new TCHAR (0, subkey, true);
		errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0, OS.KEY_READ, phkKey);
		if (errorCode != 0) {
			errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0,
					OS.KEY_READ | KEY_WOW64_64KEY,
					phkKey);
			if (errorCode != 0) {
				// replace rewrites every "SOFTWARE" occurrence, so "SOFTWARE\\Obbebex" becomes
				// "SOFTWARE\\Wow6432Node\\Obbebex". A path without that word is retried unchanged.
				path = new TCHAR(0, subkey.replace("SOFTWARE",
						"SOFTWARE\\Wow6432Node"), true);
				errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0,
						OS.KEY_READ | KEY_WOW64_64KEY,
						phkKey);
				if (errorCode != 0)
					return null;
			}

		}

		// The byte size is passed in and updated by the query, while the TCHAR buffer is allocated
		// for 1024 characters.
		int[] lpcbData = new int[] {1024};
		TCHAR lpData = new TCHAR(0, lpcbData[0]);
		TCHAR lpValueName = new TCHAR(0, value, true);
		errorCode = OS.RegQueryValueEx(phkKey[0], lpValueName, 0, null, lpData, lpcbData);
		OS.RegCloseKey(phkKey[0]);
		if (errorCode != 0)
			return null;

		// A zero returned size leaves the result null rather than empty. Otherwise the text stops
		// at the first null character.
		if (lpcbData[0] != 0) {
			result = lpData.toString(0, lpData.strlen());
		}
		return result;
	}

	public static int readRegistryNumberEntry(String subkey, String value) {
		int result = 0;
		int[] phkKey = new int[1];
		TCHAR path = new TCHAR (0, subkey, true);
		errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0, OS.KEY_READ, phkKey);
		if (errorCode != 0) {
			errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0,
					OS.KEY_READ | KEY_WOW64_64KEY,
					phkKey);
			if (errorCode != 0) {
				path = new TCHAR(0, subkey.replace("SOFTWARE",
						"SOFTWARE\\Wow6432Node"), true);
				errorCode = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0,
						OS.KEY_READ | KEY_WOW64_64KEY,
						phkKey);
				if (errorCode != 0)
					return 0;
			}

		}

		int[] lpcbData = new int[] {4};
		int[] lpData = new int[1];
		int[] lpType = new int[1];		
		
		TCHAR lpValueName = new TCHAR(0, value, true);
		errorCode = OS.RegQueryValueEx(phkKey[0], lpValueName, 0, lpType, lpData, lpcbData);
		OS.RegCloseKey(phkKey[0]);
		// A failure yields 0, which looks the same as a stored zero; getLastError tells the two
		// apart.
		if (errorCode != 0)
			return 0;

		// 4 = REG_DWORD
		if (lpType[0] == 4) {
			// Values of any other type also give 0, including a string that holds digits.
			result = lpData[0];
		}
		return result;
	}
	
	@Deprecated
	public static boolean saveRegistryEntry(String subkey, String value, String data) {
		int[] phkKey = new int[1];
		TCHAR path = new TCHAR (0, subkey, true);
		int ret = OS.RegOpenKeyEx(OS.HKEY_LOCAL_MACHINE, path, 0,
				OS.KEY_WRITE | KEY_WOW64_64KEY,
				phkKey);
		if (ret != 0) {
			errorCode = ret;
			return false;
		}
		TCHAR lpValueName = new TCHAR (0, value, true);

		int[] lpData = new int[data.length()];
		final byte[] bytes = data.getBytes();
		// pack four bytes per int, little-endian, the last one to three bytes included
		for (int i = 0; i < bytes.length; i++) {
			// For "abcde", bytes 0 to 3 fill lpData[0] from the low byte up, and byte 4 lands in
			// lpData[1] at shift 0.
			lpData[i / 4] |= (bytes[i] & 0xFF) << (8 * (i % 4));
		}
		// 1 = REG_SZ
		ret = OS.RegSetValueEx(phkKey[0], lpValueName, 0, 1, lpData,
				bytes.length);
		OS.RegCloseKey(phkKey[0]);
		if (ret != 0) {
			errorCode = ret;
			return false;
		}
		return true;

	}

	public static int getLastError() {
		return errorCode;
	}
	
	public static String getFLSDExecutable() {
		String result = readRegistryStringEntry("SOFTWARE\\Obbebex", "Install");
		if (result != null) {
			// When the property is unset, the default "librazorcat-mingw" selects the fls_3.0
			// path.
			String library = System.getProperty("LIBRAZORCAT","librazorcat-mingw");
			if (library.equals("librazorcat-ite"))
				result += "\\ite_client_1.6\\bin\\flsd.exe";
			else
				result += "\\fls_3.0\\bin\\flsd.exe";
		}
		return result;
	}
	
	public static String getFLSDPort() {
		return RegistryHelper.readRegistryStringEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","FLSD_30_PORT");
	}
	
	public static String getFLSDFile() {
		return RegistryHelper.readRegistryStringEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment","FLSD_30_FILE");
	}

	@Deprecated
	public static boolean setFLSDFile(String data) {
		return RegistryHelper.saveRegistryEntry("SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "FLSD_30_FILE", data);
	}
	
	public static String getRegistrationInformation() {		
		String mac = LicenseHelper.getHostId();
		int distributorID = RegistryHelper.readRegistryNumberEntry("SOFTWARE\\Obbebex","DistributorID");
		String languageID = null;
		try {
			// Catching Throwable lets a failing lookup fall back to "07". For example, 0x409
			// formats as "409", because %02x only pads to a minimum of two digits.
			languageID = String.format("%02x",Kernel32.getSystemDefaultLangID()).toUpperCase();
		}
		catch (Throwable e) {
			
		} 
		
		if ((mac == null) || (mac.isEmpty()))
			mac = "000000000000";
		if ((languageID == null) || languageID.isEmpty())
			languageID = "07";			
		
		// With an empty host id, distributor 5 and the fallback language, this gives
		// "000000000000-005-07". A missing DistributorID reads as 0 and prints "000".
		return String.format("%s-%03d-%s",mac,distributorID,languageID);		
	}
	
}
