/*
 * Settings screen built from R.xml.preferences. onCreate attaches click handlers to the
 * support-email and more-apps entries, a change handler to the OpenGL checkbox, and titles the
 * about category with the application version. The KEY_ constants name stored settings. Changing
 * the OpenGL option asks for a restart: Yes ends the process and Cancel puts the checkbox back.
 */
package com.pelrezo.fotofoglite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;

public class Preferences extends PreferenceActivity {

	// --------------------------------------------------
	// preference keys
	// --------------------------------------------------

	public static final String KEY_SHAKE_THRESHOLD = "shake_threshold";
	public static final String KEY_MIC_THRESHOLD = "mic_threshold";
	public static final String KEY_TOUCH_RATIO = "touch_ratio";
	public static final String KEY_FOG_COLOR = "FOG_COLOR";
	public static final String KEY_ENABLE_OPENGL = "enable_opengl";
	
	protected static final String KEY_NEED_CALIBRATION = "need_calibration";
	
	// support email
	private Preference.OnPreferenceClickListener mSupportEmailListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			SupportEmail mailMsg = new SupportEmail(Preferences.this);

			mailMsg.setRecipients(new String[] { getString(R.string.emailSupport) });
			mailMsg.setSubject("Support");
			mailMsg.setExtra(null);

			mailMsg.show();
			return true;
		}
	};

	// more apps
	private Preference.OnPreferenceClickListener mMoreAppListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The market: scheme asks an installed store app for a search by publisher.
			intent.setData(Uri
					.parse("market://search?q=pub:ExampleStudio"));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app handles market: URIs.
			}
			return true;
		}
	};

	private CheckBoxPreference opengl;
	private boolean previous_opengl_state;
	
	

	private Preference.OnPreferenceChangeListener mEnableOpenGlListener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {

			// A change listener runs before the new value is applied, so isChecked still returns
			// the old state here; it is saved so Cancel can restore it.
			previous_opengl_state = opengl.isChecked();

			AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.this);
			builder.setMessage("I need a restart for the change to take effect. Close now ?")
			        .setCancelable(false)
			        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	  // Ends the process at once without finishing activities. The
			            	  // listener returned true earlier, so the new value is already stored
			            	  // and takes effect on the next launch.
			            	  android.os.Process.killProcess(android.os.Process.myPid());
			            }
			        })
			        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			    			// setChecked also persists the old value, undoing the change that was
			    			// accepted.
			    			opengl.setChecked( previous_opengl_state );
			                dialog.cancel();
			            }
			        });
			AlertDialog alert = builder.create();
			
			alert.show();
			// The dialog does not block, so the change is accepted now and undone later only if
			// Cancel is pressed.
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, hence before super.onCreate
		// and addPreferencesFromResource.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// The findPreference lookups below rely on these keys existing in the XML; a missing key
		// returns null and the next call throws.
		addPreferencesFromResource(R.xml.preferences);

		// email
		PreferenceScreen pref = (PreferenceScreen) findPreference("screen_support_email");
		pref.setOnPreferenceClickListener(mSupportEmailListener);

		// more apps
		pref = (PreferenceScreen) findPreference("screen_more_apps");
		pref.setOnPreferenceClickListener(mMoreAppListener);
		
		opengl = (CheckBoxPreference) 
			findPreference(KEY_ENABLE_OPENGL);
		opengl.setOnPreferenceChangeListener(mEnableOpenGlListener);
		
		PreferenceCategory about = (PreferenceCategory) findPreference("category_about");
		about.setTitle("About " + Utils.getApplicationVersion(this));
	}
}
