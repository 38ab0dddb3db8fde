/*
 * Lists doctors or facilities, chosen by the isDoctors extra, in pages of ten fetched from the
 * API, and returns the tapped item to the caller. getData requests the page at pageNumber and
 * advances it. setData either builds the adapter from the first non-empty page or appends to the
 * shared list, and marks the item whose id matches the persisted choice. A scroll listener reads
 * isLoading and isLastPage to decide on more pages; an empty or missing page sets isLastPage.
 * Tapping an item clears old marks, persists its id, and finishes with it as a Parcelable extra.
 */
package com.dorlaro.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlaro.Api;
import com.dorlaro.Cache;
import com.dorlaro.PersistenceManager;
import com.dorlaro.R;
import com.dorlaro.Utility;
import com.dorlaro.adapter.AdapterFacilityDoctor;
import com.dorlaro.listener.PaginationScrollListener;
import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SelectionClinicFacilityActivity extends AppCompatActivity implements AdapterFacilityDoctor.onItemClickListner {

    private LinearLayoutManager layoutManager;
    private RecyclerView rvFacility;
    private boolean isDoctors;
    private TextView txtViewHeader;
    private List<Facility> facilityList;
    private ImageView imgViewClose;
    private RelativeLayout rlHeader;
    private List<Doctors> doctorsList;
    private AdapterFacilityDoctor adapterFacility, adapterDoctor;
    /**
     * pageNumber is zero-based and names the next page to request; each request advances it.
     */
    private int pageNumber = 0, pageSize=10,TOTAL_PAGES;
    /**
     * isLoading is raised when a scroll load starts and cleared when its response or failure
     * arrives; isLastPage is set once a page comes back empty.
     */
    private boolean isLastPage,isLoading;
    private ContentLoadingProgressBar progressPaginationLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_clinic_facility);
        findViews();
        setToolBar();
    }

    private void findViews() {
        rlHeader = findViewById(R.id.rlHeader);
        progressPaginationLoading = findViewById(R.id.progressPaginationLoading);
        txtViewHeader = findViewById(R.id.txtViewHeader);
        imgViewClose = findViewById(R.id.imgViewClose);
        rvFacility = findViewById(R.id.rvFacility);
        layoutManager = new LinearLayoutManager(SelectionClinicFacilityActivity.this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvFacility.setLayoutManager(layoutManager);
        // Registers the pager, whose callbacks read this activity's isLoading and isLastPage
        // fields.
        rvFacility.addOnScrollListener(new PaginationScrollListenerImp(layoutManager));
        // Reads the mode and fires the first request; it must follow the lookups because getData
        // and setData use these views.
        getIntentValue();


    }

    private void getIntentValue() {
        isDoctors = getIntent().getBooleanExtra("isDoctors", false);
        txtViewHeader.setText(isDoctors ? "Select Doctors" : "Select Facility");
        getData(true);
    }

    private void getData(boolean isDialog) {
        // The same dialog instance is dismissed by whichever callback runs.
        final ProgressDialog progressDialog = getProgressDialog(isDialog);
        if (isDoctors) {
            // The page number is advanced now; a failed request steps it back, so the page is
            // asked again on the next scroll.
            Api.getClient("https://service.example/").getDoctors(Cache.getInstance().getTokenValue(),
                    Utility.getDecodeJWT(PersistenceManager.getJwtToken(SelectionClinicFacilityActivity.this)).getClinic(),
                    String.valueOf(pageNumber++),String.valueOf(pageSize)).enqueue(new Callback<List<Doctors>>() {
                @Override
                public void onResponse(Call<List<Doctors>> call, Response<List<Doctors>> response) {
                    // Results are applied whether or not the dialog managed to show.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // A non-success Retrofit response yields a null body, which setData treats
                    // like an empty page and so ends paging.
                    setData(null, response.body());
                }

                @Override
                public void onFailure(Call<List<Doctors>> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Undoes the post-increment: a failed request for page 2 leaves pageNumber
                    // back at 2 instead of 3.
                    pageNumber--;
                    isLoading = false;
                    progressPaginationLoading.setVisibility(View.GONE);
                }
            });
        } else {
            Api.getClient("https://service.example/").getFacility(Cache.getInstance().getTokenValue(),
                    Utility.getDecodeJWT(PersistenceManager.getJwtToken(SelectionClinicFacilityActivity.this)).getClinic(),
                    String.valueOf(pageNumber++),String.valueOf(pageSize)).enqueue(new Callback<List<Facility>>() {
                @Override
                public void onResponse(Call<List<Facility>> call, Response<List<Facility>> response) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The facility page goes in the first argument; setData reads it because
                    // isDoctors is false.
                    setData(response.body(), null);
                }

                @Override
                public void onFailure(Call<List<Facility>> call, Throwable t) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    pageNumber--;
                    isLoading = false;
                    progressPaginationLoading.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Shows the dialog before configuring it. A BadTokenException, thrown when the window cannot
     * be added, is swallowed so the request still goes out; the callbacks then find it not showing
     * and skip dismiss.
     */
    private ProgressDialog getProgressDialog(boolean isDialog) {
        ProgressDialog progressDialog = new ProgressDialog(SelectionClinicFacilityActivity.this);
        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
        progressDialog.setCancelable(false);
        // A transparent window background leaves only the custom layout visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.progress_dialog_layout);

        return progressDialog;
    }

    /**
     * Only one argument is read, chosen by isDoctors rather than by which one is non-null.
     */
    private void setData(List<Facility> facilityPage, List<Doctors> doctorsPage) {
        if (isDoctors) {
            if (doctorsPage != null && !doctorsPage.isEmpty()) {
                progressPaginationLoading.setVisibility(View.GONE);
                // The first non-empty page becomes the list field and builds the adapter; later
                // pages are appended to that field and the adapter is notified.
                if (adapterDoctor == null) {
                    doctorsList =doctorsPage;
                    rvFacility.setVisibility(View.VISIBLE);
                    // Pre-marks the doctor whose id equals the persisted one, so the earlier
                    // choice carries its selected flag.
                    setSeletededDoctorId(doctorsList,Long.valueOf(PersistenceManager.getDocID(SelectionClinicFacilityActivity.this)));
                    adapterDoctor = new AdapterFacilityDoctor(SelectionClinicFacilityActivity.this,
                            SelectionClinicFacilityActivity.this,
                            doctorsList,
                            facilityPage,
                            5L,
                            6L);
                    rvFacility.setAdapter(adapterDoctor);
                } else {
                    // Marks the stored id once the page is appended, so a match on it is flagged too.
                    doctorsList.addAll(doctorsPage);
                    setSeletededDoctorId(doctorsList,Long.valueOf(PersistenceManager.getDocID(SelectionClinicFacilityActivity.this)));
                    adapterDoctor.notifyDataSetChanged();
                }
            } else if(doctorsList == null || doctorsList.isEmpty()) {
                // A null or empty page with nothing loaded yet hides the list; in both of these
                // branches no further page is wanted.
                rvFacility.setVisibility(View.GONE);
                if(adapterDoctor != null) {
                    adapterDoctor.notifyDataSetChanged();
                }
                isLastPage =true;
                progressPaginationLoading.setVisibility(View.GONE);
            }else {
                // Empty page after data was loaded: the list stays as is and paging stops.
                isLastPage =true;
                progressPaginationLoading.setVisibility(View.GONE);
            }
            // Cleared for every response, so the listener may ask again unless isLastPage was set.
            isLoading = false;
        } else {
            if (facilityPage != null && !facilityPage.isEmpty()) {
                progressPaginationLoading.setVisibility(View.GONE);
                if (adapterFacility == null) {
                    facilityList =facilityPage;
                    rvFacility.setVisibility(View.VISIBLE);
                    setSeletededFacilityId(facilityList,Long.valueOf(PersistenceManager.getFacility(SelectionClinicFacilityActivity.this)));
                    adapterFacility = new AdapterFacilityDoctor(SelectionClinicFacilityActivity.this,
                            SelectionClinicFacilityActivity.this,
                            doctorsList,
                            facilityList,
                            5L,
                            6L);
                    rvFacility.setAdapter(adapterFacility);
                } else {
                    facilityList.addAll(facilityPage);
                    setSeletededFacilityId(facilityList,Long.valueOf(PersistenceManager.getFacility(SelectionClinicFacilityActivity.this)));
                    adapterFacility.notifyDataSetChanged();
                }
            } else if(facilityList == null || facilityList.isEmpty()){
                if(adapterFacility != null) {
                    adapterFacility.notifyDataSetChanged();
                }
                isLastPage =true;
                progressPaginationLoading.setVisibility(View.GONE);
            }else {
                isLastPage =true;
                progressPaginationLoading.setVisibility(View.GONE);
            }
            isLoading = false;
        }
    }

    /**
     * Sets the flag on each item with the given id and leaves others untouched; clearing old marks
     * is left to unSelectFacility.
     */
    private void setSeletededFacilityId(List<Facility> facilityList, long selectedId) {
        for (Facility facility : facilityList) {
            if(facility.getId() == selectedId) {
                facility.setSelected(true);
            }
        }
    }

    private void setSeletededDoctorId(List<Doctors> doctorsList, long selectedId) {
        for (Doctors doctors : doctorsList) {
            if(doctors.getId() == selectedId) {
                doctors.setSelected(true);
            }
        }

    }

    /**
     * Clears prior marks, stores the tapped id, then re-marks from the stored value, so the tapped
     * facility, and any with the same id, carries the flag when it is parceled back to
     * SelectionActivity.onActivityResult.
     */
    @Override
    public void facilityInterAction(int position) {

        unSelectFacility();
        // Stored as a string, matching how it is read back and parsed with Long.valueOf.
        PersistenceManager.setFacility(SelectionClinicFacilityActivity.this,String.valueOf(facilityList.get(position).getId()));
        setSeletededFacilityId(facilityList,Long.valueOf(PersistenceManager.getFacility(SelectionClinicFacilityActivity.this)));
        Intent intent = new Intent();
        intent.putExtra("facility",facilityList.get(position));
        setResult(RESULT_OK,intent);
        finish();

    }

    /**
     * Same steps as facilityInterAction, for doctors, under the doctor extra.
     */
    @Override
    public void DoctorInterAction(int position) {

        unSelectDoctor();
        PersistenceManager.setDocID(SelectionClinicFacilityActivity.this,String.valueOf(doctorsList.get(position).getId()));
        setSeletededDoctorId(doctorsList,Long.valueOf(PersistenceManager.getDocID(SelectionClinicFacilityActivity.this)));
        Intent intent = new Intent();
        intent.putExtra("doctor",doctorsList.get(position));
        setResult(RESULT_OK,intent);
        finish();

    }

    private void unSelectFacility() {
        for (Facility f : facilityList) {
            if(f.isSelected()){
                f.setSelected(false);
            }
        }
    }
    private void unSelectDoctor() {
        for (Doctors d : doctorsList) {
            if(d.isSelected()){
                d.setSelected(false);
            }
        }
    }

    private void setToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Connects the generic pagination listener to this activity's flags and getData.
     */
    private class PaginationScrollListenerImp extends PaginationScrollListener {

        public PaginationScrollListenerImp(LinearLayoutManager layoutManager) {
            super(layoutManager);
        }

        @Override
        protected void loadMoreItems() {
            // Set before the call; setData or onFailure clears it when the request completes.
            isLoading = true;
            progressPaginationLoading.setVisibility(View.VISIBLE);
            // Passes false for every page after the first.
            getData(false);

        }

        @Override
        public int getTotalPageCount() {
            return TOTAL_PAGES;
        }

        @Override
        public boolean isLastPage() {
            return isLastPage;
        }

        @Override
        public boolean isLoading() {
            return isLoading;
        }
    }
}
