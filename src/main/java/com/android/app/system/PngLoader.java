/*
 * Decodes an image file into an Android Bitmap and exposes its width, height and raw pixel bytes;
 * loadBitmapData must succeed before any getter is called, since each getter reads bmp_.
 */
package com.android.app.system;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PngLoader {
	private Bitmap bmp_ = null;
	
	PngLoader()
	{
	}

	public byte[] getBitmapImageData()
	{
		// Size is the row stride times the height, so it includes any row padding; the bytes stay
		// in the Bitmap's own pixel format.
		int size = bmp_.getRowBytes() * bmp_.getHeight();
		ByteBuffer buf = ByteBuffer.allocate(size);
		bmp_.copyPixelsToBuffer(buf);
		byte[] bytes = new byte[size];
		try
		{
			buf.get(bytes, 0, bytes.length);
		}
		catch(BufferUnderflowException e)
		{
			// 動作には問題無いっぽい
		}
		return buf.array();
	}

	public int getImageHeight()
	{
		return bmp_.getHeight();
	}
	
	public int getImageWidth()
	{
		return bmp_.getWidth();
	}
	
	public boolean loadBitmapData(String filepath)
	{
		File bitmapFile = new File(filepath);
		if (!bitmapFile.exists()){
			return false;
		}
		// Returns true whenever the file exists, even if decodeFile yields null.
		bmp_ = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
		return true;
	}
}
