package com.taltario.camp.qpay;

import java.io.File;

public class FileUtilities {

	/**
	 * prevent directory path manipulation -- '..' and '.'
	 * @param strPath : directory path
	 * @return : cleared String
	 */
	public static String clearPathManipulation(String strPath){
		return clearPathManipulation(strPath, true);
	}

	/**
	 * prevent directory path manipulation -- '..' and '.'
	 * @param strPath : directory path
	 * @param isWithFileSeparator : clear File Separator or not
	 * @return : cleared String
	 */
	public static String clearPathManipulation(String strPath, boolean isWithFileSeparator){
		// Null or empty input gives "", whereas cleanString returns null for null.
		if(strPath == null || strPath.length() == 0)
			return "";

		String clearString = strPath;

		// Each pattern is removed in a single pass. "../" goes first so that removing "./" cannot
		// leave a stray ".", e.g. "../a" becomes "a" rather than ".a".
		String strTmp = ".." + File.separator;
		if(clearString.contains(strTmp))
			clearString = clearString.replace(strTmp, "");

		strTmp = "." + File.separator;
		if(clearString.contains(strTmp))
			clearString = clearString.replace(strTmp, "");

		// Also strips every separator, leaving a single name, e.g. "../dir/file.txt" becomes
		// "dirfile.txt".
		if(isWithFileSeparator){
			strTmp = File.separator;
			if(clearString.contains(strTmp))
				clearString = clearString.replace(strTmp, "");
		}

		clearString = cleanString(clearString);
		return clearString;
	}

	/**
	 * prevent directory path manipulation -- '..' and '.'
	 * @param strPath : directory path
	 * @return : cleared String
	 */
	public static String clearPathManipulationOnly(String strPath) {
		// Same steps as clearPathManipulation(strPath, false): separators are kept, e.g.
		// "../dir/file.txt" becomes "dir/file.txt".
		if(strPath == null || strPath.length() == 0)
			return "";

		String clearString = strPath;

		String strTmp = ".." + File.separator; //$NON-NLS-1$
		if(clearString.contains(strTmp))
			clearString = clearString.replace(strTmp, ""); //$NON-NLS-1$

		strTmp = "." + File.separator; //$NON-NLS-1$
		if(clearString.contains(strTmp))
			clearString = clearString.replace(strTmp, ""); //$NON-NLS-1$

		clearString = cleanString(clearString);
		return clearString;
	}

	/**
	 * Rebuilds the string character by character through cleanChar
	 * @param str : path
	 * @return rebuilt String, or null for null input
	 */
	public static String cleanString(String str) {
		// Null input gives null, and empty input gives "".
		if(str == null)
			return null;

		char[] pathCharArr = str.toCharArray();

		String outputStr = ""; //$NON-NLS-1$
		for(int i=0; i<pathCharArr.length; i++)
			outputStr += cleanChar(pathCharArr[i]);
		return outputStr;
	}

	private static char cleanChar(char inputChar) {
    	// 0 - 9
        for (int i = 48; i < 57; i++) {
            if (inputChar == i)
                return  (char)i;
        }

        // 'A' - 'Z'
        for (int i = 65; i < 90; i++) {
            if (inputChar == i)
                return (char)i;
        }

        // 'a' - 'z'
        for (int i = 97; i < 122; i++) {
            if (inputChar == i)
                return (char)i;
        }

        return (char)((int)inputChar);
	}
}
