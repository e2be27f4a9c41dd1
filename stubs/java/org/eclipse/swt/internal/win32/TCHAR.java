/*
 * Stand-in for SWT's Windows-only TCHAR (a UTF-16 character buffer), with the members that
 * RegistryHelper calls, so that the license manager runs on Linux. See OS.
 */
package org.eclipse.swt.internal.win32;

public class TCHAR {

	public static final int sizeof = 2;

	char[] chars;

	public TCHAR(int codePage, String string, boolean terminate) {
		chars = (terminate ? string + '\0' : string).toCharArray();
	}

	public TCHAR(int codePage, int length) {
		chars = new char[length];
	}

	/** Number of characters before the first terminator. */
	public int strlen() {
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == 0) return i;
		}
		return chars.length;
	}

	public String toString(int start, int length) {
		return new String(chars, start, length);
	}
}
