/*
 * Exercises the PadDataRepo queries on the app's shared Room database. Every call goes through
 * off, which runs it on a single background thread, waits for it, and rethrows its cause. Tests
 * insert small rows built by row, then check counts, lookups, updates and deletes. One test checks
 * that a failing batch insert leaves none of its rows behind.
 */
package com.dorlaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** PadDataRepo through the app's one database; Room refuses the main thread, so calls run off it. */
@RunWith(RobolectricTestRunner.class)
public class PadDataRepoTest {

    /**
     * A single thread keeps repo calls in submission order and off the main thread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private AppDatabase database;
    private PadDataRepo repo;

    @Before
    public void setUp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        database = app.getDatabaseInstance();
        // The application returns the same database on each call, so the repo works on the app's
        // own instance.
        assertSame(database, app.getDatabaseInstance());
        repo = database.padDataRepo();
    }

    @After
    public void tearDown() {
        // The database is closed after each test and the executor is shut down so its thread ends.
        database.close();
        background.shutdown();
    }

    private <T> T off(Callable<T> work) throws Exception {
        try {
            return background.submit(work).get();
        } catch (ExecutionException e) {
            // Unwrapping the cause lets tests catch the database exception itself, such as
            // SQLiteConstraintException.
            throw (Exception) e.getCause();
        }
    }

    /**
     * A row with the given document, user and sync flag, plus minimal JSON data.
     */
    private static PadData row(String docId, String userId, boolean forSync) {
        PadData padData = new PadData();
        padData.setDocId(docId);
        padData.setUserId(userId);
        padData.setAvailableForSync(forSync);
        padData.setData("{\"lineData\":[]}");
        return padData;
    }

    @Test
    public void insertFindCountUpdateDelete() throws Exception {
        // Three rows, two of them flagged for sync, give a count of 2. One row is unflagged, and
        // two share a user.
        off(() -> { repo.insertAll(Arrays.asList(row("101", "asha", true), row("101", "asha", false), row("102", "omar", true))); return null; });
        assertEquals(2, (int) off(() -> repo.getDocCount(true)));
        assertEquals(1, off(() -> repo.findPadData(false)).size());
        assertEquals(2, off(() -> repo.findPadDataByUserId("asha")).size());

        // Setting the flag on the one unflagged row raises the flagged count from 2 to 3. The new
        // token is read back by uid.
        PadData stored = off(() -> repo.findPadData(false)).get(0);
        stored.setAvailableForSync(true);
        stored.setToken("new-token");
        off(() -> { repo.update(stored); return null; });
        assertEquals(3, (int) off(() -> repo.getDocCount(true)));
        assertEquals("new-token", off(() -> repo.findSinglePadData(stored.getUid())).getToken());

        off(() -> { repo.delete(stored); return null; });
        assertNull(off(() -> repo.findSinglePadData(stored.getUid())));
        // getAll runs inside the lambda, so it stays on the background thread too.
        off(() -> { repo.deleteAll(repo.getAll()); return null; });
        assertEquals(0, off(() -> repo.getAll()).size());
    }

    /** "(docId = ? OR userId = ?) AND flag = ?": a docId or userId match, with the flag asked for. */
    @Test
    public void findSinglePadDataMatchesEitherIdWithTheFlag() throws Exception {
        off(() -> { repo.insertAll(Arrays.asList(row("101", "asha", false), row("102", "omar", true))); return null; });
        // The docId matches, but that row's flag is false, so asking for true finds nothing. The
        // last case shows the same for a userId match.
        assertNull(off(() -> repo.findSinglePadData("101", "nobody", true)));
        assertEquals("asha", off(() -> repo.findSinglePadData("101", "nobody", false)).getUserId());
        assertEquals("omar", off(() -> repo.findSinglePadData("nobody", "omar", true)).getUserId());
        assertNull(off(() -> repo.findSinglePadData("nobody", "asha", true)));
    }

    @Test
    public void insertWithTakenUidKeepsNoRowOfTheList() throws Exception {
        off(() -> { repo.insertAll(Arrays.asList(row("101", "asha", true))); return null; });
        PadData clash = row("102", "omar", true);
        // The second row reuses the uid already stored, so the batch insert hits a constraint
        // error.
        clash.setUid(off(() -> repo.getAll()).get(0).getUid());
        try {
            off(() -> { repo.insertAll(Arrays.asList(row("103", "lena", true), clash)); return null; });
            fail("uid collision must abort");
        } catch (SQLiteConstraintException expected) {
            // After the failure, only the original row remains, so the first row of the failed
            // batch was not kept either.
            assertEquals(1, off(() -> repo.getAll()).size());
        }
        assertTrue(off(() -> repo.findPadDataByUserId("lena")).isEmpty());
    }
}
