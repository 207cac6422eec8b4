/*
 * Serves one cached update package, read-only, through a content provider. getType, query and
 * openFile first check that the URI names the single accepted path, then resolve the same file
 * under the cache's updates directory. insert, update and delete always throw. query reports only
 * name and size, and openFile hands out a read-only descriptor.
 */
package com.solmeno.questremote;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
	private static final String UPDATE_FILE = "KIMQuestRemote.apk";
	static final String UPDATE_PATH = "latest.apk";

	/** The file this provider serves; MainActivity writes updates there. */
	static File updateFile(Context context) {
		// This file name, not UPDATE_PATH, is what query reports as the display name.
		return new File(new File(context.getCacheDir(), "updates"), UPDATE_FILE);
	}

	@Override
	public boolean onCreate() {
		// Nothing to set up: the file is resolved from getContext() on each call.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		requireUpdateUri(uri);
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = requireUpdateFile(uri);
		// A null projection gets name and size; requested columns it does not recognise get null,
		// so the row keeps the caller's column order.
		if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
		MatrixCursor cursor = new MatrixCursor(projection, 1);
		MatrixCursor.RowBuilder row = cursor.newRow();
		// If the file is absent, File.length gives 0, so query still answers while openFile would
		// fail.
		for (String column : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(UPDATE_FILE);
			else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
			else row.add(null);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any mode other than exactly "r", such as "rw", is refused before the file is resolved.
		if (!"r".equals(mode)) throw new FileNotFoundException("Update file is read-only.");
		File file = requireUpdateFile(uri);
		if (!file.isFile()) throw new FileNotFoundException("Update APK is unavailable.");
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only provider.");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider.");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only provider.");
	}

	private File requireUpdateFile(Uri uri) {
		requireUpdateUri(uri);
		return updateFile(getContext());
	}

	private void requireUpdateUri(Uri uri) {
		// The scheme must be content, the authority com.solmeno.questremote.updates and the path
		// /latest.apk. The check runs before any file is touched.
		if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
			!"com.solmeno.questremote.updates".equals(uri.getAuthority()) || !("/" + UPDATE_PATH).equals(uri.getPath())) {
			throw new IllegalArgumentException("Unknown update URI.");
		}
	}
}
