package de.syridex.dsb.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LivebookContentProvider extends ContentProvider implements ContentProvider.PipeDataWriter<InputStream> {
	/**
	 * Set in onCreate from the package name; the plugin reads CONTENT_URI to build share links, so
	 * both hold null until this provider has been created.
	 */
	private static String PROVIDER_NAME ;
	public static Uri CONTENT_URI ;

	@Override
	public boolean onCreate() {
		PROVIDER_NAME = getContext().getPackageName() ;
		CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/");
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return LivebookURLProtocol.getMimeTypeFromPath(uri.getPath());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// For a path "/<uuid>/docs/a.pdf" the leading slash is dropped, uuid becomes "<uuid>" and
		// resource "docs/a.pdf"; the zip is the file named uuid.
		String filePath = uri.getPath().replaceFirst("/", "");
		String uuid = filePath.split("/")[0];
		String resource = filePath.replaceFirst(uuid + "/", "");
		String zipPath = getContext().getFilesDir().getPath() + File.separator + uuid;
		if (new File(zipPath).exists()) {
			try {
				ZipFile zip = new ZipFile(zipPath);
				// entry names inside the zip are stored masked
				ZipEntry entry = zip.getEntry(LivebookURLProtocol.encode(resource));
				if(entry!= null){
					// writeDataToPipe copies the entry stream on a background thread while the
					// caller reads the other end of the pipe, then closes the stream and the zip.
					return openPipeHelper(uri, getType(uri), null, LivebookURLProtocol.openEntry(zip, entry), this);
				}
				// Reached only when the entry is missing; a found entry's stream owns the zip and
				// closes it.
				zip.close();
			} catch(Exception e) {
				Log.d("LIVEBOOK", "error reading zip file: " + zipPath);
			}
		} else {
			Log.d("LIVEBOOK", "zip file not found: " + zipPath);
		}
		return null;
	}

	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
								Bundle opts, InputStream stream) {
		byte[] buffer = new byte[8192];
		int n = 0;

		FileOutputStream fos = new FileOutputStream(output.getFileDescriptor());

		try{
			// read returns -1 at end of stream, ending the loop; closing fos in the finally block
			// then lets the reading side see end of file.
			while ((n = stream.read(buffer)) >= 0) {
				fos.write(buffer, 0, n);
			}
		}
		catch (IOException e) {
			Log.e("LIVEBOOK", "failed transferring file", e);
		}
		finally {
			try {
				stream.close();
			}catch(IOException e){

			}
			try {
				fos.close();
			}
			catch(IOException e){

			}
		}


	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
