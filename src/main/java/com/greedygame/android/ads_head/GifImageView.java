/*
 * Decodes an image file into a bitmap and shows it. A null path or a file that doesn't decode is
 * logged and leaves the view's current image in place.
 */
package com.greedygame.android.ads_head;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.greedygame.android.helper.Utilities;

/**
 * Shows the image kept in a file: a float ad's banner.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context) {
		super(context);
	}

	public void setFromFile(String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Utilities.LogE("GifImageView can't read an image from " + path, null);
			return;
		}
		setImageBitmap(bitmap);
	}
}
