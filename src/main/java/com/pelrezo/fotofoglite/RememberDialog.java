/*
 * Counts app events per dialog subclass in a preferences file named after that subclass, and
 * launches the subclass as an activity once the count reaches a stored "next" threshold. The
 * static event() method is the entry point. It reads "next", increments "events", and starts the
 * activity when events reach next. onCreate opens the same preferences file through the intent
 * extra, increments "shown", and moves "next" forward by the policy's then value. Subclasses then
 * set the message and buttons; a positive or negative press stores -1 in "next", so every later
 * event() call returns early.
 */
package com.pelrezo.fotofoglite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class RememberDialog extends Activity {

	/**
	 * Intent extra keys that carry the policy's then value and the preferences file name from
	 * event() to onCreate.
	 */
	private static final String EXTRA_EVENTS_FOR_LATER_INVOCATION = "EXTRA_EVENTS_FOR_LATER_INVOCATION";
	private static final String EXTRA_PREFERENCES_FILENAME = "EXTRA_PREFERENCES_FILENAME";

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	/**
	 * Events to add to the current count when scheduling the next showing; it comes from the
	 * intent and is 3 when the extra is absent.
	 */
	private int EVENTS_FOR_LATER_INVOCATION;

	/**
	 * Indexed by the BUTTON_* constants; the entries stay null until onCreate fills them, and the
	 * listener entries stay null until setButton.
	 */
	private Button mButton[] = new Button[3];
	private OnClickListener listeners[] = new OnClickListener[3];
	private TextView mTextView;

	public interface OnClickListener {
		void onClick(int which);
	}

	public static final int BUTTON_NEUTRAL = 0;
	public static final int BUTTON_NEGATIVE = 1;
	public static final int BUTTON_POSITIVE = 2;

	/**
	 * first is the event count at which the dialog first appears while no "next" is stored; then
	 * is how many more events pass before it reappears, e.g. Policy(5, 10) shows at event 5 and
	 * then at 15.
	 */
	public static class Policy {
		public int first;
		public int then;

		Policy() {
		}

		Policy(int first, int then) {
			this.first = first;
			this.then = then;
		}
	}

	private View.OnClickListener btnYesNoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A stored -1 makes event() ignore all further signals, so answering yes or no
			// silences the dialog for good.
			setNext(-1); // Mute it if an action was taken
			int which;
			// Any view other than the positive button is treated as the negative one.
			if (v.equals(mButton[BUTTON_POSITIVE]))
				which = BUTTON_POSITIVE;
			else
				which = BUTTON_NEGATIVE;
			if (listeners[which] != null)
				listeners[which].onClick(which);
			RememberDialog.this.finish();
		}
	};

	/**
	 * "Later" leaves "next" as onCreate set it, so the dialog returns after the policy's then
	 * count of further events.
	 */
	private View.OnClickListener btnLaterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listeners[BUTTON_NEUTRAL] != null)
				listeners[BUTTON_NEUTRAL].onClick(BUTTON_NEUTRAL);
			RememberDialog.this.finish();
		}
	};

	public static void event(Context context, Class<?> c, Policy policy) {
		SharedPreferences settings = context.getSharedPreferences(c.getName(), MODE_PRIVATE);
		// policy.first applies only until a "next" value has been written.
		final int next = settings
				.getInt("next", policy.first);
		// Ignore this signal if the dialog is turned off
		if (next < 0)
			return;

		SharedPreferences.Editor editor = settings.edit();
		// Events are counted only while the dialog is not muted, and commit writes them at once so
		// the activity reads the same count.
		final int events = settings.getInt("events", 0) + 1;
		editor.putInt("events", events);
		editor.commit();

		// Example: with first 5, the fifth call sees events 5 >= next 5 and launches the dialog.
		if (events >= next) {
			// Launch dialog now
			Intent i = new Intent(context, c);
			i.putExtra(EXTRA_PREFERENCES_FILENAME, c.getName());
			i.putExtra(EXTRA_EVENTS_FOR_LATER_INVOCATION, policy.then);
			// NEW_TASK lets the launch work from a context that is not an Activity, such as a
			// service or application context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EVENTS_FOR_LATER_INVOCATION = getIntent().getIntExtra(
				EXTRA_EVENTS_FOR_LATER_INVOCATION, 3);
		// Same name event() used, so both sides read and write one set of counters.
		String prefname = getIntent().getStringExtra(
				EXTRA_PREFERENCES_FILENAME);
		settings = this.getSharedPreferences(prefname, MODE_PRIVATE);
		editor = settings.edit();

		setContentView(R.layout.rememberdialog);

		mButton[BUTTON_NEGATIVE] = (Button) this.findViewById(R.id.btnNegative);
		mButton[BUTTON_NEGATIVE].setOnClickListener(btnYesNoListener);
		// Every button stays hidden until a subclass calls setButton for it.
		mButton[BUTTON_NEGATIVE].setVisibility(View.INVISIBLE);
		mButton[BUTTON_NEUTRAL] = (Button) this.findViewById(R.id.btnNeutral);
		mButton[BUTTON_NEUTRAL].setOnClickListener(btnLaterListener);
		mButton[BUTTON_NEUTRAL].setVisibility(View.INVISIBLE);
		mButton[BUTTON_POSITIVE] = (Button) this.findViewById(R.id.btnPositive);
		mButton[BUTTON_POSITIVE].setOnClickListener(btnYesNoListener);
		mButton[BUTTON_POSITIVE].setVisibility(View.INVISIBLE);

		mTextView = (TextView) this.findViewById(R.id.txtRememberDialog);

		// Count this showing and schedule the next one
		setShown(getShown() + 1);
		// Example: events 5 and then 10 store next 15, so the dialog reappears at the fifteenth
		// event unless it is muted.
		setNext(getEvents() + EVENTS_FOR_LATER_INVOCATION);
	}

	protected int getInt(String key, int def) {
		return settings.getInt(key, def);
	}

	protected String getString(String key, String def) {
		return settings.getString(key, def);
	}

	protected boolean getBoolean(String key, boolean def) {
		return settings.getBoolean(key, def);
	}

	/**
	 * Every put commits immediately instead of batching the writes.
	 */
	protected void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	protected void putString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	protected void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	public int getShown() {
		return getInt("shown", 0);
	}

	public void setShown(int shown) {
		putInt("shown", shown);
	}

	public int getNext() {
		// Returns 0 when nothing is stored, unlike event(), which falls back to policy.first.
		return getInt("next", 0);
	}

	public void setNext(int next) {
		putInt("next", next);
	}

	public int getEvents() {
		return getInt("events", 0);
	}

	public void setEvents(int events) {
		putInt("events", events);
	}

	public Button getButton(int which) {
		return mButton[which];
	}

	public void setMessage(CharSequence message) {
		mTextView.setText(message);
	}

	public void setMessage(CharSequence message, float size) {
		mTextView.setTextSize(size);
		mTextView.setText(message);
	}

	/**
	 * which must be a BUTTON_* index and the call must follow onCreate, since the buttons are
	 * looked up there.
	 */
	public void setButton(int which, CharSequence text, OnClickListener listener) {
		listeners[which] = listener;
		mButton[which].setText(text);
		mButton[which].setVisibility(View.VISIBLE);
	}
}
