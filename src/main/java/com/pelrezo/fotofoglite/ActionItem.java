package com.pelrezo.fotofoglite;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: an icon and a title.
 */
public class ActionItem {
	private Drawable icon;
	private String title;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
