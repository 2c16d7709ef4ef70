/*
 * Shows a dialog with one row of square swatches, one for each entry of COLORS, and reports the
 * tapped colour to the listener before closing itself. onCreate builds the row. The swatch whose
 * RGB matches the initial colour gets a frame that contrasts with it.
 */
package com.pelrezo.fotofoglite;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches with the current colour framed. A pick reports the colour
 * and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] COLORS = { Color.rgb(135, 135, 135), Color.WHITE, Color.BLACK, Color.RED,
			Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA };

	private OnColorChangedListener listener;
	private int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Color");
		LinearLayout row = new LinearLayout(getContext());
		// Each swatch is 5 mm square, converted to pixels for this screen's density. The frame
		// stroke is a sixth of that side.
		int size = (int) Utils.mmToPixels(getContext().getResources().getDisplayMetrics().densityDpi, 5);
		for (final int color : COLORS) {
			View swatch = new View(getContext());
			GradientDrawable shape = new GradientDrawable();
			// Light swatches get a black frame and dark ones a white frame, judged by red plus
			// green. White gives 255+255=510, which is above 300, so black. Blue gives 0+0, so
			// white.
			shape.setColor(color);
			// The alpha is left out: the engine sets its own.
			if ((color & 0xFFFFFF) == (initialColor & 0xFFFFFF))
				shape.setStroke(size / 6, Color.red(color) + Color.green(color) > 300 ? Color.BLACK : Color.WHITE);
			swatch.setBackgroundDrawable(shape);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// color is the final loop variable, so each listener reports its own swatch's
					// colour, and it does so before dismissing.
					listener.colorChanged(color);
					dismiss();
				}
			});
			row.addView(swatch, new LinearLayout.LayoutParams(size, size));
		}
		setContentView(row);
	}
}
