/*
 * Collects a sync date and, for some roles, a doctor and a facility, then opens SyncActivity with
 * them. The date comes from a DatePickerDialog that edits the shared calendar field. Doctor and
 * facility come back from SelectionClinicFacilityActivity through onActivityResult, which stores
 * them in fields and labels. Roles are read from the decoded stored JWT each time they are needed:
 * setDocClinic decides whether the picker rows are visible, isValid decides which choices are
 * required, and syncing decides whether ids come from persisted values or from the picked objects.
 * Once syncing starts the next screen, this activity finishes.
 */
package com.dorlaro.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dorlaro.DoctorFacilityDialogFragment;
import com.dorlaro.PersistenceManager;
import com.dorlaro.R;
import com.dorlaro.SyncActivity;
import com.dorlaro.UserData;
import com.dorlaro.Utility;
import com.dorlaro.models.Doctors;
import com.dorlaro.models.Facility;

import java.util.Calendar;

public class SelectionActivity extends AppCompatActivity implements View.OnClickListener, DoctorFacilityDialogFragment.OnFacilityListener {

    /**
     * Holds the chosen day and starts at the current moment, so the label shows today until
     * another date is picked. Both the label and the sync extra are formatted from this one
     * object.
     */
    private Calendar calendar =Calendar.getInstance();
    private RelativeLayout rlDate,rlDoc,rlFacility;
    /**
     * Set only by setUI from a picker result and null until then; isValid checks it for non-doctor
     * roles.
     */
    private Doctors doctor;
    private TextView txtDate, txtDoc, txtFacility,txtViewDateTip,txtSync;
    private Facility facility;
    private Intent intent;
    private LinearLayout llMain;
    private Toolbar toolbar;

    /**
     * Request code for the picker activity; onActivityResult ignores results carrying any other
     * code.
     */
    private int GO_SELEC = 106;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection);

        // findview must run first: setHtml writes into txtViewDateTip, which it looks up.
        findview();
        setToolBar();
        setHtml();

    }

    private void findview() {
        toolbar = findViewById(R.id.toolbar);
        rlDate = findViewById(R.id.rlDate);
        txtDate = findViewById(R.id.txtDate);
        llMain = findViewById(R.id.llMain);
        rlDoc = findViewById(R.id.rlDoc);
        txtDoc = findViewById(R.id.txtDoc);
        rlFacility = findViewById(R.id.rlFacility);
        txtFacility = findViewById(R.id.txtFacility);
        txtViewDateTip = findViewById(R.id.txtViewDateTip);
        txtSync = findViewById(R.id.txtSync);

        // Pre-fills the label with today in the day, short month, year pattern used for display.
        txtDate.setText(Utility.getFormateDate(calendar.getTime(), "dd MMM yyyy"));

        rlDoc.setOnClickListener(this);
        rlFacility.setOnClickListener(this);
        rlDate.setOnClickListener(this);
        txtSync.setOnClickListener(this);


        // Runs after llMain is found, since it sets that view's visibility.
        setDocClinic();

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

    private void setHtml() {
        // The fromHtml overload that takes a flag exists from API 24 (N); older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtViewDateTip.setText(Html.fromHtml(getResources().getString(R.string.date_tip),Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtViewDateTip.setText(Html.fromHtml(getResources().getString(R.string.date_tip)));
        }
    }

    private void calenderView() {
        DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Writes the pick into the shared calendar, so a later dialog opens on this day
                // and syncing sends it.
                calendar.set(year, month, dayOfMonth);
                txtDate.setText(Utility.getFormateDate(calendar.getTime(), "dd MMM yyyy"));

            }
        };

        // Opens on the held day; months are zero-based in both Calendar and DatePicker, so the
        // value passes through unchanged.
        DatePickerDialog dialog = new DatePickerDialog(SelectionActivity.this, onDateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));


        // Blocks future days: the latest selectable moment is now.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlDate:
                calenderView();
                break;
            case R.id.rlDoc:
                // true asks the picker to list doctors, false to list facilities; both return
                // under the same request code.
                goToSelectionFacilityClinic(true);
                break;
            case R.id.rlFacility:
                goToSelectionFacilityClinic(false);
                break;
            case R.id.txtSync:
                // Sync proceeds only once the role's required choices are present.
                if (isValid()) {
                    syncing();
                }
                break;


        }
    }

    /**
     * Doctor-role users need only a date, because syncing takes their doctor and facility ids from
     * persisted values. Other roles must also have a date, a doctor and a facility, checked in
     * that order, with a toast for the first one missing.
     */
    private boolean isValid() {
        if (Utility.getDecodeJWT(
                PersistenceManager.getJwtToken(SelectionActivity.this)).getRoles().contains("DOCTOR")) {
            if (txtDate.getText().toString().isEmpty()) {
                Toast.makeText(this, "Please select Date", Toast.LENGTH_LONG).show();
                return false;
            } else {
                return true;
            }
        } else {
            if (!txtDate.getText().toString().isEmpty()) {
                if (doctor != null) {
                    if (facility != null) {
                        return true;
                    } else {
                        Toast.makeText(this, "Please select Facility", Toast.LENGTH_LONG).show();
                        return false;
                    }
                } else {
                    Toast.makeText(this, "Please select Doctors", Toast.LENGTH_LONG).show();
                    return false;
                }
            } else {
                Toast.makeText(this, "Please select Date", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    private void goToSelectionFacilityClinic(boolean isDoctors) {
        Intent intent = new Intent(SelectionActivity.this, SelectionClinicFacilityActivity.class);
        intent.putExtra("isDoctors", isDoctors);
        startActivityForResult(intent, GO_SELEC);
    }

    private void handleDocDialog() {
        replaceFragment(DoctorFacilityDialogFragment.newInstance(true), "doc_frag");
    }

    /**
     * commitAllowingStateLoss lets the replace run even after state was saved, accepting that it
     * may be lost on restore.
     */
    private void replaceFragment(Fragment fragment, String tag) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, fragment, tag);
        ft.commitAllowingStateLoss();
    }

    private void syncing() {
        intent = new Intent(SelectionActivity.this, SyncActivity.class);
        // Sent as year-month-day, unlike the label's display pattern.
        intent.putExtra("syncDate", Utility.getFormateDate(calendar.getTime(), "yyyy-MM-dd"));
        // Doctor-role users send their persisted doctor id, parsed from its stored string; others
        // send the id of the doctor picked here, which isValid has already required.
        intent.putExtra("docId",
                Utility.getDecodeJWT(PersistenceManager.getJwtToken(SelectionActivity.this)).getRoles().contains("DOCTOR") ?
                        Long.valueOf(PersistenceManager.getDocID(SelectionActivity.this)) : doctor.getId());
        intent.putExtra("facilityId",
                Utility.getDecodeJWT(PersistenceManager.getJwtToken(SelectionActivity.this)).getRoles().contains("DOCTOR") ?
                        Long.valueOf(PersistenceManager.getFacility(SelectionActivity.this)) : facility.getId());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the sync screen
        // does not return here.
        finish();
    }

    // Doctor/facility pickers are shown for non-doctor roles and for admins
    private void setDocClinic() {

        UserData data = Utility.getDecodeJWT(PersistenceManager.getJwtToken(this));

        // An empty role list hides the group, since neither condition matches it.
        llMain.setVisibility((data.getRoles() != null &&
                !data.getRoles().isEmpty() &&
                !data.getRoles().contains("DOCTOR")) || data.getRoles().contains("ADMIN") ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onFacilityListener(Facility facility) {
        if (facility != null) {
            txtFacility.setText(facility.getName());

        }
    }

    @Override
    public void onDocListner(Doctors doctor) {
        txtDoc.setText(doctor.getFirstName() + " " + doctor.getLastName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or other results leave the current choices untouched.
        if (requestCode == GO_SELEC && resultCode == RESULT_OK) {
            // The picker returns only one of the two extras, so the other arrives as null and
            // setUI skips it.
            setUI(data.getParcelableExtra("facility"), data.getParcelableExtra("doctor"));
        }

    }

    /**
     * Each non-null argument replaces both its field and its label, while a null one keeps the
     * earlier choice. A doctor missing either name part shows just the first name.
     */
    private void setUI(Facility facility, Doctors doctor) {

        if (doctor != null) {
            this.doctor = doctor;
            txtDoc.setText(doctor.getFirstName() != null && doctor.getLastName() != null ?
                    doctor.getFirstName() + " " + doctor.getLastName() : doctor.getFirstName());
        }

        if (facility != null) {
            this.facility = facility;
            txtFacility.setText(facility.getName() != null && !facility.getName().isEmpty() ?
                    facility.getName() : "");
        }
    }
}
