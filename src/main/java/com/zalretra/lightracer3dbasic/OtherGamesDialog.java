/*
 * Shows a cancelable dialog of promoted games, each made of an image button, a title and a
 * description. Touching any of these three views logs a referral event and opens a Market search
 * for that game's package. onCreate applies the digital font to the header texts and passes each
 * entry's views and package name to setupClickable. setupClickable attaches identical listeners
 * that record the event through AppStatsMgr and then call openPackageName.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class OtherGamesDialog extends Dialog {
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	private Handler handler;
	
	public OtherGamesDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setContentView(R.layout.other_games_dialog);
		TextView title = (TextView) findViewById(R.id.title);
		TextView touchAnyText = (TextView) findViewById(R.id.touch_any_text);
		// The font is loaded once from assets and shared by both header views.
		Typeface font = Typeface.createFromAsset(OtherGamesDialog.this.getContext().getAssets(), "fonts/digital.ttf");
		title.setTypeface(font);
		touchAnyText.setTypeface(font);
		
		// LR3D promo
		ImageButton upsellButton = (ImageButton) findViewById(R.id.upsell_button);
		TextView lr3dTitle = (TextView) findViewById(R.id.lr3d_title);
		TextView lr3dDesc = (TextView) findViewById(R.id.lr3d_text);
		// Each call wires the three views of one entry to the same package, so tapping the image,
		// the title or the description does the same thing.
		setupClickable(upsellButton, lr3dTitle, lr3dDesc, "com.zalretra.lightracer3d");
		
		// antigen promo
		ImageButton antigenButton = (ImageButton) findViewById(R.id.antigen_button);
		TextView antigenTitle = (TextView) findViewById(R.id.antigen_title);
		TextView antigenDesc = (TextView) findViewById(R.id.antigen_text);
		setupClickable(antigenButton, antigenTitle, antigenDesc, "com.zalretra.antigen");
		
		// deadlychambers promo
		ImageButton dcButton = (ImageButton) findViewById(R.id.dc_button);
		TextView dcTitle = (TextView) findViewById(R.id.dc_title);
		TextView dcDesc = (TextView) findViewById(R.id.dc_text);
		setupClickable(dcButton, dcTitle, dcDesc, "com.zalretra.deadlychambersdemo");
		
		// lightracer promo
		ImageButton lrButton = (ImageButton) findViewById(R.id.lr_button);
		TextView lrTitle = (TextView) findViewById(R.id.lr_title);
		TextView lrDesc = (TextView) findViewById(R.id.lr_text);
		setupClickable(lrButton, lrTitle, lrDesc, "net.exampledev.lightracer");
		
		// wuzzle trial promo
		ImageButton wixelButton = (ImageButton) findViewById(R.id.wixel_button);
		TextView wixelTitle = (TextView) findViewById(R.id.wixel_title);
		TextView wixelDesc = (TextView) findViewById(R.id.wixel_text);
		setupClickable(wixelButton, wixelTitle, wixelDesc, "net.exampledev.wuzzletrial");
		
	}

	private void setupClickable(ImageButton button, TextView title,
			TextView desc, final String packageName) {
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The event name is the fixed prefix plus the package, e.g. "Referral Search -
				// com.zalretra.antigen". Logging happens before launching, so it is recorded even
				// if the launch throws.
				AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});
		
		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});
		
		desc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppStatsMgr.doEvent(getContext(), "Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});		
	}
	
	private void openPackageName(String packageName) {
		// launch Market
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://search?q=pname:" + packageName));
		OtherGamesDialog.this.getContext().startActivity(intent);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
