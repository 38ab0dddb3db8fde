/*
 * Shows the found pads' toString texts as a one-tap list. The list travels in the fragment's
 * arguments, so it is there again when the dialog is rebuilt. The tapped entry's InkDeviceInfo
 * goes to the host activity.
 */
package com.dorlaro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renreria.cdl.InkDeviceInfo;

import java.util.ArrayList;

/**
 * Lists the pads that a scan found; picking one hands it to the host activity.
 */
public class DeviceListFragment extends DialogFragment {

    private static final String ARG_DEVICES = "devices";

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(InkDeviceInfo inkDeviceInfo);
    }

    public static DeviceListFragment newInstance(ArrayList<InkDeviceInfo> devices) {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        // The list is copied into a fresh ArrayList, which is Serializable, so later changes to
        // the caller's list do not reach the dialog.
        args.putSerializable(ARG_DEVICES, new ArrayList<>(devices));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<InkDeviceInfo> devices = (ArrayList<InkDeviceInfo>) getArguments().getSerializable(ARG_DEVICES);
        // Row i of the dialog is devices.get(i), so the which index of a click maps straight back
        // to a pad.
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).toString();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_pad)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnFragmentInteractionListener) getActivity()).onFragmentInteraction(devices.get(which));
                    }
                })
                .create();
    }
}
