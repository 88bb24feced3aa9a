package com.syriza.cmp.library;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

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

		// Both patterns are removed until no "./" is left, so pieces that join up after a removal
		// go too. "../" goes first so that removing "./" cannot leave a stray ".", e.g. "../a"
		// becomes "a" rather than ".a".
		String strTmp = ".." + File.separator;
		String strCur = "." + File.separator;
		while(clearString.contains(strCur)) {
			clearString = clearString.replace(strTmp, "");
			clearString = clearString.replace(strCur, "");
		}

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
		String strCur = "." + File.separator; //$NON-NLS-1$
		while(clearString.contains(strCur)) {
			clearString = clearString.replace(strTmp, ""); //$NON-NLS-1$
			clearString = clearString.replace(strCur, ""); //$NON-NLS-1$
		}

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

	/**
	 * Content type taken from the file name's extension, e.g. "app.apk" gives
	 * "application/vnd.android.package-archive".
	 * @param fileName : file name or path
	 * @return : content type, or "" when the extension is missing or unknown
	 */
	public static String getFileContentType(String fileName) {
		if(fileName == null)
			return "";

		int lastDot = fileName.lastIndexOf('.') + 1;
		if(lastDot > 0 && lastDot < fileName.length()) {
			String extension = fileName.substring(lastDot).toLowerCase(Locale.US);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if(type != null)
				return type;
		}
		return "";
	}

	/**
	 * Copies the whole source file over destFile, which is created or truncated.
	 */
	public static void copyFileUsingFileChannels(File source, File destFile) throws IOException {
		FileInputStream input = new FileInputStream(source);
		try {
			copyFileUsingFileChannels(input, destFile);
		} finally {
			input.close();
		}
	}

	/**
	 * Copies from the descriptor's current position to its end over destFile. The descriptor is
	 * left open for its owner to close.
	 */
	public static void copyFileUsingFileChannels(FileDescriptor source, File destFile) throws IOException {
		copyFileUsingFileChannels(new FileInputStream(source), destFile);
	}

	private static void copyFileUsingFileChannels(FileInputStream input, File destFile) throws IOException {
		FileChannel inputChannel = input.getChannel();
		FileOutputStream output = new FileOutputStream(destFile);
		try {
			FileChannel outputChannel = output.getChannel();
			long position = 0;
			long count;
			// transferFrom may copy less than asked, so it loops until the source is used up.
			while((count = outputChannel.transferFrom(inputChannel, position, Long.MAX_VALUE)) > 0)
				position += count;
		} finally {
			output.close();
		}
	}
}
