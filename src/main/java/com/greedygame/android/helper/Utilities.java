/*
 * Logs under the tag GreedyGame: debug messages appear only after setDebug(true), while errors
 * always do. It also offers a null-or-empty test and an MD5 file checksum.
 */
package com.greedygame.android.helper;

import android.util.Log;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

public class Utilities {

	private static final String TAG = "GreedyGame";
	private static boolean isDebug = false;

	public static void setDebug(boolean b) {
		isDebug = b;
	}

	public static boolean isDebug() {
		return isDebug;
	}

	public static void LogD(String msg) {
		if (isDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void LogE(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static boolean isNotNullEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * MD5 of the file's bytes in hex, or null when there is no such file.
	 */
	public static String getFileCheckSum(String path) {
		// isFile is false for a folder or a missing path, so both give null before anything is
		// read.
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()));
			// Read as unsigned and zero-padded, so the sum is always 32 hex digits and files with
			// the same bytes give equal text.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			LogE("getFileCheckSum " + path, e);
			return null;
		}
	}
}
