/*
 * Inflates a dialog with one cancel button. A tap closes the dialog and then tells the host
 * activity through its listener.
 */
package com.dorlaro;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown while the saved pad reconnects; its cancel button hands back to the host activity.
 */
public class PairedDeviceDialog extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_paired_device, container, false);
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the host is told, so the host can act with this dialog gone.
                // The host must implement the listener, or the cast throws.
                dismiss();
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction();
            }
        });
        return view;
    }
}
