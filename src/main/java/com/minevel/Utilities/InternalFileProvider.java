package com.minevel.Utilities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets other apps (a mail app a share intent opens) read files from the app's internal storage:
 * content://AUTHORITY/NAME is the file NAME in imgsLocation, read only.
 */
public class InternalFileProvider extends ContentProvider {

	/** The provider's authority, as the manifest declares it. */
	public static final String AUTHORITY = "com.minevel.MinevelGeneric.InternalFileProvider";
	/** The folder, ending in "/", whose files are served; the share action sets it. */
	public static String imgsLocation;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only the name is taken, so no path leads out of the folder.
		File file = new File(imgsLocation, new File(uri.getLastPathSegment()).getName());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
