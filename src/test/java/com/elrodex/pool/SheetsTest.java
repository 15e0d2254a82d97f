/*
 * Robolectric tests that drive the pool app's settings and main screens against the in-memory
 * Sheets server from SheetsStandIn. Each test seeds a spreadsheet by id through
 * SheetsStandIn.sheet, types that sheet's link into a settings field, clicks a button and checks
 * the popup text, the history table or the sheet's rows. The sync test also builds SyncService
 * from the intent the app started, waits with synced until its thread has finished writing, and
 * destroys it at the end.
 */
package com.elrodex.pool;

import static com.elrodex.pool.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sheets.SheetsStandIn;

@RunWith(RobolectricTestRunner.class)
public class SheetsTest {
    private Pool pool;

    @Before
    public void start() throws Exception {
        // The server starts only once per JVM and keeps its sheets in a static map, so rows can
        // survive between tests; each test therefore uses its own sheet id.
        SheetsStandIn.start();
        pool = startPool(PoolTest.ADDRESSES);
    }

    /**
     * The id in this link is the same key the tests seed with SheetsStandIn.sheet.
     */
    private static String url(String id) {
        return "https://docs.google.com/spreadsheets/d/" + id + "/edit";
    }

    private static List<String> sheetRow(String id, int row) {
        List<List<String>> rows = SheetsStandIn.sheet(id);
        synchronized (rows) {
            return rows.size() > row ? new ArrayList<>(rows.get(row)) : List.of();
        }
    }

    @Test
    public void validateDbUrlCountsTheSheetsRows() throws Exception {
        for (int i = 0; i < 3; i++) SheetsStandIn.sheet("validSheet").add(new ArrayList<>(List.of("ROW" + i)));
        Settings settings = settings();
        // Each case pairs a link with the popup it must give: three seeded rows, a served page
        // that is not a sheet, and an empty field.
        String[][] cases = {
                {url("validSheet"), "Info: Valid sheet has 3 rows"},
                {SettingsTest.serve("not a sheet"), "Error: Not a Google sheets file"},
                {"", "Error: Please set Spreadsheet URL"}};
        for (String[] c : cases) {
            type(settings, R.id.editTextDbURL, c[0]);
            settings.findViewById(R.id.buttonValidateDbURL).performClick();
            assertEquals(c[1], popup());
        }
    }

    /** Waits until the sheet row shows the cell and the sync thread waits again, its work done. */
    private static void synced(String id, int cell, String value) throws InterruptedException {
        // Matching the cell alone could return while the service is still working, so it also
        // needs a thread whose top frame is a wait call and whose stack runs SyncService's code,
        // meaning the sync loop is idle again.
        idleUntil(() -> value.equals(sheetRow(id, 0).size() > cell ? sheetRow(id, 0).get(cell) : null)
                && Thread.getAllStackTraces().values().stream().anyMatch(frames -> frames.length > 1
                        && frames[0].getMethodName().startsWith("wait") && inSyncService(frames)));
    }

    /** Whether the thread with these frames runs SyncService's code. */
    private static boolean inSyncService(StackTraceElement[] frames) {
        // A prefix match also counts nested and lambda classes of SyncService.
        return Arrays.stream(frames).anyMatch(f -> f.getClassName().startsWith(SyncService.class.getName()));
    }

    @Test
    public void syncServiceAppendsEachCheckInAndWritesItsCheckOut() throws Exception {
        Settings settings = settings();
        settings.findViewById(R.id.toggleButtonSendToDB).performClick();
        type(settings, R.id.editTextDbURL, url("syncSheet"));
        settings.findViewById(R.id.buttonSave).performClick();
        type(pool, R.id.editTextLastName, "SMITH");
        type(pool, R.id.editTextFirstName, "ANN");
        type(pool, R.id.editTextHouseNumber, "12");
        type(pool, R.id.editTextGuest1, "BOB");
        child(pool.findViewById(R.id.RadioGroupStreets), "Oak St").performClick();
        pool.findViewById(R.id.buttonCheckIn).performClick();
        String checkin = Pool.storage.rawSQL("SELECT checkin FROM history").get(0).get(0);

        // Robolectric only records started services, so the test builds SyncService from the
        // intent the check-in queued.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        synced("syncSheet", 4, checkin);
        // The row is last name, first name, house number with street, guest, check-in, empty
        // check-out, then "Pool".
        assertEquals(List.of("SMITH", "ANN", "12 Oak St", "BOB", checkin, "", "Pool"), sheetRow("syncSheet", 0));
        // rownum keeps the sheet row the check-in was appended to, counted from 1.
        assertEquals("1", Pool.storage.rawSQL("SELECT rownum FROM history").get(0).get(0));

        pool.findViewById(R.id.buttonCheckOut).performClick();
        ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.tableBody)).getChildAt(1)).getChildAt(0).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        String checkout = Pool.storage.rawSQL("SELECT checkout FROM history").get(0).get(0);
        synced("syncSheet", 5, checkout);
        assertEquals("1", Pool.storage.rawSQL("SELECT rownum FROM history").get(0).get(0));
        // The check-out goes into cell 5 of that same row instead of a new row, so the sheet still
        // holds one row.
        assertEquals(1, SheetsStandIn.sheet("syncSheet").size());

        service.destroy();
        // Waits until no thread runs SyncService's code, so its thread does not carry over into
        // the next test.
        idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(SheetsTest::inSyncService));
    }

    @Test
    public void downloadMergesOrReplacesTheHistoryWithTheSheetsRows() throws Exception {
        for (int i = 0; i < 150; i++) {
            // Check-ins run from 10:00:00 to 10:02:29, e.g. i = 149 gives 149/60 = 2 and 149%60 =
            // 29; only the last row lacks a check-out and location.
            SheetsStandIn.sheet("dbSheet").add(new ArrayList<>(List.of("NAME" + i, "", "12 Oak St", "",
                    String.format("2026-01-01 10:%02d:%02d", i / 60, i % 60), i < 149 ? "2026-01-01 12:00:00" : "", i < 149 ? "Pool" : "")));
        }
        // This row equals the sheet's first row; the LOCAL row exists only locally.
        Pool.storage.addRow("NAME0", "", "12 Oak St", "", "2026-01-01 10:00:00", "2026-01-01 12:00:00", "Pool", 0);
        Pool.storage.addRow("LOCAL", "", "7 Elm Ave", "", "2026-01-02 10:00:00", "", "Pool", 0);
        Settings settings = settings();
        type(settings, R.id.editTextDbURL, url("dbSheet"));

        settings.findViewById(R.id.buttonDownloadDb).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Info: 149 entries downloaded from 150 rows", popup());
        ProgressBar progress = settings.findViewById(R.id.progressBarDeterminate);
        assertEquals(66, progress.getProgress());
        assertEquals(View.GONE, progress.getVisibility());
        // Merging: 150 rows less the one already held gives 149 new entries, which with the 2
        // local rows makes 151.
        assertEquals(151, Pool.storage.rawSQL("SELECT * FROM history").size());
        assertEquals(List.of(List.of("NAME149", "150")),
                Pool.storage.rawSQL("SELECT lastname, rownum FROM history WHERE checkin = '2026-01-01 10:02:29'"));

        settings.findViewById(R.id.buttonDownloadDb).performClick();
        // The positive button replaces the history, so all 150 rows load and LOCAL is gone.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Info: 150 entries downloaded from 150 rows", popup());
        assertEquals(0, Pool.storage.rawSQL("SELECT * FROM history WHERE lastname = 'LOCAL'").size());
    }

    @Test
    public void addressListFromAGoogleSheetIsLoadedAndSaved() throws Exception {
        // Two row layouts: number and street in separate cells, and a single address cell, with
        // names joined by ';'.
        SheetsStandIn.sheet("addressSheet").add(new ArrayList<>(List.of("3", "Pine Rd", "KING;LEE")));
        SheetsStandIn.sheet("addressSheet").add(new ArrayList<>(List.of("4 Pine Rd", "MOSS")));
        Settings settings = settings();
        type(settings, R.id.editTextAddressURL, url("addressSheet"));
        settings.findViewById(R.id.buttonDownloadAddress).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Info: Found 2 entries", popup());
        idleUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("Neighbors.csv").exists());
        settings.findViewById(R.id.buttonCancel).performClick();
        // Pausing and resuming the pool screen makes it show the saved address list.
        poolScreen.pause().resume();
        assertEquals("Pine Rd", texts(pool.findViewById(R.id.RadioGroupStreets)));
        // The ';' between names in the sheet is stored as ','.
        assertEquals("KING,LEE", Address.getMemberNames("3 Pine Rd"));
    }
}
