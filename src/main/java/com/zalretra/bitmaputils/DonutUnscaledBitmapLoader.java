/*
 * Decodes a drawable resource into a Bitmap in the caller's chosen pixel config, with
 * BitmapFactory's density scaling turned off.
 */
package com.zalretra.bitmaputils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class DonutUnscaledBitmapLoader implements UnscaledBitmapLoader {
	
	public DonutUnscaledBitmapLoader() {
		
	}

	public Bitmap loadBitmap(Context context, int resourceID,
			Bitmap.Config bitmapConfig) {
		  
		  BitmapFactory.Options opts = new BitmapFactory.Options();
		  opts.inPreferredConfig = bitmapConfig;
		  // With scaling left on, the decoder resizes the image for the screen density, so width
		  // and height would differ from the stored resource.
		  opts.inScaled = false;
		  
		  return BitmapFactory.decodeResource(context.getResources(),resourceID,opts); 
	}
	

}
