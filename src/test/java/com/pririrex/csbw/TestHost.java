package com.pririrex.csbw;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Host parts that Android supplies and the tests supply in Robolectric. */
public final class TestHost
{
	static final String AUTHORITY = "com.pririrex.csbw.test.documents";


	private TestHost()
	{
	}


	/**
	 * What the manifest's WorkManager initializer does on a device before the app starts. Robolectric
	 * creates no manifest providers, and WorkManager.initialize refuses a second call in one sandbox, so
	 * each call gives the application a fresh instance directly.
	 */
	public static void startWorkManager(Context context)
	{
		Configuration configuration = new Configuration.Builder().build();
		WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
	}


	/** Registers the document provider over root; its folders are the trees a user can pick. */
	static void registerFolderProvider(File root)
	{
		FolderProvider.sRoot = root;
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		Robolectric.buildContentProvider(FolderProvider.class).create(info);
	}


	/** The tree URI of the folder id (its path under the provider's root). */
	static Uri tree(String id)
	{
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id);
	}


	/**
	 * The host's document tree the user picks, over a temporary folder: document ids are paths under
	 * it. A plain ContentProvider speaking the documents protocol, because Robolectric hands
	 * ContentResolver.query to the provider's pre-O query, which DocumentsProvider refuses.
	 */
	public static class FolderProvider extends ContentProvider
	{
		static File sRoot;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			String id = DocumentsContract.getDocumentId(uri);
			String[] ids = {id};
			if (uri.getPath().endsWith("/children")) {
				ids = new File(sRoot, id).list();
				for (int i = 0; i < ids.length; i++) ids[i] = id + "/" + ids[i];
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String child : ids) {
				File file = new File(sRoot, child);
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, file.getName())
					.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
			}
			return cursor;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
			String id = DocumentsContract.getDocumentId(uri);
			Bundle result = new Bundle();
			if (method.equals(DocumentsContract.METHOD_CREATE_DOCUMENT)) {
				id = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
				try {
					// A real provider would add a second document under a changed name.
					if (!new File(sRoot, id).createNewFile()) throw new IllegalStateException(id + " exists");
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				result.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id));
			} else if (!new File(sRoot, id).delete()) {
				throw new IllegalStateException(id);
			}
			return result;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			return ParcelFileDescriptor.open(new File(sRoot, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
