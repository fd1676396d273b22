/*
 * Picks an UnscaledBitmapLoader implementation from the running platform's SDK level. The class is
 * loaded by name through the class loader and created reflectively, so the choice is made at run
 * time. If loading, casting or instantiation throws, the exception is logged and null is returned,
 * so callers must check the result.
 */
package com.zalretra.bitmaputils;

import android.os.Build;
import android.util.Log;

public class UnscaledBitmapLoaderFactory {
	
    private static final String TAG="UnscaledBitmapLoaderFactory";

    
    public static UnscaledBitmapLoader getUnscaledBitmapLoader() {
	    UnscaledBitmapLoader loader = null;  
        ClassLoader cl = UnscaledBitmapLoaderFactory.class.getClassLoader();

        // Build.VERSION.SDK is a string, so it is parsed first; a level of 3 or lower takes this
        // branch, while 4 and above take the else branch.
        if(new Integer(Build.VERSION.SDK).intValue() < 4) {
        	// We're running against Cupcake.
           try {
              Class<?> unscaledBitmapLoaderClass
              = cl.loadClass("com.zalretra.bitmaputils.CupcakeUnscaledBitmapLoader");
              loader = (UnscaledBitmapLoader)unscaledBitmapLoaderClass.newInstance();
           }
           catch(Exception e) {
              Log.e(TAG, e.getMessage(), e);
           }
        } 
        else {
        	// We're running against Donut or better.
           try {
              Class<?> unscaledBitmapLoaderClass
              = cl.loadClass("com.zalretra.bitmaputils.DonutUnscaledBitmapLoader");
              loader = (UnscaledBitmapLoader)unscaledBitmapLoaderClass.newInstance();
           }
           catch(Exception e) {
              Log.e(TAG, e.getMessage(), e);
           }
        }
        
        return loader;
     }

}
