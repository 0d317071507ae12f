/*
 * Drives a simplified recording screen: it adds a transport fragment, a timeline and a level
 * meter, hides the advanced controls, and routes every button to onClick. A record press calls
 * DoStartRecording, which can show a count-in overlay fed by a timer that polls the native
 * count-in position. A second press stops recording, and ShowReviewRecording sets activityToCreate
 * and createNextActivity; the next screen opens only when CheckCreateNextActivity runs. The
 * countin flag, countinStatus and countinTimer are shared by the record, reset and teardown paths.
 * The effect buttons toggle their look and switch the matching QuickEffect for track 1.
 */
package com.taltabex.songtree;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taltabex.common.AudioDevice;
import com.taltabex.common.RenderingUtils;
import com.taltabex.common.utils.Font;
import com.taltabex.studio.R;
import com.taltabex.studio.TimelineFragment;
import com.taltabex.studio.Transport;
import com.taltabex.studio.TransportFragment;
import com.taltabex.studio.VumeterFragment;
import com.taltabex.studio.nTrackFragment;

import java.io.File;

public class SimpleRecorderActivity extends RecorderActivity
		implements View.OnClickListener, AudioDevice.AudioDeviceListener {

	RecorderHelper helper = new RecorderHelper();
	TransportFragment transport;
	/**
	 * On by default; the count-in button flips it, and DoStartRecording passes it to the transport
	 * before each recording.
	 */
	boolean countin = true;
	/**
	 * Stop until a count-in position is first seen, Started while counting, and Finished once the
	 * position returns to -1; record presses are ignored while Started.
	 */
	CountinStatus countinStatus = CountinStatus.Stop;

	int SongtreeHighColor = Color.parseColor("#14a29d");

	public enum CountinStatus {
		Stop, Started, Finished;
	}

	/**
	 * Lights the record button, sets count-in on the transport and turns the metronome off, then
	 * starts the overlay before OnRecClicked so the timer is already polling when count-in begins.
	 * If OnRecClicked returns false, ResetCountin undoes the button, the timer and the overlay.
	 * The start flag is passed straight to OnRecClicked: the record button passes true, a refused
	 * latency check passes false.
	 */
	private void DoStartRecording(boolean start) {
		SetRecButton(true);

		transport.SetCountin(countin);
		// disable metronome when recording
		transport.SetMetronome(false);

		if(countin) {
			ShowCountinView();
		}

		if (!transport.OnRecClicked(start)) {
			// Recording did not start
			ResetCountin();
		}
	}

	CountDownTimer countinTimer;
	/**
	 * Polls Transport.GetCountinPosition every 10 ms for up to 400000 ms. A -1 seen before any
	 * position is ignored, so the timer waits for the count-in to start. Example: positions 1, 2,
	 * 3, 4 and then -1 show each number, then hide the overlay and cancel the timer. If no
	 * position ever arrives, onFinish hides the overlay after 400 s.
	 */
	private void ShowCountinView() {
		TextView tv = (TextView) findViewById(R.id.countintxt);

		tv.setVisibility(View.VISIBLE);
		tv.setText("1");
		countinStatus = CountinStatus.Stop;

		countinTimer = new CountDownTimer(400000, 10) {

			public void onTick(long millisUntilFinished) {
				TextView tv = (TextView) findViewById(R.id.countintxt);
				int v = Transport.GetCountinPosition();
				if (v != -1) {
					countinStatus = CountinStatus.Started;
					if (tv != null)
						tv.setText(Integer.toString(v));
				} else if (countinStatus == CountinStatus.Started) {
					countinStatus = CountinStatus.Finished;

					if (tv != null)
						tv.setVisibility(View.GONE);

					if (countinTimer != null)
						countinTimer.cancel();

					// A null timer means none is pending; ResetCountin and onDestroy check it
					// before cancelling.
					countinTimer = null;
				}
			}

			public void onFinish() {
				TextView tv = (TextView) findViewById(R.id.countintxt);
				if (tv != null)
					tv.setVisibility(View.GONE);

				countinTimer = null;
			}
		};
		countinTimer.start();
	}

	/**
	 * Flips the button's selected state and returns the new state. When selected, the parent gets
	 * the highlight colour and the button shows a white check glyph on a highlight circle, built
	 * by textAsBitmap at 28 dip-scaled units. When cleared, both go transparent. The button's
	 * parent must be a LinearLayout or the cast fails.
	 */
	private boolean ToggleSelectedButton(int id) {
		ImageButton b = (ImageButton) findViewById(id);
		LinearLayout container = (LinearLayout) b.getParent();

		boolean selected = !b.isSelected();
		b.setSelected(selected);

		if (selected) {
			container.setBackgroundColor(SongtreeHighColor);
			Bitmap bitmapAsText = textAsBitmap(getString(R.string.fa_check), 28 * RenderingUtils.GetActualDip(),
					Color.parseColor("#ffffff"), SongtreeHighColor);
			Drawable d = new BitmapDrawable(getResources(), bitmapAsText);
			b.setImageDrawable(d);
		} else {
			container.setBackgroundColor(0);
			b.setImageResource(android.R.color.transparent);
		}

		return selected;
	}

	public static final String VUMETER_TAG = "the_meter";
	protected VumeterFragment vumeterFrag = null;
	/**
	 * -1 means the timeline height has not been captured yet; SetParentAvatar records it once, so
	 * repeated calls halve the original height and never halve an already halved one.
	 */
	int originalHeight = -1;

	/**
	 * Removes the meter in the caller's transaction and clears the field, so a second call does
	 * nothing.
	 */
	@Override
	public void DoRemoveNativeFragments(FragmentTransaction trans) {
		if (vumeterFrag == null)
			return;

		trans.remove(vumeterFrag);
		vumeterFrag = null;
	}

	@Override
	public boolean wantRemoveNativeFragment() {
		return false;
	}

	/**
	 * Needs vumeterFrag set by CreateRecorderFragment, and casts recFrag to TimelineFragment, the
	 * type CreateRecorderFragment returns. Both fragments are added in one committed transaction.
	 */
	@Override
	public void AddRecorderFragment() {
		// Add the timeline and vumeter fragments
		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragTrans = fm.beginTransaction();
		fragTrans.add(R.id.container_timeline, recFrag, "the_recorder");
		fragTrans.add(R.id.container_vumeter, vumeterFrag, VUMETER_TAG);
		fragTrans.commit();

		((TimelineFragment) recFrag).SetSimpleRecorder(true);
	}

	@Override
	public nTrackFragment CreateRecorderFragment() {
		vumeterFrag = new VumeterFragment();
		return new TimelineFragment();
	}

	@Override
	public void AfterFragmentCreated() {

		((TimelineFragment) recFrag).SetTimelineWindowForSongtree(true, false);
	}

	@Override
	public boolean RequireLandscapeOriantation() {
		return false;
	}

	/**
	 * Hides the advanced recorder controls that the shared layout contains; onCreate calls it
	 * after setting up the count-in button.
	 */
	public void AfterCreate() {
		((TextView) findViewById(R.id.button_close)).setVisibility(View.VISIBLE);

		findViewById(R.id.button_simple_play).setVisibility(View.GONE);
		findViewById(R.id.lower_button_row).setVisibility(View.GONE);
		findViewById(R.id.filler_above_timeline).setVisibility(View.GONE);
		findViewById(R.id.volume_slider_container).setVisibility(View.GONE);

		findViewById(R.id.effects_list).setVisibility(View.GONE);
		findViewById(R.id.space_below_effects).setVisibility(View.GONE);
		findViewById(R.id.space_above_effects).setVisibility(View.GONE);
		findViewById(R.id.takes_spinner).setVisibility(View.GONE);
	}

	@Override
	public void ShowLatencyEstimationDialog(boolean useCurrentLatency) {
		// Clears any count-in overlay and timer before the estimator dialog appears.
		ResetCountin();

		helper.ShowLatencyEstimator(this, useCurrentLatency);
	}

	@Override
	public void OnLatencyEstimationRefused() {
		DoStartRecording(false);
	}

	@Override
	public void DismissLatencyEstimationDialog() {
		helper.DismissLatencyEstimationDialog();
	}

	public void SetAvatarFromFile(String fileName, int viewId) {
		File file = new File(fileName);
		ImageView view = (ImageView) findViewById(viewId);
		if (file.exists()) {
			view.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			view.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar));
		}
	}

	@Override
	public void SetUserAvatar(String avatarFileName) {
		SetAvatarFromFile(avatarFileName, R.id.myAvatar);
	}

	/**
	 * The timeline keeps its original height while the parent avatar is shown and gets half of it
	 * while hidden. Example: 400 px shown, 200 px hidden.
	 */
	@Override
	public void SetParentAvatar(String avatarFileName, boolean visible) {
		if (visible) {
			SetAvatarFromFile(avatarFileName, R.id.parentAvatar);
		}

		findViewById(R.id.parentAvatar).setVisibility(visible ? View.VISIBLE : View.GONE);

		// Resize recorder
		View v = findViewById(R.id.container_timeline);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
		if (originalHeight == -1) {
			originalHeight = params.height;
		}

		params.height = visible ? originalHeight : originalHeight / 2;
		v.setLayoutParams(params);
	}

	@Override
	public boolean isSimpleRecorder() {
		return true;
	}

	/**
	 * Switches both the big record button and the mic glow between their on and off drawables;
	 * only the record button is null-checked.
	 */
	public void SetRecButton(boolean recording) {
		ImageButton b = (ImageButton) findViewById(R.id.button_simple_rec);
		if (b != null) {
			b.setBackgroundResource(recording ? R.drawable.rec_big_on : R.drawable.rec_big);
		}
		((ImageView) findViewById(R.id.imageViewBigMic)).setBackground(
				getResources().getDrawable(recording ? R.drawable.mic_glow_on : R.drawable.mic_glow_off));
	}

	/**
	 * Static flag consumed once in onCreate to skip opening the review screen; onStart also clears
	 * it.
	 */
	static public boolean comingFromReviewRec = false;
	public enum ActivityToCreate {
		ProRecorder, ReviewRecording;
	}
	ActivityToCreate activityToCreate;

	/**
	 * Only records the target and the request flag and removes the native fragment; the review
	 * activity itself is started in CheckCreateNextActivity.
	 */
	public void ShowReviewRecording() {
		activityToCreate = ActivityToCreate.ReviewRecording;

		createNextActivity = true;

		RemoveNativeFragment();
	}

	@Override
	public void CheckCreateNextActivity() {
		// Clearing the flag first makes each request start at most one activity; ProRecorder opens
		// RecorderActivity, any other value opens ReviewRecordingActivity.
		if (createNextActivity) {
			createNextActivity = false;

			Intent intent = activityToCreate == ActivityToCreate.ProRecorder ? new Intent(this, RecorderActivity.class)
					: new Intent(this, ReviewRecordingActivity.class);
			startActivity(intent);
		}
	}

	public void UpdateCountinButton() {
		Button countinButton = (Button) findViewById(R.id.countin_button);
		countinButton.setTypeface(Font.Awesome(this));
		// The glyph colour shows the count-in state: the highlight colour when on, gray when off.
		countinButton.setTextColor(countin ? SongtreeHighColor : Color.GRAY);
	}

	@Override
	public void CheckOnCreate() {
		// Sets the layout and routes the close, mode, transport, effect and count-in buttons to
		// this activity's onClick.
		setContentView(R.layout.simple_recorder);

		findViewById(R.id.button_close).setOnClickListener(this);
		findViewById(R.id.button_switch_pro).setOnClickListener(this);

		findViewById(R.id.button_simple_rec).setOnClickListener(this);
		findViewById(R.id.button_simple_play).setOnClickListener(this);
		findViewById(R.id.button_retake).setOnClickListener(this);
		findViewById(R.id.button_ok).setOnClickListener(this);

		findViewById(R.id.fx_room_b).setOnClickListener(this);
		findViewById(R.id.fx_chorus).setOnClickListener(this);
		findViewById(R.id.fx_compressor).setOnClickListener(this);
		findViewById(R.id.fx_flanger).setOnClickListener(this);
		findViewById(R.id.fx_hall).setOnClickListener(this);
		findViewById(R.id.fx_ldelay).setOnClickListener(this);
		findViewById(R.id.fx_sdelay).setOnClickListener(this);
		findViewById(R.id.fx_phaser).setOnClickListener(this);
		findViewById(R.id.fx_tubeamp).setOnClickListener(this);

		findViewById(R.id.countin_button).setOnClickListener(this);
	}

	// What happens after a song has been loaded
	public void OnSongSetupCompleted() {
		((TimelineFragment) recFrag).ZoomAll();
	}

	@Override
	public void OnDeviceChanged(final int changed) {
		// Only a change code of 1 reaches the helper.
		if (changed == 1 && helper != null)
			helper.OnDeviceChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup before calling onCreate of super
		QuickEffect.Setup();

		super.onCreate(savedInstanceState);

		AudioDevice.AddListener(this);

		FragmentManager fragmentManager = getFragmentManager();

		// was the fragment already created?
		TransportFragment fragment;
		// After recreation the fragment manager already holds the transport fragment, so it is
		// looked up by tag rather than added a second time.
		if (savedInstanceState != null) {
			fragment = (TransportFragment) fragmentManager.findFragmentByTag("the_transport");
		}
		else {
			fragment = new TransportFragment();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			trans.add(R.id.container_transport, fragment, "the_transport");
			trans.commit();
		}
		transport = fragment;

		// Mic button with glow
		ImageView micButton = (ImageView) findViewById(R.id.imageViewBigMic);
		micButton.setImageDrawable(getResources().getDrawable(R.drawable.micbig));
		micButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Button bar
		String s = getResources().getText(R.string.fa_times_circle) + "  " + getResources().getText(R.string.close);
		SpannableStringBuilder fontsString = new SpannableStringBuilder(s);
		// The first two characters (the icon and one space) use the icon font, and the rest of the
		// label uses the app font.
		fontsString.setSpan(new CustomTypefaceSpan("", Font.Awesome(this)), 0, 2, 0x22);
		fontsString.setSpan(new CustomTypefaceSpan("", Font.Songtree(this)), 2, s.length(), 0x22);
		((TextView) findViewById(R.id.button_close)).setText(fontsString);

		s = getResources().getText(R.string.pro_label) + "  " + getResources().getText(R.string.fa_sliders);
		fontsString = new SpannableStringBuilder(s);
		// For a label of length n, the app font covers 0 to n-2 and the icon font covers the last
		// character; the space at n-2 gets neither.
		fontsString.setSpan(new CustomTypefaceSpan("", Font.Songtree(this)), 0, s.length() - 2, 0x22);
		fontsString.setSpan(new CustomTypefaceSpan("", Font.Awesome(this)), s.length() - 1, s.length(), 0x22);
		((TextView) findViewById(R.id.button_switch_pro)).setText(fontsString);

		// Volume slider
		SeekBar volumeSlider = (SeekBar) findViewById(R.id.volume_slider);
		volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					// Maps slider progress to a gain for track 1, e.g. 50 becomes 0.5; changes
					// made from code are ignored.
					SetTrackVolume(1, progress / 100.0f);
				}
			}
		});

		UpdateCountinButton();

		AfterCreate();

		// The flag is read and cleared at once, so it affects only this creation. Audio already on
		// track 1 sends the user straight to review unless they came back from it.
		boolean comingFromRecorder = comingFromReviewRec;
		comingFromReviewRec = false;

		if (SongtreeUtils.AnyAudioOnTrack(1) && isSimpleRecorder()
				&& !comingFromRecorder) {
			Intent intent = new Intent(this, ReviewRecordingActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onDestroy() {
		AudioDevice.RemoveListener(this);
		// Cancelling here stops ticks from touching the views of a destroyed activity.
		if (countinTimer != null)
			countinTimer.cancel();
		countinTimer = null;
		onDestroyView();

		super.onDestroy();
	}

	public void onDestroyView() {
		if (helper != null)
			helper.OnDestroyView();

		// Turns off the native count-in so it does not carry over once this screen is gone.
		Transport.SetCountin(false);
	}

	/**
	 * Puts the record UI back to idle: the button is off, the timer is cancelled, the status is
	 * Stop and the overlay is hidden.
	 */
	public void ResetCountin() {
		SetRecButton(false);

		if (countinTimer != null)
			countinTimer.cancel();

		countinTimer = null;
		countinStatus = CountinStatus.Stop;
		((TextView) findViewById(R.id.countintxt)).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		if (isSimpleRecorder()) {
			// The simple recorder runs the take-restore check before the default back handling.
			SongtreeUtils.CheckRestoreNonEmtpyTake();
		}

		super.onBackPressed();
	}

	@Override
	public void onStart() {
		comingFromReviewRec = false;

		super.onStart();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.button_close:
			// Calling onBackPressed after finish also runs the take-restore check in
			// onBackPressed.
			finish();
			onBackPressed();

			break;
		case R.id.button_switch_pro:
			activityToCreate = ActivityToCreate.ProRecorder;
			createNextActivity = true;
			RemoveNativeFragment();
			break;
		case R.id.button_simple_play: {
			// Starting play turns count-in off and rewinds to the start before toggling the
			// transport; stopping only resets the button and toggles.
			if (!Transport.IsPlaying()) {
				Transport.SetCountin(false);

				ImageButton b = (ImageButton) findViewById(R.id.button_simple_play);
				if (b != null) {
					b.setBackgroundResource(R.drawable.playbig_on);
				}
				Transport.Rewind();
				transport.OnPlayClicked();
			} else {
				ImageButton b = (ImageButton) findViewById(R.id.button_simple_play);
				if (b != null) {
					b.setBackgroundResource(R.drawable.playbig);
				}
				transport.OnPlayClicked();
			}
			break;
		}
		case R.id.button_simple_rec: {
			// Press Rec after countin start
			if (countinStatus == CountinStatus.Started) {
				return;
			}

			// A record press during recording stops it through OnRecClicked(true) and moves on to
			// review without starting a new take.
			if (Transport.IsRecording()) {
				SetRecButton(false);

				transport.OnRecClicked(true);

				ShowReviewRecording();

				return;
			}

			DoStartRecording(true);
			break;
		}
		case R.id.button_ok: {
			SongtreeCommunityFragment.OnShareButtonClicked(this, "SimpleRecorder");
			break;
		}
		case R.id.button_retake: {
			finish();
			onBackPressed();
			break;
		}
		case R.id.countin_button: {
			Button countinButton = (Button) findViewById(R.id.countin_button);
			countin = !countin;

			UpdateCountinButton();
			break;
		}
		// Each effect case toggles its button and applies the new state to track 1. The
		// QuickEffect entry is looked up by the Type ordinal, so the effects list must follow the
		// enum order.
		case R.id.fx_room_b: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.roomReverb.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_chorus: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.chorus.ordinal()).SetSelected(1, selected);
			break;
		}
			
		case R.id.fx_compressor: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.compressor.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_flanger: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.flanger.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_hall: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.hallReverb.ordinal()).SetSelected(1, selected);
			break;
		}
		case R.id.fx_ldelay: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.longDelay.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_sdelay: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.shortDelay.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_phaser: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.phaser.ordinal()).SetSelected(1, selected);
			break;
		}

		case R.id.fx_tubeamp: {
			boolean selected = ToggleSelectedButton(id);
			QuickEffect.effects.get(QuickEffect.Type.tubeAmp.ordinal()).SetSelected(1, selected);
			break;
		}
		}
	}

	/**
	 * Renders text in the icon font over a filled circle. The bitmap is the text box plus 5 dip of
	 * padding on each side, and the circle has radius cy, touching the top and bottom. Example:
	 * width 20, height 30, padding 10 gives a 40x50 bitmap with the circle at (20, 25), radius 25.
	 * width / 2 and height / 2 use integer division.
	 */
	public Bitmap textAsBitmap(String text, float textSize, int textColor, int backColor) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Font.Awesome(this));
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		// The baseline sits one ascent below the top, so the tallest glyph starts at y 0.
		float baseline = -paint.ascent(); // ascent() is negative
		int width = (int) (paint.measureText(text) + 0.5f); // round
		int height = (int) (baseline + paint.descent() + 0.5f);
		float padding = RenderingUtils.GetActualDip() * 5.0f;
		Bitmap image = Bitmap.createBitmap((int) (width + 2.0f * padding), (int) (height + 2.0f * padding),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		paint.setColor(backColor);
		float cx = width / 2 + padding;
		float cy = height / 2 + padding;
		canvas.drawCircle(cx, cy, cy, paint);

		paint.setColor(textColor);
		canvas.drawText(text, 0 + padding, baseline + padding, paint);
		return image;
	}

	public native void SetTrackVolume(int track, float volume);
}
