/*
 * Shows a themed dialog offering join or host and reports the player's choice to the Handler given
 * through setHandler. Each button posts a Message whose data Bundle maps KEY_DIALOG_RESULT to
 * DIALOG_RESULT_JOIN or DIALOG_RESULT_HOST, then dismisses the dialog. Cancelling with the back
 * key posts DIALOG_RESULT_CANCEL instead. setHandler must be called before the user can touch the
 * dialog, because every path uses handler without a null check.
 */
package net.rbgrn.lightracer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog for getting user's choice between Join Game or Host Game
 * 
 */
public class MultiplayerDialog extends Dialog {
	/**
	 * Bundle key read by the handler's owner; its value is one of the three result strings below.
	 */
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_JOIN = "Join";
	public static final String DIALOG_RESULT_HOST = "Host";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	
	/**
	 * Must be non-null before any button or cancel fires, or the send throws NullPointerException.
	 */
	private Handler handler;
	
	public MultiplayerDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lets the back key cancel the dialog, which routes to the cancel listener set at the end
		// of onCreate.
		setCancelable(true);
		setContentView(R.layout.mp_join_or_host_dialog);
		
		Button joinGameButton = (Button) findViewById(R.id.join_game_button);
		joinGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_JOIN);
				msg.setData(data);
				
				handler.sendMessage(msg);
				// dismiss() does not invoke the cancel listener, so a click reports only its own
				// result and never also CANCEL.
				dismiss();
			}
		});
		
		Button hostGameButton = (Button) findViewById(R.id.host_game_button);
		hostGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_HOST);
				msg.setData(data);
				
				handler.sendMessage(msg);
				dismiss();
			}
		});
		
		// One typeface loaded from assets is shared by both buttons and the title.
		Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
		joinGameButton.setTypeface(typeFace);
		hostGameButton.setTypeface(typeFace);

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(typeFace);

		setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				msg.setData(data);
				
				handler.sendMessage(msg);
			}
		});
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
}
