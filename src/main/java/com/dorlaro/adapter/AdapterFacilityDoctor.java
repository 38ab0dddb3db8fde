/*
 * Binds rows of a doctor-or-facility list into item_facility_doctor views. A non-null doctor list
 * decides the mode for every row, and otherwise the facility list is used. A tick shows on rows
 * whose item is flagged selected. A tap reports the row's current position to the matching
 * listener method, and the host handles the choice.
 */
package com.dorlaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlaro.R;
import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;

import java.util.List;

/**
 * Rows of the doctor/facility picker: the doctors when a doctor list is given, else the
 * facilities; the stored one is marked, and a tap goes to the listener.
 */
public class AdapterFacilityDoctor extends RecyclerView.Adapter<AdapterFacilityDoctor.ViewHolder> {

    public interface onItemClickListner {
        void facilityInterAction(int position);

        void DoctorInterAction(int position);
    }

    private final Context context;
    private final onItemClickListner listener;
    private final List<Doctors> doctorsList;
    private final List<Facility> facilityList;
    private final int doctorViewType;
    private final int facilityViewType;

    /**
     * The view-type ids arrive as Long and are narrowed to int, because RecyclerView view types
     * are ints.
     */
    public AdapterFacilityDoctor(Context context, onItemClickListner listener, List<Doctors> doctorsList,
                                 List<Facility> facilityList, Long doctorViewType, Long facilityViewType) {
        this.context = context;
        this.listener = listener;
        this.doctorsList = doctorsList;
        this.facilityList = facilityList;
        this.doctorViewType = doctorViewType.intValue();
        this.facilityViewType = facilityViewType.intValue();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row of one adapter has the same type, and a non-null doctor list decides it even
        // when that list is empty.
        return doctorsList != null ? doctorViewType : facilityViewType;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_facility_doctor, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        boolean selected;
        if (doctorsList != null) {
            Doctors doctor = doctorsList.get(position);
            // First and last name are joined by one space, and a null part prints as "null".
            holder.txtName.setText(doctor.getFirstName() + " " + doctor.getLastName());
            selected = doctor.isSelected();
        } else {
            Facility facility = facilityList.get(position);
            holder.txtName.setText(facility.getName());
            selected = facility.isSelected();
        }
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is marked.
        holder.imgSelected.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind, so it follows rows that
                // moved after being bound.
                int adapterPosition = holder.getAdapterPosition();
                if (doctorsList != null) {
                    listener.DoctorInterAction(adapterPosition);
                } else {
                    listener.facilityInterAction(adapterPosition);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if (doctorsList != null) {
            return doctorsList.size();
        }
        // With neither list set, the picker shows no rows.
        return facilityList != null ? facilityList.size() : 0;
    }

    /**
     * Looks up the two views once per holder, so rebinding does not search the row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final ImageView imgSelected;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            imgSelected = itemView.findViewById(R.id.imgSelected);
        }
    }
}
