/*
 * Serves the media store's provider calls from plain files. insert only hands out the next id;
 * openFile creates or reads the file named after that id; query and delete look up that same file.
 * update changes nothing.
 */
package com.galvatro.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store, which Robolectric lacks: each inserted image is a file under the
 * host's temporary folder, read back by its id. While full is set, no image can be written, as
 * on a phone whose storage is full.
 */
public class HostMediaStore extends ContentProvider {
	/**
	 * Volatile, so a value set by the test is seen by provider calls made on other threads.
	 */
	static volatile boolean full;
	/**
	 * nanoTime gives each instance its own folder.
	 */
	private final File dir = new File(System.getProperty("java.io.tmpdir"), "media-" + System.nanoTime());
	private long next;

	@Override
	public boolean onCreate() {
		return dir.mkdirs();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Ids start at 1 and grow by one with each insert; no file exists until openFile is called
		// with a write mode.
		return ContentUris.withAppendedId(uri, ++next);
	}

	private File file(Uri uri) {
		return new File(dir, ContentUris.parseId(uri) + ".jpg");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// While full is set, any mode containing w, such as w, rw or wt, is refused; reads still
		// work.
		if (full && mode.contains("w"))
			throw new FileNotFoundException("No space left on device");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// The cursor has one row when the file exists and none otherwise, so callers get an empty
		// cursor for an unknown id.
		MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
		if (file(uri).exists())
			c.addRow(new Object[] { ContentUris.parseId(uri), file(uri).getPath() });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return file(uri).delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
