/*
 * Shows the how-to-play text, using the swipe text when the stored touch input mode is swipe. It
 * reports the outcome to a caller-supplied Handler as a Message whose Bundle holds "Result" set to
 * "OK" or "Cancel". The "don't show again" checkbox writes the inverse of its state to the
 * show-how-to-play preference on each toggle. setHandler must be called before the user can press
 * OK or cancel, because both paths use the handler without a null check.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class HowToPlayDialog extends Dialog
{
	public final static String KEY_DIALOG_RESULT = "Result";
	public final static String DIALOG_RESULT_OK = "OK";
	public final static String DIALOG_RESULT_CANCEL = "Cancel";
	/**
	 * Receives exactly one result per close: OK from the button, or Cancel from the cancel
	 * listener. dismiss() does not fire the cancel listener.
	 */
	private Handler handler;
	
	public HowToPlayDialog(Context context)
	{
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		setCancelable(true);
		
		setContentView(R.layout.how_to_play_dialog);

		Button okayButton = (Button) findViewById(R.id.ok_button);
		okayButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Message m = new Message();
					Bundle b = new Bundle();
					b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_OK);
					m.setData(b);
					handler.sendMessage(m);
					dismiss();					
				}
			}
		);
		
		CheckBox dontShowAgainCheckbox = (CheckBox) findViewById(R.id.dont_show_again_checkbox);
		dontShowAgainCheckbox.setOnCheckedChangeListener(
			new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Checked stores false and unchecked stores true, so ticking the box turns the
					// how-to-play screen off.
					PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(getContext().getString(R.string.key_pref_show_how_to_play), !isChecked).commit();					
				}
			}
		);
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView mainText = (TextView) findViewById(R.id.how_to_play_short_text);

		// Input mode 1 is swipe
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(getContext().getString(R.string.key_pref_touch_input_mode), LightRacerConstants.PREF_DEFAULT_TOUCH_INPUT_MODE) == LightRacerConstants.TOUCH_INPUT_MODE_SWIPE)
        {
			// In any other input mode the text from the layout stays.
			mainText.setText(R.string.how_to_play_swipe_text);
        }

		
		// Fires when the dialog is cancelled, for example by the back key, since
		// setCancelable(true) allows it.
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
		okayButton.setTypeface(digitalFont);
		title.setTypeface(digitalFont);
		mainText.setTypeface(digitalFont);
		dontShowAgainCheckbox.setTypeface(digitalFont);
	}
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
}
