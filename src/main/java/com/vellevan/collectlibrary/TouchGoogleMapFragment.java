package com.vellevan.collectlibrary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A Google map fragment that tells whether the user is touching the map, so that camera changes
 * made by the user can be told from those made by the app.
 */
public class TouchGoogleMapFragment extends SupportMapFragment {
    private boolean userTouch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper wrapper = new TouchableWrapper(inflater.getContext());
        wrapper.addView(mapView);
        return wrapper;
    }

    /**
     * True from the moment a finger goes down on the map until the last one is lifted.
     */
    public boolean isUserTouch() {
        return userTouch;
    }

    /**
     * Watches the touches on its way to the map, without taking any of them.
     */
    private class TouchableWrapper extends FrameLayout {
        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    userTouch = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    userTouch = false;
                    break;
            }
            return super.dispatchTouchEvent(event);
        }
    }
}
