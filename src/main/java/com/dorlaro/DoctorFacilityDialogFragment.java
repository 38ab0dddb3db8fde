/*
 * Declares a doctor-or-facility picker dialog. Its only state is the isDoctors flag kept in its
 * arguments, and its host listens for the chosen Facility or Doctors.
 */
package com.dorlaro;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;

/**
 * Doctor or facility choice in a dialog; its host hears the pick through OnFacilityListener.
 */
public class DoctorFacilityDialogFragment extends DialogFragment {

    private static final String ARG_IS_DOCTORS = "isDoctors";

    public interface OnFacilityListener {
        void onFacilityListener(Facility facility);

        void onDocListner(Doctors doctor);
    }

    public static DoctorFacilityDialogFragment newInstance(boolean isDoctors) {
        DoctorFacilityDialogFragment fragment = new DoctorFacilityDialogFragment();
        Bundle args = new Bundle();
        // The flag is kept in the arguments bundle rather than a field, so it survives the
        // fragment being recreated.
        args.putBoolean(ARG_IS_DOCTORS, isDoctors);
        fragment.setArguments(args);
        return fragment;
    }
}
