package com.obbebex.licensemanager.helper;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * JNA access to the Windows kernel32 library. It can only load on Windows.
 */
public class Kernel32 {
	
    /**
     * The method names in this interface must match the exported kernel32 function names, because
     * JNA binds them by name.
     */
    interface Kernel32DLL extends Library {
        /**
         * The library is loaded when the interface is first used. If loading fails, that first use
         * throws instead of returning a value.
         */
        Kernel32DLL fInstance = Native.loadLibrary("kernel32", Kernel32DLL.class);
        /*
		 Returns the default language identifier for the operating system.	
		 Syntax: LANGID GetSystemDefaultLangID(void);	
		 LANGID is a language identifier. A language identifier is a 16-bit value that consists of a 
		 primary language identifier and a sublanguage identifier.
		 Bits		Contents
		 0-9		Primary language identifier. It can be one of many standard language identifiers, or
		 			can be user-defined. (A user-defined language ID is one that is created by 
		 			invoking the MAKELANGID macro with the PRIMARYLANGID parameter set to 0x31.)
		 10-15		Sublanguage identifier. It is used by some run-time libraries to determine locale-
		 			specific formatting. If an application invokes a function in a locale that does not
		 			match the user locale, it must specify the appropriate sublanguage identifier.
		 A language ID should not be confused with a locale, which is a collection of information 
		 about language, country/region, and cultural conventions. A locale may include other 
		 resources, such as collation tables.
		 It is within 2 byte interval (0x0000-0xFFFF).
		 */
        short GetSystemDefaultLangID();
    }
    
    /**
	 * Returns the low byte of the default language identifier for the operating system.
	 * @return low byte of the default language identifier
	 */
	public static short getSystemDefaultLangID() {
		// keep only the low byte of the language identifier
		return (short) (Kernel32DLL.fInstance.GetSystemDefaultLangID() & 0xFF);
	}
	
}
