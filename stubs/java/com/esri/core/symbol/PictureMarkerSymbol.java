// Stand-in for the ArcGIS Runtime 10.x class PictureMarkerSymbol: a point marker drawn from an image.
package com.esri.core.symbol;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

public class PictureMarkerSymbol extends MarkerSymbol {
	private static final long serialVersionUID = 1L;

	private final transient Drawable drawable;

	public PictureMarkerSymbol(Drawable drawable) {
		this.drawable = drawable;
	}

	/** The image as PNG data in an esriPMS object; a symbol without an image cannot be written. */
	@Override
	public String toJson() {
		if (this.drawable == null) {
			throw new IllegalStateException("The picture marker symbol has no image");
		}
		Bitmap bitmap;
		if (this.drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) this.drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(Math.max(1, this.drawable.getIntrinsicWidth()), Math.max(1, this.drawable.getIntrinsicHeight()),
					Bitmap.Config.ARGB_8888);
			this.drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			this.drawable.draw(new Canvas(bitmap));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return "{\"type\":\"esriPMS\",\"imageData\":\"" + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
				+ "\",\"contentType\":\"image/png\",\"width\":" + bitmap.getWidth() + ",\"height\":" + bitmap.getHeight() + "}";
	}
}
