/*
 * Contract for decoding a resource into a Bitmap with a requested config.
 */
package com.zalretra.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;

public interface UnscaledBitmapLoader {
		
	public Bitmap loadBitmap(Context context, int resourceID, Bitmap.Config bitmapConfig);

}
