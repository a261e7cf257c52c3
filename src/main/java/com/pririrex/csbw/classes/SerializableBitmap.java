/*
 * Lets a Bitmap travel through Java serialization by keeping it transient and writing it as PNG
 * bytes in custom writeObject and readObject hooks. The two hooks must handle the same values in
 * the same order.
 */
package com.pririrex.csbw.classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableBitmap implements Serializable
{
	private transient Bitmap mBitmap;

	public SerializableBitmap(Bitmap bitmap)
	{
		this.mBitmap = bitmap;
	}

	public Bitmap getBitmap()
	{
		return this.mBitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// the bitmap is stored as PNG bytes, or null when there is nothing to store
		byte[] bitmapData = null;
		if (this.mBitmap != null)
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 is ignored. If compress fails, null is
			// written and the bitmap comes back null.
			if (this.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
			{
				bitmapData = stream.toByteArray();
			}
		}
		out.writeObject(bitmapData);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		byte[] bitmapData = (byte[]) in.readObject();
		// Null or empty data leaves mBitmap null, so getBitmap can return null after
		// deserialization.
		if (bitmapData != null && bitmapData.length > 0)
		{
			this.mBitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		}
	}
}
