/*
 * Shows a dialog listing several other apps, each as an icon, a title and a text. Tapping any of
 * these opens a store search for that app's package. For each app, setupClickable gives all three
 * views the same behaviour: log a referral event through AppStatsMgr, then send an ACTION_VIEW
 * intent from openPackageName. The views are found by id in groups of three and wired one app at a
 * time.
 */
package net.rbgrn.lightracer;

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
		TextView text = (TextView) findViewById(R.id.touch_any_text);
		// One asset typeface is shared by the title and the prompt text.
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), 
				"fonts/digital.ttf");
		title.setTypeface(typeFace);
		text.setTypeface(typeFace);
		
		ImageButton icon = (ImageButton) findViewById(R.id.upsell_button);
		TextView clickableTitle = (TextView) findViewById(R.id.lre_title);
		TextView clickableText = (TextView) findViewById(R.id.lre_text);
		// The icon, title and text locals are reused for each app; each group is wired before the
		// next lookup replaces it.
		setupClickable(icon, clickableTitle, clickableText, "com.batterypoweredgames.lightracerelite");

		icon = (ImageButton) findViewById(R.id.antigen_button);
		clickableTitle = (TextView) findViewById(R.id.antigen_title);
		clickableText = (TextView) findViewById(R.id.antigen_text);
		setupClickable(icon, clickableTitle, clickableText, "com.batterypoweredgames.antigen");
		
		icon = (ImageButton) findViewById(R.id.dc_button);
		clickableTitle = (TextView) findViewById(R.id.dc_title);
		clickableText = (TextView) findViewById(R.id.dc_text);
		setupClickable(icon, clickableTitle, clickableText, "com.batterypoweredgames.deadlychambersdemo");
		
		icon = (ImageButton) findViewById(R.id.lr3d_button);
		clickableTitle = (TextView) findViewById(R.id.lr3d_title);
		clickableText = (TextView) findViewById(R.id.lr3d_text);
		setupClickable(icon, clickableTitle, clickableText, "com.batterypoweredgames.lightracer3dbasic");

		icon = (ImageButton) findViewById(R.id.wixel_button);
		clickableTitle = (TextView) findViewById(R.id.wixel_title);
		clickableText = (TextView) findViewById(R.id.wixel_text);
		setupClickable(icon, clickableTitle, clickableText, "net.example.wuzzletrial");
	}

	/**
	 * packageName is final so the three anonymous listeners can capture it; all of them run the
	 * same two steps.
	 */
	private void setupClickable(ImageButton icon, TextView label, TextView content, final String packageName) {
		icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The event name is the fixed prefix plus the package, for example "Referral
				// Search - a.b" for package a.b.
				AppStatsMgr.doEvent(getContext(),
						"Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});

		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppStatsMgr.doEvent(getContext(),
						"Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});

		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppStatsMgr.doEvent(getContext(),
						"Referral Search - " + packageName);
				openPackageName(packageName);
			}
		});
	}
	
	private void openPackageName(String name) {
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse("market://search?q=pname:" + name));
		getContext().startActivity(myIntent);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}
