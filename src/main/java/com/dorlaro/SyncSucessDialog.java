/*
 * Shows the sync-ended dialog. Its Retry and Close buttons each report a boolean to the host
 * activity, true for Retry and false for Close.
 */
package com.dorlaro;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tells that the sync ended; Retry or Close goes back to the host activity.
 */
public class SyncSucessDialog extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(boolean isRetry);
    }

    /**
     * Takes no arguments, so a plain instance serves.
     */
    public static SyncSucessDialog newInstance() {
        return new SyncSucessDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sync_success, container, false);
        // Neither button dismisses the dialog. It stays up until the host acts on the boolean, and
        // the host must implement the listener or the cast throws.
        view.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(true);
            }
        });
        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(false);
            }
        });
        return view;
    }
}
