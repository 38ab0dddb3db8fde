/*
 * Covers the doctor and facility picker opened from SelectionActivity for a signed-in nurse, and
 * PaginationScrollListener on its own. open clicks the opener, takes the started-for-result intent
 * and builds SelectionClinicFacilityActivity from it. It then waits for the first ten rows and
 * scrolls to row 9 to fetch a second page when more are expected. pick clicks a row and hands the
 * picker's result back with receiveResult. The opened and picker fields carry state from open to
 * pick, so pick must follow an open. The list is measured and laid out by hand at 320 by 200 so
 * its rows have view holders.
 */
package com.dorlaro;

import static com.dorlaro.SyncTest.text;
import static com.dorlaro.SyncTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorlaro.activity.SelectionActivity;
import com.dorlaro.activity.SelectionClinicFacilityActivity;
import com.dorlaro.adapter.AdapterFacilityDoctor;
import com.dorlaro.listener.PaginationScrollListener;
import com.dorlaro.models.Doctors;
import com.dorlaro.stubs.server.ClinicServer;
import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J10 the doctor/facility picker, and SelectionActivity's checks for roles other than doctor. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

    @Rule
    public final SyncTest.Clinic clinic = new SyncTest.Clinic();
    private ShadowActivity.IntentForResult opened;
    private SelectionClinicFacilityActivity picker;

    /** Scrolls the row into view and lays the list out, as a frame would; returns the row's view. */
    private static View row(RecyclerView list, int position) {
        // Without a measure and layout pass the row has no bound view holder, and
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 200);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int rows(RecyclerView list) {
        // The adapter is set only when the first page arrives, so until then the count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** Opens the picker as the selection screen does and scrolls until it holds the rows. */
    private RecyclerView open(SelectionActivity selection, int opener, int rows) throws Exception {
        selection.findViewById(opener).performClick();
        opened = shadowOf(selection).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(SelectionClinicFacilityActivity.class, opened.intent).setup().get();
        RecyclerView list = picker.findViewById(R.id.rvFacility);
        // The first page holds at most 10 rows; when 12 are expected, showing row 9, the last of
        // that page, makes the listener fetch the rest.
        waitFor(() -> rows(list) == Math.min(rows, 10));
        if (rows > 10) {
            row(list, 9);
            waitFor(() -> rows(list) == rows);
        }
        return list;
    }

    /** Picks a row and hands the picker's result back to the selection screen. */
    private void pick(SelectionActivity selection, RecyclerView list, int position) {
        row(list, position).performClick();
        shadowOf(selection).receiveResult(opened.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void j10PickerPagesTheClinicsDoctorsAndFacilitiesAndReturnsThePick() throws Exception {
        // Signs in a NURSE; pressing Sync before any doctor is picked gives a toast instead of a
        // screen.
        SyncTest.signIn(RuntimeEnvironment.getApplication(), SyncTest.jwt("rita", "NURSE"), "111", "201");
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        assertEquals(View.VISIBLE, selection.findViewById(R.id.llMain).getVisibility());
        selection.findViewById(R.id.txtSync).performClick();
        assertEquals("Please select Doctors", ShadowToast.getTextOfLatestToast());

        RecyclerView list = open(selection, R.id.rlDoc, 12);
        // The header reads "Select Doctors"; the check mark shows on row 10 and stays hidden on
        // row 9.
        assertEquals(Arrays.asList("Select Doctors", View.VISIBLE, View.INVISIBLE), Arrays.asList(text(picker, R.id.txtViewHeader),
                row(list, 10).findViewById(R.id.imgSelected).getVisibility(), row(list, 9).findViewById(R.id.imgSelected).getVisibility()));
        pick(selection, list, 11);
        assertEquals("Ivan", text(selection, R.id.txtDoc));
        selection.findViewById(R.id.txtSync).performClick();
        assertEquals("Please select Facility", ShadowToast.getTextOfLatestToast());

        pick(selection, open(selection, R.id.rlFacility, 10), 2);
        assertEquals("Day Surgery", text(selection, R.id.txtFacility));
        selection.findViewById(R.id.txtSync).performClick();
        Intent sync = shadowOf(selection).getNextStartedActivity();
        // The doctor in row 11 and the facility in row 2 come through as docId 112 and facilityId
        // 203 on the started intent.
        assertEquals(Arrays.asList(112L, 203L), Arrays.asList(sync.getLongExtra("docId", 0), sync.getLongExtra("facilityId", 0)));
    }

    @Test
    public void j10PageThatFailedToLoadIsAskedAgainOnTheNextScroll() throws Exception {
        SyncTest.signIn(RuntimeEnvironment.getApplication(), SyncTest.jwt("rita", "NURSE"), "111", "201");
        SelectionActivity selection = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        RecyclerView list = open(selection, R.id.rlDoc, 10);
        // Starting then stopping a server gives a URL that nothing answers, so the next page
        // request fails.
        ClinicServer gone = ClinicServer.start();
        String goneUrl = gone.baseUrl();
        gone.stop();
        System.setProperty(Api.BASE_URL_PROPERTY, goneUrl);
        row(list, 9);
        View loading = picker.findViewById(R.id.progressPaginationLoading);
        // The spinner hides again after the failed request, which shows the failure was handled.
        waitFor(() -> loading.getVisibility() == View.GONE);
        System.setProperty(Api.BASE_URL_PROPERTY, clinic.server.baseUrl());
        // Scrolling away and back to row 9 asks for the same page again, now from the live server,
        // bringing the list to 12.
        row(list, 0);
        row(list, 9);
        waitFor(() -> rows(list) == 12);
    }

    @Test
    public void nextPageOnlyAtTheEndOfTheListWhileNotLoadingAndNotOnTheLastPage() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        LinearLayoutManager layout = new LinearLayoutManager(list.getContext());
        list.setLayoutManager(layout);
        // Eight empty doctors, so row 7 is the last row of the list.
        list.setAdapter(new AdapterFacilityDoctor(list.getContext(), null,
                Arrays.asList(new Gson().fromJson("[{},{},{},{},{},{},{},{}]", Doctors[].class)), null, 5L, 6L));
        // Index 0 is the loading flag and index 1 the last-page flag read by the listener.
        boolean[] loadingLast = {false, false};
        int[] asked = {0};
        PaginationScrollListener next = new PaginationScrollListener(layout) {
            protected void loadMoreItems() {
                asked[0]++;
            }

            public int getTotalPageCount() {
                return 0;
            }

            public boolean isLastPage() {
                return loadingLast[1];
            }

            public boolean isLoading() {
                return loadingLast[0];
            }
        };
        // Of four scrolls only the second asks for more: at the last row, moving down, neither
        // loading nor on the last page; the first sits at the top with no movement, and the later
        // two have a flag set.
        row(list, 0);
        next.onScrolled(list, 0, 0);
        row(list, 7);
        next.onScrolled(list, 0, 10);
        loadingLast[0] = true;
        next.onScrolled(list, 0, 10);
        loadingLast[0] = false;
        loadingLast[1] = true;
        next.onScrolled(list, 0, 10);
        assertEquals(1, asked[0]);
    }
}
