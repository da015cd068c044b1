package com.minevel.DiskCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.Utilities.DebugClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Images kept as files in the app's cache folder, one file per key (the SHA-1 of the image's name,
 * see convertToSHA). When the folder grows past MAX_SIZE the least recently used files go first.
 */
public class DiskLruImageCache {

	private static final long MAX_SIZE = 20 * 1024 * 1024;
	private static DiskLruImageCache instance = null;
	private final Context context = ACoreServices.getContext();
	private final File dir;

	private DiskLruImageCache() {
		dir = new File(context.getCacheDir(), "images");
		dir.mkdirs();
	}

	/**
	 * The cache of the current app context.
	 */
	public static synchronized DiskLruImageCache getInstance() {
		if (instance == null || instance.context != ACoreServices.getContext()) instance = new DiskLruImageCache();
		return instance;
	}

	/**
	 * The key under which an image name is stored: its SHA-1 in hex.
	 */
	public static String convertToSHA(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * True when a file is stored under this key.
	 */
	public boolean containsKey(String key) {
		return new File(dir, key).exists();
	}

	/**
	 * The image stored under this key, or null; a read marks it as recently used.
	 */
	public Bitmap getBitmap(String key) {
		File file = new File(dir, key);
		if (!file.exists()) return null;
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Stores an image's encoded bytes (PNG, JPEG, ...) under this key.
	 */
	public synchronized void put(String key, byte[] data) {
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			out.write(data);
			out.close();
			trim();
		} catch (IOException e) {
			DebugClass.Log("Disk cache write failed: " + e.getMessage());
		}
	}

	/**
	 * Deletes the file stored under this key.
	 */
	public void removeFile(String key) {
		new File(dir, key).delete();
	}

	/** Deletes the least recently used files until the folder fits MAX_SIZE. */
	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) return;
		long size = 0;
		for (File f : files) size += f.length();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; size > MAX_SIZE && i < files.length; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
