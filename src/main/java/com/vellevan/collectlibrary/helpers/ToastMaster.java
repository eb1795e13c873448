/*
 * Shows app toasts in a theme-dependent custom layout with a message and an optional icon. Every
 * public method goes through showToast or showToastAtLocation. Each inflates the light or dark
 * layout, fills in the text and icon, and installs the result on one static Toast built from the
 * app context at class load. Because that Toast is shared, each call overwrites the previous view,
 * duration and gravity, a new toast replaces one still showing, and cancelAll hides whatever is
 * current.
 */
package com.vellevan.collectlibrary.helpers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellevan.collectlibrary.CollectApp;
import com.vellevan.collectlibrary.R;

public class ToastMaster {

       /**
        * Single Toast reused by every call, created once when the class loads.
        */
       private static final Toast toast = new Toast(CollectApp.getCollectContext());

       public static void showShortToast(Context context, CharSequence message, int iconResId) {
        showToast(context, message, Toast.LENGTH_SHORT, false, iconResId);
    }

    public static void showShortToast(Context context, CharSequence message) {
        // Overloads without an icon pass 0, which showToast treats as no icon.
        showShortToast(context, message, 0);
    }

    public static void showLongToast(Context context, CharSequence message) {
        showLongToast(context, message, 0);
    }

    public static void showLongToast(Context context, CharSequence message, int iconResId) {
        showToast(context, message, Toast.LENGTH_LONG, false, iconResId);
    }

    public static void showToastAtLocation(Context context, CharSequence message, int iconResId, int gravity, int xOffset, int yOffset) {
        // A null context or message shows nothing. The duration here is always LENGTH_LONG, and
        // the given gravity and offsets are applied to the shared toast.
        if (context == null || message == null)
            return;

        boolean isDarkTheme = AppHelper.isDarkTheme();
        int resourceLayout = (isDarkTheme) ? R.layout.toast_custom_layout_dark : R.layout.toast_custom_layout_light;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(resourceLayout, null);

        TextView text = layout != null ? (TextView) layout.findViewById(R.id.toast_message) : null;
        if (text != null) {
            text.setText(message);
        }

        int dur = Toast.LENGTH_LONG;
        toast.setDuration(dur);

        // An icon id of 0 means no icon, so the icon view stays as the layout defines it; a
        // non-zero id is set and made visible.
        if (iconResId != 0) {
            ImageView thumb = layout != null ? (ImageView) layout.findViewById(R.id.toast_icon) : null;
            if (thumb != null) {
                thumb.setImageResource(iconResId);
                thumb.setVisibility(View.VISIBLE);
            }
        }

        toast.setView(layout);
        toast.setGravity(gravity, xOffset, yOffset);

        toast.show();
    }

    public static void showToast(Context context, CharSequence message, int toastDuration, boolean centered, int iconResId) {

        if (context == null || message == null)
            return;

        boolean isDarkTheme = AppHelper.isDarkTheme();
        int resourceLayout = (isDarkTheme) ? R.layout.toast_custom_layout_dark : R.layout.toast_custom_layout_light;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(resourceLayout, null);

        TextView text = layout != null ? (TextView) layout.findViewById(R.id.toast_message) : null;
        if (text != null) {
            text.setText(message);
        }

        toast.setDuration(toastDuration);

        if (iconResId != 0) {
            ImageView thumb = layout != null ? (ImageView) layout.findViewById(R.id.toast_icon) : null;
            if (thumb != null) {
                thumb.setImageResource(iconResId);
                thumb.setVisibility(View.VISIBLE);
            }
        }

        toast.setView(layout);
        // Gravity is set only for centered toasts; otherwise the shared toast keeps whatever
        // gravity an earlier call left on it.
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        toast.show();
    }

    public static void showLongCenteredToast(Context context, CharSequence message) {
        showLongCenteredToast(context, message, 0);
    }

    public static void showLongCenteredToast(Context context, CharSequence message, int iconResId) {
        showToast(context, message, Toast.LENGTH_LONG, true, iconResId);
    }

    public static void showShortCenteredToast(Context context, CharSequence message) {
        showShortCenteredToast(context, message, 0);
    }

    public static void showShortCenteredToast(Context context, CharSequence message, int iconResId) {
        showToast(context, message, Toast.LENGTH_SHORT, true, iconResId);
    }

    public static void cancelAll() {
        toast.cancel();
    }

}
