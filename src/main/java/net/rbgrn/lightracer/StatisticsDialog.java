/*
 * Offers a choice between achievements and leaderboard in the game's dialog theme and font. Each
 * button sends its answer through sendResult as a message whose bundle holds KEY_DIALOG_RESULT,
 * then dismisses the dialog. setHandler must be called before a click for the choice to be
 * delivered.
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
 * Dialog for getting user's choice between Achievements or Leaderboard
 * 
 */
public class StatisticsDialog extends Dialog {
	/**
	 * The result travels in the message's data bundle under this key, with one of the two values
	 * below.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_ACHIEVEMENTS = "Achievements";
	public static final String DIALOG_RESULT_LEADERBOARD = "Leaderboard";
	
	private Handler handler;
	
	public StatisticsDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back cancels without a message, because cancelling doesn't go through the button
		// listeners.
		setCancelable(true);
		setContentView(R.layout.statistics_dialog);
		
		Button achievementsButton = (Button) findViewById(R.id.achievements_button);
		achievementsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is sent first and the dialog closed after; the click closes the
				// dialog whether or not a handler received the result.
				sendResult(DIALOG_RESULT_ACHIEVEMENTS);
				dismiss();
			}
		});
		
		Button leaderboardButton = (Button) findViewById(R.id.leaderboard_button);
		leaderboardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendResult(DIALOG_RESULT_LEADERBOARD);
				dismiss();
			}
		});
		
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		achievementsButton.setTypeface(typeFace);
		leaderboardButton.setTypeface(typeFace);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(typeFace);
	}

	private void sendResult(String result) {
		// With no handler set, the choice is dropped and nothing is sent.
		if (handler != null) {
			// Only the data is set and what stays 0, so receivers tell the results apart by the
			// bundle value.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString(KEY_DIALOG_RESULT, result);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
