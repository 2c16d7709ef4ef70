/*
 * Builds an ACTION_SEND intent of type message/rfc822 from the recipients, subject and body, and
 * starts it through a chooser titled with the subject.
 */
package com.pelrezo.fotofoglite;

import android.content.Context;
import android.content.Intent;

/**
 * An e-mail handed to the user's mail app through a chooser.
 */
public class SystemEmail {
	protected Context context;
	protected String subject;
	protected String body;
	private String[] recipients;

	SystemEmail(Context context) {
		this.context = context;
	}

	public void setRecipients(String[] recipients) {
		this.recipients = recipients;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * Set recipients and subject before calling show. Nothing here assigns body; only a subclass
	 * or same-package code can.
	 */
	public void show() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(Intent.createChooser(intent, subject));
	}
}
