/*
 * Works out the JVM bit width and OS family from system properties and turns a library name into a
 * relative native-library path. The two path constants are computed once, when the class
 * initializes.
 */
package cn.pridalor.app.smartdevice.anr.core.base.common;

import java.util.Properties;

public class PlatformTools {

	/**
	 * Prefers sun.arch.data.model. When that property is absent, a VM name containing "64-Bit"
	 * means 64; anything else, including an unrecognized model value, yields 32.
	 */
	public static int getJVMlength() {
		int nLength = 32;

		Properties props = System.getProperties();
		String strBitJVM = props.getProperty("sun.arch.data.model");
		String strNameJVM = props.getProperty("java.vm.name");

		if (strBitJVM != null) {
			if (strBitJVM.equals("32")) {
				nLength = 32;
			} else if (strBitJVM.equals("64")) {
				nLength = 64;
			}
		} else {
			if (strNameJVM.contains("64-Bit")) {
				nLength = 64;
			} else {
				nLength = 32;
			}
		}
		return nLength;
	}

	/**
	 * Maps os.name to "windows" or "linux" by substring, and any other OS to null.
	 */
	public static String getOsName() {
		String strNameOS = null;

		Properties props = System.getProperties();
		strNameOS = props.getProperty("os.name");

		if (strNameOS.contains("Win")) {
			strNameOS = "windows";
		} else if (strNameOS.contains("Linux")) {
			strNameOS = "linux";
		} else {
			strNameOS = null;
		}

		return strNameOS;
	}

	/**
	 * On Dalvik the name is returned as is; elsewhere it becomes lib/clib/<os>/<bits>/<name>, for
	 * example lib/clib/linux/64/crypt.
	 */
	public static String getLibsPath(String path) {
		String strRet = path;
		
		Properties props = System.getProperties();
		String strNameJVM = props.getProperty("java.vm.name");
		if(strNameJVM.contains("Dalvik")) {
			
		} else {
			int nJVMlength = getJVMlength();
			String strOSName = getOsName();

			StringBuffer sb = new StringBuffer();
			sb.append("lib/clib/");
			sb.append(strOSName);
			sb.append("/");
			sb.append(nJVMlength);
			sb.append("/");
			sb.append(strRet);

			strRet = sb.toString();
		}
		
		return strRet;
	}

	public static final String PATH_ABSTRACT_NETWORK_LIBS = getLibsPath("AbstractNetwork");
	
	public static final String PATH_CRYPT_LIBS = getLibsPath("crypt");
}
