/*
 * Adds support details before handing off to SystemEmail.show: it prefixes the subject with the
 * app name in brackets, e.g. "Crash" becomes "[name] Crash". It also appends a separator, package,
 * version, Android release and device fields, plus any extra text, to the body. Both fields are
 * rewritten in place, so each call to show adds the prefix and report again.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.os.Build;

public class SupportEmail extends SystemEmail {
	private String extra;

	SupportEmail(Context context) {
		super(context);
	}

	@Override
	public void show() {
		if (subject == null)
			subject = String.format("[%s]", Utils.getApplicationName(context));
		else
			subject = String.format("[%s] %s", Utils
					.getApplicationName(context), subject);

		if (body == null)
			body = "";
		
		body += "\n\n---\n";
		body += String.format("Package : %s\n", context.getPackageName());
		body += String.format("Version : %s\n", Utils.getApplicationVersion(context));
		body += String.format("Android : %s\n\n", Build.VERSION.RELEASE);
		body += String.format("Model : %s (%s)\n",
				Build.MODEL, Build.MANUFACTURER);
		body += String.format("Board : %s\n",
				Build.BOARD);
		body += String.format("Device : %s\n",
				Build.DEVICE);
		body += String.format("Product : %s\n",
				Build.PRODUCT);
		body += String.format("Hardware : %s\n",
				Build.HARDWARE);
		if (extra != null)
			body += extra;

		super.show();
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
