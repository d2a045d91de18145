/*
 * Shows a two-button quit question in the game's dialog theme and font. Each button's
 * ResultListener packs its fixed answer into a Bundle, sends it to the handler and closes the
 * dialog. The receiver reads the answer under KEY_DIALOG_RESULT, since the message carries no what
 * code.
 */
package net.rbgrn.lightracer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Asks whether to quit the game. Reports Yes or No to the handler from setHandler as a message
 * whose data holds KEY_DIALOG_RESULT. setHandler must be called before the user can press a button.
 */
public class QuitGameDialog extends Dialog
{
	public final static String KEY_DIALOG_RESULT = "Result";
	public final static String DIALOG_RESULT_YES = "Yes";
	public final static String DIALOG_RESULT_NO = "No";

	private Handler handler;

	public QuitGameDialog(Context context)
	{
		super(context, R.style.LightRacerDialogTheme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Cancelling with back closes the dialog without going through a ResultListener, so no
		// result is sent.
		setCancelable(true);

		setContentView(R.layout.quit_game_dialog);

		Button yesButton = (Button) findViewById(R.id.yes_button);
		yesButton.setOnClickListener(new ResultListener(DIALOG_RESULT_YES));

		Button noButton = (Button) findViewById(R.id.no_button);
		noButton.setOnClickListener(new ResultListener(DIALOG_RESULT_NO));

		TextView mainText = (TextView) findViewById(R.id.main_text);

		// The font is read from assets each time the dialog is created.
		Typeface digitalFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		yesButton.setTypeface(digitalFont);
		noButton.setTypeface(digitalFont);
		mainText.setTypeface(digitalFont);
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Sends its result, then dismisses the dialog.
	 */
	private class ResultListener implements View.OnClickListener
	{
		private final String result;

		ResultListener(String result)
		{
			this.result = result;
		}

		public void onClick(View v)
		{
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString(KEY_DIALOG_RESULT, result);
			m.setData(b);
			// Only the data bundle is set and what stays 0, so receivers must read
			// KEY_DIALOG_RESULT. The result is sent before the dialog is dismissed.
			handler.sendMessage(m);
			dismiss();
		}
	}
}
