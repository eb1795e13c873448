package com.vellevan.collectlibrary.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevan.collectlibrary.MapActivity;
import com.vellevan.collectlibrary.R;
import com.vellevan.collectlibrary.helpers.ToastMaster;

import java.util.List;

/**
 * Lists map service layers beside the action bar. The host activity must implement
 * LayerSelectionChangedListener or attaching throws.
 */
public class LayerDialog extends DialogFragment {
    private ListView listView;
    private ArcServiceLayerAdapter adapter;
    private LayerSelectionChangedListener mCallback;

    // ArcGIS Layer Info object adapter
    public class ArcServiceLayerAdapter extends ArrayAdapter<MapActivity.ArcServiceLayer> {
        // reference to ArcServiceLayer's list
        private List<MapActivity.ArcServiceLayer> serviceLayers;
        /**
         * Layout used for every row; the overlay_multi layout given to super is never used,
         * because getView is fully overridden.
         */
        private int resourceId;

        public ArcServiceLayerAdapter(Context context, int textViewResourceId,
                                      List<MapActivity.ArcServiceLayer> objects) {
            super(context, R.layout.overlay_multi, objects);
            // save resource ID and list
            this.resourceId = textViewResourceId;
            this.serviceLayers = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are not built once the fragment is detached from its activity.
            Activity activity = getActivity();
            if (activity == null)
                return null;

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is ignored, so listeners are
            // bound again each time.
            View row = inflater.inflate(resourceId, parent, false);
            if (row == null)
                return null;

            // bind data to view
            final MapActivity.ArcServiceLayer serviceLayer = serviceLayers.get(position);
            final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkBox1);

            updateCheckbox(serviceLayer, checkBox);

            final TextView textView = (TextView) row.findViewById(R.id.text1);
            textView.setText(serviceLayer.toString());
            textView.setClickable(true);
            // Statuses other than 0 and 1 keep the layout's default color.
            int status = serviceLayer.getLayerStatus();

            // set text color according to service layer status (0 = pending, 1 = failed)
            switch (status) {
                case 0:
                    textView.setTextColor(Color.GRAY);
                    break;
                case 1:
                    textView.setTextColor(Color.RED);
                    break;
            }

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleTextViewClicked(serviceLayer, checkBox);
                }
            });

            return row;
        }

        /**
         * Show a toast message telling the user why the map is disabled
         *
         * @param serviceLayer
         */
        private void showFailToast(MapActivity.ArcServiceLayer serviceLayer) {
            Activity act = LayerDialog.this.getActivity();
            if (act == null)
                return;

            // -1 marks "no message"; statuses other than 0 and 1 show no toast.
            int formatId = -1;
            int status = serviceLayer.getLayerStatus();

            switch (status) {
                case 0:
                    formatId = R.string.error_map_pending;
                    break;
                case 1:
                    formatId = R.string.error_map_failed;
                    break;
            }

            if (formatId != -1) {
                // format the name of the map service layer into the message
                String formatString = act.getString(formatId);
                // The format string takes the layer's display name as its one argument.
                String toastMessage = String.format(formatString, serviceLayer.toString());
                ToastMaster.showLongCenteredToast(act, toastMessage);
            }
        }

        /**
         * Update a service layer's selection from the UI of the check-box
         *
         * @param checkBox     - The check-box which is clicked
         * @param serviceLayer - The service layer bound to the check-box
         */
        private void handleCheckboxClicked(CheckBox checkBox, MapActivity.ArcServiceLayer serviceLayer) {
            // A disabled layer cannot be selected: the box is forced back to unchecked and the
            // layer's selection stays as it was.
            if (serviceLayer.isEnabled()) {
                serviceLayer.select(checkBox.isChecked());
                if (mCallback != null)
                    mCallback.layerSelectionChanged();
            } else {
                checkBox.setChecked(false);
                showFailToast(serviceLayer);
            }
        }

        /**
         * Manage mutual exclusion for a base layer and the UI for the text-view
         *
         * @param serviceLayer - The service layer bound to the text-view
         */
        private void handleTextViewClicked(MapActivity.ArcServiceLayer serviceLayer, CheckBox checkBox) {
            if (serviceLayer.isEnabled()) {
                // Tapping a base layer closes the dialog before selecting it, then reports it
                // through layerSelectionReplaced instead of layerSelectionChanged.
                if (serviceLayer.baseLayer) {
                    LayerDialog.this.getDialog().dismiss();
                    serviceLayer.select(true);
                    if (mCallback != null)
                        mCallback.layerSelectionReplaced(serviceLayer);
                } else {
                    // user clicks on text and overlay, so set checkbox state to
                    // the opposite of what it currently is
                    serviceLayer.select(!serviceLayer.isSelected());
                    // update checkbox's state based on service layer's new selected state
                    if (checkBox != null)
                        checkBox.setChecked(serviceLayer.isSelected());
                    if (mCallback != null)
                        mCallback.layerSelectionChanged();
                }
            } else {
                showFailToast(serviceLayer);
            }
        }

        /**
         * Bind service layer to check-box and make required modifications to it
         *
         * @param serviceLayer - The service layer to bind
         * @param checkBox     - The check box in the View being inflated for this object
         */
        private void updateCheckbox(final MapActivity.ArcServiceLayer serviceLayer, final CheckBox checkBox) {
            if (checkBox == null) {
                return;
            }
            if (serviceLayer == null) {
                return;
            }

            // set checked state
            checkBox.setChecked(serviceLayer.isSelected() && serviceLayer.isEnabled());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleCheckboxClicked(checkBox, serviceLayer);
                }
            });
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Rethrown with a message naming the activity so the missing interface is obvious.
            mCallback = (LayerSelectionChangedListener) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement LayerSelectionChangedListener");
        }
    }

    /**
     * Set the list of arc service layers this dialog will show and interact with
     * @param context context for ArrayAdapter's constructor
     * @param resourceId res ID for ArrayAdapter's constructor
     * @param list list to be stored by adapter
     */
    public void setupAdapter(Context context, int resourceId, List<MapActivity.ArcServiceLayer> list) {
        // May run before or after onCreateDialog; the list view is null until the dialog exists,
        // and whichever step runs second attaches the adapter.
        adapter = new ArcServiceLayerAdapter(context, resourceId, list);
        if (listView != null)
            listView.setAdapter(adapter);
    }

    /**
     * Use default Dialog instantiation
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();
        Dialog dialog = new Dialog(activity);

        // Have the dialog show without a title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Use the upper-right corner of the window as origin for placing a View.
        //
        // Margins set with set...Margin() would be relative to this origin.
        // Align upper right side of the dialog's view with the upper right
        // corner of the window.
        wlp.gravity = Gravity.TOP | Gravity.RIGHT;

        // Remove default, unwanted behaviors
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // With top gravity, y is measured from the top edge; y is set to the action bar height
        // below.
        wlp.verticalMargin = 0;

        // Get the ActionBar size
        if (activity instanceof ActionBarActivity) {
            ActionBarActivity sActivity = (ActionBarActivity) activity;
            ActionBar actionBar = sActivity.getSupportActionBar();
            // E.g. an action bar 56 px high places the dialog's top edge at 56 px, just below the
            // bar.
            wlp.y = actionBar.getHeight();
        }

        window.setAttributes(wlp);

        // Now, sets its content view layout
        dialog.setContentView(R.layout.arc_layer_list);

        listView = (ListView) dialog.findViewById(R.id.arc_layers_container);

        // Null until setupAdapter has been called.
        if (adapter != null)
            listView.setAdapter(adapter);

        return dialog;
    }

}
