// Stand-in for the colour picker library's com.chiralcode.colorpicker.ColorPickerDialog: a small dialog of colour swatches that hands the chosen colour to its listener.
package com.chiralcode.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the current colour above a grid of swatches. A tap on a swatch makes it the current
 * colour; OK hands the current colour to the listener, Cancel closes the dialog without a choice.
 */
public class ColorPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	/**
	 * Told of the colour chosen with OK.
	 */
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private static final int[] COLORS = {
		0xff000000, 0xff555555, 0xffaaaaaa, 0xffffffff,
		0xffff0000, 0xffff8000, 0xffffff00, 0xff80ff00,
		0xff008000, 0xff00ffff, 0xff0000ff, 0xff000080,
		0xffff00ff, 0xff800080, 0xff804000, 0xffff80c0
	};
	private static final int COLUMNS = 4;
	private static final int SWATCH_DP = 48;

	private final OnColorSelectedListener onColorSelectedListener;
	private final View preview;
	private int selectedColor;

	public ColorPickerDialog(Context context, int initialColor, OnColorSelectedListener onColorSelectedListener) {
		super(context);
		this.onColorSelectedListener = onColorSelectedListener;
		this.selectedColor = initialColor;

		int size = (int) (SWATCH_DP * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		preview = new View(context);
		preview.setBackgroundColor(initialColor);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));

		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				layout.addView(row);
			}
			final int color = COLORS[i];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setContentDescription(String.format("#%06X", color & 0xffffff));
			swatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedColor = color;
					preview.setBackgroundColor(color);
				}
			});
			row.addView(swatch, new LinearLayout.LayoutParams(0, size, 1.0f));
		}
		setView(layout);

		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && onColorSelectedListener != null) {
			onColorSelectedListener.onColorSelected(selectedColor);
		}
	}
}
