/*
 * Asks the player to pick tap or swipe touch input and saves the choice as an int under the
 * touch-input-mode preference key. Either button saves first and then sends an "OK" result.
 * Cancelling sends "Cancel" and saves nothing. Results go to the Handler passed to setHandler as a
 * Message whose Bundle holds "Result"; the handler must be set before the dialog can close,
 * because it is used without a null check.
 */
package net.rbgrn.lightracer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InputModeDialog extends Dialog
{
	public final static String KEY_DIALOG_RESULT = "Result";
	public final static String DIALOG_RESULT_OK = "OK";
	public final static String DIALOG_RESULT_CANCEL = "Cancel";
	
	private Handler handler;
	
	public InputModeDialog(Context context)
	{
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setCancelable(true);
		
		setContentView(R.layout.input_mode_dialog);

		// Tap input is written before the result is sent, so the receiver already sees the new
		// mode.
		Button tapButton = (Button) findViewById(R.id.tap_button);
		tapButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Input mode 0 is tap
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(getContext().getString(R.string.key_pref_touch_input_mode), LightRacerConstants.TOUCH_INPUT_MODE_TAP).commit();
					
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
					m.setData(b);
					handler.sendMessage(m);
					// dismiss() does not run the cancel listener, so only one message is sent.
					dismiss();					
				}
			}
		);
		
		Button swipeButton = (Button) findViewById(R.id.swipe_button);
		swipeButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Input mode 1 is swipe
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(getContext().getString(R.string.key_pref_touch_input_mode), LightRacerConstants.TOUCH_INPUT_MODE_SWIPE).commit();
					
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
					m.setData(b);
					handler.sendMessage(m);
					dismiss();					
				}
			}
		);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView mainText = (TextView) findViewById(R.id.main_text);
		
		// A cancel leaves the stored input mode unchanged.
		setOnCancelListener(
			new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
					m.setData(b);
					handler.sendMessage(m);
				}
			}
		);
		
		Typeface digitalFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		tapButton.setTypeface(digitalFont);
		swipeButton.setTypeface(digitalFont);
		title.setTypeface(digitalFont);
		mainText.setTypeface(digitalFont);
	}
	
	/**
	 * Must be called before show, since every close path sends a message through this handler.
	 */
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
}
