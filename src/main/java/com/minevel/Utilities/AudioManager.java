package com.minevel.Utilities;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

/**
 * The music player's panel at the bottom of the screen: the current song and its artist, with
 * previous, play/pause and next buttons that drive GlobalSettings.mediaController. The page
 * behind stays usable while it shows.
 */
public class AudioManager extends Dialog {

	private final TextView title, artist;
	private final Button play;

	/**
	 * Builds the panel over the activity; show() opens it.
	 */
	public AudioManager(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout panel = new LinearLayout(activity);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER_HORIZONTAL);
		title = new TextView(activity);
		title.setTypeface(UtilitiesClass.fontNamed("bold"), Typeface.BOLD);
		artist = new TextView(activity);
		artist.setTypeface(UtilitiesClass.fontNamed("default"));
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.CENTER);
		Button previous = button(buttons, "<<");
		play = button(buttons, "");
		Button next = button(buttons, ">>");
		previous.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (GlobalSettings.mediaController != null) GlobalSettings.mediaController.playPrevious();
			}
		});
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (GlobalSettings.mediaController != null) GlobalSettings.mediaController.togglePlay();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (GlobalSettings.mediaController != null) GlobalSettings.mediaController.playNext();
			}
		});
		panel.addView(title);
		panel.addView(artist);
		panel.addView(buttons);
		setContentView(panel);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		resizeFit();
		refresh();
	}

	/**
	 * Fits the panel to the screen's width, as after a rotation.
	 */
	public void resizeFit() {
		getWindow().setLayout(UtilitiesClass.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	// Shows the player's current song and state; MusicService calls it on every change.
	void refresh() {
		MusicService player = GlobalSettings.mediaController;
		title.setText(player == null || player.song == null ? "" : player.song);
		artist.setText(player == null || player.artist == null ? "" : player.artist);
		boolean playing = player != null && (player.mState == MusicService.State.Playing || player.mState == MusicService.State.Loading);
		play.setText(GenericViewController.localizedString(playing ? "Pause" : "Play"));
	}

	private Button button(LinearLayout row, String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTypeface(UtilitiesClass.fontNamed("default"));
		row.addView(button);
		return button;
	}
}
