package com.garrivio.android.framework.vuforia;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image decoded from the assets, kept as a Bitmap until a renderer uploads it to OpenGL and
 * stores its texture name in mTextureID.
 */
public class Texture {
	public int mWidth;
	public int mHeight;
	public Bitmap mBitmap;
	public int[] mTextureID = new int[1];

	/**
	 * Returns null when the asset is missing or cannot be decoded.
	 */
	public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
		try {
			InputStream in = assets.open(fileName, AssetManager.ACCESS_BUFFER);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			if (bitmap == null)
				return null;

			Texture texture = new Texture();
			texture.mBitmap = bitmap;
			texture.mWidth = bitmap.getWidth();
			texture.mHeight = bitmap.getHeight();
			return texture;
		} catch (IOException e) {
			return null;
		}
	}
}
