package com.zalretra.lightracer3dbasic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The prompt shown where this free edition stops: it tells what the full version has and offers
 * its store page. It unlocks nothing.
 */
public class LiteUtil {
	
	private static final String FULL_VERSION_PACKAGE = "com.zalretra.lightracer3d";
	
	public static void showLiteDialog(final Context context, int messageResId) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.upgrade_needed)
			.setMessage(messageResId)
			.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The upsell is logged before the store opens.
					AppStatsMgr.doEvent(context, AppStatsMgr.EVENT_UPSELL);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A market: link opens the store's search for the full version's package;
					// startActivity throws if no app handles it.
					intent.setData(Uri.parse("market://search?q=pname:" + FULL_VERSION_PACKAGE));
					context.startActivity(intent);
				}
			})
			.setNegativeButton(R.string.close, null)
			.show();
	}
}
