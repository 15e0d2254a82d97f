/*
 * Robolectric tests of the history table screen, Display. Each test calls history(), which resets
 * the app's statics through Screens.startPool, seeds four visits into Pool.storage and builds a
 * Display that shows them. The tests then drive the header, cells, meta line, time buttons and
 * reports dialog, and read results back as "|"-joined text. Running a report or SQL statement
 * makes the app start a new Display from an intent, and startedDisplay builds that activity. State
 * carries between screens through Pool's and Display's statics, such as startTime, endTime and
 * reportType.
 */
package com.elrodex.pool;

import static com.elrodex.pool.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    /**
     * Both dates are formatted once, when the class loads. Yesterday is taken as 24 hours of
     * milliseconds before now, not as a calendar day.
     */
    private static final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private static final String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(
            new Date(System.currentTimeMillis() - 24 * 3600_000L));

    /** Starts Pool with visits of today and yesterday, then the history screen. */
    private static Display history() throws Exception {
        // The address list must exist so that 12 Oak St and 7 Elm Ave are known addresses.
        // startPool also resets the statics left by the previous test.
        startPool(PoolTest.ADDRESSES);
        // addRow takes the last name, first name, address, guests, check-in, check-out and
        // facility, then 0. This visit runs from 08:00 to 09:30.
        Pool.storage.addRow("SMITH", "ANN", "12 Oak St", "BOB", today + " 08:00:00", today + " 09:30:00", "Pool", 0);
        // An empty check-out leaves the visit open, so the table shows its duration as "present".
        Pool.storage.addRow("BROWN", "", "7 Elm Ave", "", today + " 10:00:00", "", "Pool", 0);
        Pool.storage.addRow("JONES*", "", "12 Oak St", "CY,DI", today + " 09:00:00", today + " 09:20:00", "Pool", 0);
        // Yesterday's visit lets the tests tell the default time range apart from a widened one.
        Pool.storage.addRow("SMITH", "ANN", "12 Oak St", "", yesterday + " 08:00:00", yesterday + " 08:30:00", "Pool", 0);
        // The Display is built after the rows are added, so its first fill already sees them.
        return Robolectric.buildActivity(Display.class).setup().get();
    }

    /** A cell of the table: row and column of the shown rows. */
    private static View cell(Display display, int row, int col) {
        // Children of the body are the shown rows in display order, and each row's children are
        // its cells. The indexes therefore follow the current sort.
        return ((ViewGroup) ((ViewGroup) display.findViewById(R.id.recyclerViewBody)).getChildAt(row)).getChildAt(col);
    }

    /** The shown rows of the table, each as its cells joined by "|", the rows by "\n". */
    private static String rows(Display display) {
        // Idling the main looper lets the table run its posted layout after a change, before its
        // children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewGroup body = display.findViewById(R.id.recyclerViewBody);
        StringBuilder sb = new StringBuilder();
        // texts recurses into nested groups, so every cell's text ends up in the row's string.
        for (int i = 0; i < body.getChildCount(); i++) sb.append(i > 0 ? "\n" : "").append(texts((ViewGroup) body.getChildAt(i)));
        return sb.toString();
    }

    private static String header(Display display) {
        return texts(display.findViewById(R.id.linearLayoutHeader));
    }

    private static String meta(Display display) {
        return texts(display.findViewById(R.id.linearLayoutMetaInfo));
    }

    /** The report run from the reports dialog, as the new Display screen that it starts. */
    private static Display runReport(Display display, String tag, int button) {
        shadowOf(display).clickMenuItem(R.id.action_reports);
        ViewGroup reports = dialog().findViewById(R.id.radioGroupReports);
        // A null tag keeps whichever report the dialog already has selected. The last test uses
        // this with the negative button.
        if (tag != null) reports.findViewWithTag(tag).performClick();
        click(button);
        // The button makes the app start a Display instead of changing this one, so the result has
        // to be fetched as a new activity.
        return startedDisplay();
    }

    /** The Display screen that the app asked to start, built from its intent. */
    private static Display startedDisplay() {
        // getNextStartedActivity takes the oldest intent still waiting, so each call builds the
        // next screen the app asked for.
        return Robolectric.buildActivity(Display.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void historyShowsTodaysVisitsWithDurationsAndSortsByHeader() throws Exception {
        Display display = history();
        // Only today's three visits fall in the default range. Rows are in ascending check-in
        // order (08:00, 09:00, 10:00) under the ▼ mark.
        assertEquals("Last Name|First Name|Address|Guests|Checkin▼|Duration|Facility", header(display));
        assertEquals("Entries displayed: 3", meta(display));
        // The durations are traced from the rows: 08:00 to 09:30 gives "1 hr 30 mins" and 09:00 to
        // 09:20 gives "20 mins". BROWN has no check-out, so it shows "present".
        assertEquals("SMITH|ANN|12 Oak St|BOB|" + today + " 08:00:00|1 hr 30 mins|Pool\n"
                + "JONES*||12 Oak St|CY,DI|" + today + " 09:00:00|20 mins|Pool\n"
                + "BROWN||7 Elm Ave||" + today + " 10:00:00|present|Pool", rows(display));

        // child matches a header cell by its exact text, including any arrow, so the second click
        // looks up "Duration▼".
        child(display.findViewById(R.id.linearLayoutHeader), "Duration").performClick();
        assertTrue(header(display).contains("Duration▼"));
        // (?s) lets "." cross line breaks. The ascending order puts 20 mins before 1 hr 30 mins,
        // with "present" last.
        assertTrue(rows(display).matches("(?s)JONES.*SMITH.*BROWN.*"));
        child(display.findViewById(R.id.linearLayoutHeader), "Duration▼").performClick();
        assertTrue(header(display).contains("Duration▲"));
        // The second click reverses the order, which puts "present" first.
        assertTrue(rows(display).matches("(?s)BROWN.*SMITH.*JONES.*"));
    }

    @Test
    public void longPressOnACellAddsAFilterThatCanBeUpdatedAndDeleted() throws Exception {
        Display display = history();
        // Row 0, column 0 is SMITH's last name under the default check-in sort. A long press opens
        // the filter dialog filled with that column and value.
        cell(display, 0, 0).performLongClick();
        assertEquals("Last Name", ((TextView) dialog().findViewById(R.id.textViewColumnName)).getText());
        assertEquals("SMITH", ((TextView) dialog().findViewById(R.id.editTextColumnValue)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The meta line lists each filter after the count. Only one SMITH visit is in today's
        // range.
        assertEquals("Entries displayed: 1|Last Name = \"SMITH\"", meta(display));
        assertTrue(rows(display).startsWith("SMITH|"));

        // A long press on a filter in the meta line reopens it with its operator still selected.
        child(display.findViewById(R.id.linearLayoutMetaInfo), "Last Name = \"SMITH\"").performLongClick();
        assertTrue(((RadioButton) dialog().findViewById(R.id.radioButtonEQ)).isChecked());
        dialog().findViewById(R.id.radioButtonUNLIKE).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // NOT LIKE "SMITH" leaves JONES* and BROWN, which makes two entries.
        assertEquals("Entries displayed: 2|Last Name NOT LIKE \"SMITH\"", meta(display));

        child(display.findViewById(R.id.linearLayoutMetaInfo), "Last Name NOT LIKE \"SMITH\"").performLongClick();
        // The negative button removes the filter, so all three rows come back.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Entries displayed: 3", meta(display));
    }

    @Test
    public void durationFilterTakesPresentOrADuration() throws Exception {
        Display display = history();
        // Row 2, column 5 is BROWN's "present" cell. With that value the dialog hides the range
        // and pattern operators.
        cell(display, 2, 5).performLongClick();
        for (int id : new int[]{R.id.radioButtonLE, R.id.radioButtonGE, R.id.radioButtonLIKE, R.id.radioButtonUNLIKE}) {
            assertEquals(View.GONE, dialog().findViewById(id).getVisibility());
        }
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(display).startsWith("BROWN|"));

        child(display.findViewById(R.id.linearLayoutMetaInfo), "Duration = \"present\"").performLongClick();
        ((TextView) dialog().findViewById(R.id.editTextColumnValue)).setText("1 hr");
        dialog().findViewById(R.id.radioButtonGE).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Of today's visits, only SMITH's 1 hr 30 mins is at least 1 hr. JONES* has 20 mins, and
        // BROWN's "present" is not kept.
        assertEquals("Entries displayed: 1|Duration >= \"1 hr\"", meta(display));
        assertTrue(rows(display).startsWith("SMITH|"));
    }

    @Test
    public void startTimeAndEndTimePickersSetTheRange() throws Exception {
        Display display = history();
        // The button opens a date picker first, then a time picker once the date is accepted.
        display.findViewById(R.id.buttonStartTime).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePickerDialog) dialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) dialog()).updateTime(8, 15);
        click(DialogInterface.BUTTON_POSITIVE);
        // The button shows its label and the chosen time on two lines.
        assertEquals("Start time\n" + yesterday + " 08:15:00", ((TextView) display.findViewById(R.id.buttonStartTime)).getText());
        // Yesterday's visit began at 08:00, before the 08:15 start, so the count stays at three.
        assertEquals("Entries displayed: 3", meta(display));

        display.findViewById(R.id.buttonEndTime).performClick();
        // The date the picker opens with is accepted unchanged. Only the time is set to 09:00.
        click(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) dialog()).updateTime(9, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // BROWN's 10:00 check-in is after the 09:00 end, which leaves two rows.
        assertEquals("Entries displayed: 2", meta(display));
    }

    @Test
    public void reportsShowCountsHighestFirstAndCanBeRemoved() throws Exception {
        Display display = history();
        Display report = runReport(display, "TopUsers", DialogInterface.BUTTON_POSITIVE);
        // Reports add a Count column. ▲ here orders the counts highest first.
        assertTrue(header(report).endsWith("|Facility|Count▲"));
        assertEquals("Entries displayed: 2|TopUsers", meta(report));
        // 12 Oak St has two visits in today's range (SMITH and JONES*), and 7 Elm Ave has one.
        assertTrue(rows(report).matches("(?s)[^\n]*12 Oak St.*\\|2\n[^\n]*7 Elm Ave.*\\|1"));
        Dialog shown = dialog();
        // Column 7 is Count. Long-pressing it opens no filter dialog, so the latest dialog is
        // still the one from before.
        cell(report, 0, 7).performLongClick();
        assertSame(shown, dialog());

        report = runReport(report, "TopGuestBringers", DialogInterface.BUTTON_POSITIVE);
        // Only the 12 Oak St visits brought guests, and their row ends in 2.
        assertTrue(rows(report).matches("[^\n]*12 Oak St.*\\|2"));
        report = runReport(report, "BusiestDays", DialogInterface.BUTTON_POSITIVE);
        // All three of today's visits fall on one day.
        assertTrue(rows(report).matches("[^\n]*" + today + ".*\\|3"));

        // The range is set through the statics, without the pickers. WhoWasThere then lists visits
        // that were open between 09:10 and 09:15: SMITH (08:00 to 09:30) and JONES* (09:00 to
        // 09:20). BROWN only arrived at 10:00.
        Display.startTime = today + " 09:10:00";
        Display.endTime = today + " 09:15:00";
        report = runReport(report, "WhoWasThere", DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(report).matches("SMITH.*\nJONES.*"));

        // The negative button leaves no report type. The 09:10 to 09:15 window still holds, and no
        // check-in falls inside it, so nothing is shown.
        report = runReport(report, null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Entries displayed: 0", meta(report));
        assertEquals(null, Display.reportType);
    }

    @Test
    public void sqlReportRunsTheTypedStatementWhenEnabledAndShowsAnError() throws Exception {
        Display display = history();
        // The raw SQL choice is used only after SQL is enabled and saved in Settings.
        Settings settings = settings();
        settings.findViewById(R.id.toggleButtonEnableSQL).performClick();
        settings.findViewById(R.id.buttonSave).performClick();
        cell(display, 0, 0).performLongClick();
        // This adds a SMITH filter before the reports dialog opens.
        click(DialogInterface.BUTTON_POSITIVE);

        shadowOf(display).clickMenuItem(R.id.action_reports);
        // The statement field starts as a plain select of the history table, even with a filter
        // active.
        assertEquals("SELECT * FROM history", ((TextView) dialog().findViewById(R.id.editTextRawSQL)).getText().toString());
        ((TextView) dialog().findViewById(R.id.editTextRawSQL)).setText("SELECT lastname, count(*) FROM history GROUP BY lastname");
        dialog().findViewById(R.id.radioButtonSQL).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        Display report = startedDisplay();
        assertEquals("Entries displayed: 3|SQL", meta(report));
        // The typed statement runs on the whole table, without the range or filter. That is why
        // SMITH counts two, yesterday's visit included.
        assertEquals("BROWN|1\nJONES*|1\nSMITH|2", rows(report));

        child(report.findViewById(R.id.linearLayoutMetaInfo), "SQL").performLongClick();
        ((TextView) dialog().findViewById(R.id.editTextRawSQL)).setText("SELEKT 1");
        click(DialogInterface.BUTTON_POSITIVE);
        startedDisplay();
        assertTrue(popup().startsWith("Error: rawSQL: Exception: "));
        // Filling the earlier report again also runs the bad statement and shows the same error.
        report.fillDisplay(true);
        assertTrue(popup().startsWith("Error: rawSQL: Exception: "));
        child(report.findViewById(R.id.linearLayoutHeader), "Last Name▼").performClick();
        // After the errors, the earlier rows stay shown, and sorting them by Last Name keeps the
        // same order.
        assertEquals("BROWN|1\nJONES*|1\nSMITH|2", rows(report));
    }
}
