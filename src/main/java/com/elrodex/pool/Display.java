/*
 * Shows stored visit rows, or report rows, whose check-in lies between a start and an end time,
 * with user filters and a chosen sort order. onCreate sets a default window of today; onResume
 * binds the views and calls fillDisplay. fillDisplay gets the query terms from getSelections,
 * fetches rows from Pool.storage, then rebuilds the header, the meta-info row and the
 * RecyclerView, sorting with CompareResponses. Long-clicks on data cells or filter labels open a
 * dialog whose buttons go to onClickListenerFilterDialog, which edits the static filters list and
 * redraws. The static fields keep the time window, sort, filters and report type across new
 * instances in the same process, and filterIndex passes the edited filter's position from the
 * long-click to the dialog callback.
 */
package com.elrodex.pool;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Display extends AppCompatActivity {

    /**
     * Date-time text in the form "yyyy-MM-dd HH:mm:ss", compared against the checkin column. It is
     * set by the defaults in onCreate and by the pickers in timeClicked.
     */
    public static String startTime;
    public static String endTime;
    /**
     * When non-null, fillDisplay asks for report data instead of plain rows. Text before any ":"
     * is shown as the report name, and a ":" in it also hides the filter labels.
     */
    public static String reportType;

    /**
     * The first seven entries match dbColumns by index, with Duration shown for the checkout
     * column. Count, at index 7, appears only in report rows and has no stored column.
     */
    private final static String headerText[] = { "Last Name", "First Name", "Address", "Guests", "Checkin", "Duration", "Facility", "Count" };
    /**
     * Joined with commas to form the column list for plain row queries. Its order fixes the order
     * of cells in each row.
     */
    private final static String dbColumns[] = { "lastname", "firstname", "address", "guests", "checkin", "checkout", "facility" };

    private LinearLayout displayHdr;
    private RecyclerView displayBody;

    /**
     * Each inner list is one row of cell strings in column order. It is sorted in place by
     * fillDisplay and kept when a query fails.
     */
    private ArrayList<ArrayList<String>> responses = new ArrayList<>();
    /**
     * Holds one width per header column. adjustColumns fills it from the widest cell seen in each
     * column.
     */
    private int[] colWidths;

    /**
     * The order must match the order of radio buttons in the filter dialog's group, because an
     * index into this array selects the radio child to check. The spaces are part of each
     * relation, so stored relations must match these strings exactly.
     */
    private final static String[] relations = { " = ", " != ", " <= ", " >= ", " LIKE ", " NOT LIKE " };
    /**
     * Holds the column index, where 4 is checkin. sortOrder is +1 for ascending and -1 for
     * descending.
     */
    private static int sortCol = 4;
    private static int sortOrder = +1;
    /**
     * Each filter is a three-element list: database column, relation, and the raw value as typed.
     */
    private final static ArrayList<ArrayList<String>> filters = new ArrayList<>();
    /**
     * A value of -1 means the dialog adds a new filter. Zero or more is the position in filters
     * that the dialog replaces or deletes.
     */
    private static int filterIndex = -1;

    private Button buttonStartTime;
    private Button buttonEndTime;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setContentView(R.layout.activity_display);
        // The array is sized to the header count, so it can hold the eight report columns as well
        // as the seven row columns.
        colWidths = new int[headerText.length];

        // The static window is null only on the first creation in the process. Later instances
        // keep the times the user picked, and the default covers today from 00:00:00 to 23:59:59.
        if( startTime == null) {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String today = sdf.format(date);
            startTime = today + " 00:00:00";
            endTime = today + " 23:59:59";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        buttonStartTime = findViewById(R.id.buttonStartTime);
        buttonEndTime = findViewById(R.id.buttonEndTime);
        displayHdr = findViewById( R.id.linearLayoutHeader);
        displayBody = findViewById( R.id.recyclerViewBody);
        // adjustColumns runs after every layout pass, so column widths follow cells once they have
        // been measured.
        displayBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustColumns();
            }
        });
        buttonStartTime.setText( "Start time\n" + startTime);
        buttonEndTime.setText( "End time\n" + endTime);
        // Runs a new query, so any time or filter changes made while away take effect.
        fillDisplay(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return Utilities.onCreateOptionsMenu( this, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu( final Menu menu) {
        return Utilities.onPrepareOptionsMenu( menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Utilities.onOptionsItemSelected( this, item);
    }

    /**
     * The column comes from the cell's position within its row. A trailing "*" on a last name is
     * dropped so the filter gets the bare name.
     */
    final View.OnLongClickListener onLongClickListenerData = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick( View view) {
            LinearLayout parent = (LinearLayout) view.getParent();
            int columnNum = parent.indexOfChild( view);
            // Count and any further report column are not stored, so they cannot be filtered.
            if( columnNum >= dbColumns.length) {
                return false;
            }
            String columnName = headerText[ columnNum];
            String columnValue = ((TextView) view).getText().toString();
            if( columnNum == 0 && columnValue.endsWith( "*")) {
                columnValue = columnValue.substring( 0, columnValue.length() - 1);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( Display.this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_filter, null);
            ((TextView) dialogLayout.findViewById( R.id.textViewColumnName)).setText( columnName);
            ((EditText) dialogLayout.findViewById( R.id.editTextColumnValue)).setText( columnValue);
            // Column 5 is Duration, which getSelections compares numerically, so LIKE choices are
            // hidden. With "present" (an open visit), the less and greater choices are hidden too.
            if( columnNum == 5) {
                dialogLayout.findViewById( R.id.radioButtonLIKE).setVisibility( View.GONE);
                dialogLayout.findViewById( R.id.radioButtonUNLIKE).setVisibility( View.GONE);
                if( "present".equals( columnValue)) {
                    dialogLayout.findViewById( R.id.radioButtonGE).setVisibility( View.GONE);
                    dialogLayout.findViewById( R.id.radioButtonLE).setVisibility( View.GONE);
                }
            }

            // Resetting here makes the shared dialog callback append a new filter rather than
            // overwrite the one last edited.
            filterIndex = -1;
            builder.setView( dialogLayout)
                   .setNegativeButton( "Cancel  ", null)
                   .setPositiveButton( "  Add Filter", onClickListenerFilterDialog)
                   .create();
            builder.show();

            return true;
        }
    };

    /**
     * Both filter dialogs share this listener. Only the edit dialog wires its negative button here
     * ("Delete Filter"); the add dialog's negative button has no listener, so the delete branch
     * runs only while filterIndex points at a real filter.
     */
    private final DialogInterface.OnClickListener onClickListenerFilterDialog = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if( id == DialogInterface.BUTTON_NEGATIVE) { // Sent if "Delete Filter  " Button is clicked
                filters.remove( filterIndex);
            } else {
                AlertDialog dlg = (AlertDialog)dialog;

                int checkedRadioButtonId = ((RadioGroup) dlg.findViewById( R.id.radioGroupFilter)).getCheckedRadioButtonId();
                RadioButton selectedRadioButton = dlg.findViewById( checkedRadioButtonId);
                String rb = selectedRadioButton.getText().toString();
                // The content description holds the relation as stored in relations, written with
                // "#" in place of "<". Replacing it gives the form that relations.indexOf can
                // match later.
                String relation = selectedRadioButton.getContentDescription().toString().replace( "#", "<");

                String columnName = ((TextView) dlg.findViewById( R.id.textViewColumnName)).getText().toString();
                String columnValue = ((EditText) dlg.findViewById( R.id.editTextColumnValue)).getText().toString();
                Utilities.log( "FilterDialog: " + columnName + " " + rb + " " + relation + " " + columnValue);

                List<String> headers = Arrays.asList( headerText);
                // The column label came from headerText, so indexOf finds it and maps it back to
                // the database column.
                int columnNum = headers.indexOf( columnName);
                String columnItem = dbColumns[ columnNum];
                ArrayList<String> filter = new ArrayList<>( Arrays.asList( columnItem, relation, columnValue));
                if( filterIndex < 0) {
                    filters.add(filter);
                } else {
                    filters.set( filterIndex, filter);
                }
            }
            // Every add, update or delete runs a new query, so the list always reflects the
            // current filters.
            fillDisplay(true);
        }
    };

    final View.OnLongClickListener onLongClickListenerFilter = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            LinearLayout parent = (LinearLayout) view.getParent();
            // Child 0 of the meta-info row is the entry count, so filter views start at 1. An
            // index past the filters belongs to the report name view added after them; a report
            // type with ":" lists no filters, so its name is the only view here.
            filterIndex = parent.indexOfChild( view);
            --filterIndex;
            // The report name label, or any label while a ":" report hides the filters, opens the
            // report request instead of a filter dialog.
            if( filterIndex >= filters.size() || ( reportType != null && reportType.contains( ":"))) {
                Utilities.reportsRequest( Display.this);
                return true;
            }
            List<String> filter = filters.get( filterIndex);
            List<String> columnItems = Arrays.asList( dbColumns);
            int columnNum = columnItems.indexOf( filter.get( 0));
            String columnName = headerText[ columnNum];
            List<String> relationList = Arrays.asList( relations);
            // The relation's index into relations is also the index of its radio button. An
            // unmatched relation gives -1, which getChildAt cannot check.
            int filterRelation = relationList.indexOf( filter.get( 1));
            String columnValue = filter.get(2);

            AlertDialog.Builder builder = new AlertDialog.Builder( Display.this);
            View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_filter, null);
            ((TextView) dialogLayout.findViewById( R.id.textViewColumnName)).setText( columnName);
            ((EditText) dialogLayout.findViewById( R.id.editTextColumnValue)).setText( columnValue);
            if( columnNum == 5) {
                dialogLayout.findViewById( R.id.radioButtonLIKE).setVisibility( View.GONE);
                dialogLayout.findViewById( R.id.radioButtonUNLIKE).setVisibility( View.GONE);
                if( "present".equals( columnValue)) {
                    dialogLayout.findViewById( R.id.radioButtonGE).setVisibility( View.GONE);
                    dialogLayout.findViewById( R.id.radioButtonLE).setVisibility( View.GONE);
                }
            }
            ((RadioButton)((RadioGroup)dialogLayout.findViewById( R.id.radioGroupFilter)).getChildAt( filterRelation)).setChecked( true);
            // filterIndex keeps the position found above, so "Update Filter" replaces this entry
            // and "Delete Filter" removes it.
            builder.setView( dialogLayout)
                   .setNeutralButton( "Cancel", null)
                   .setNegativeButton( "Delete Filter  ", onClickListenerFilterDialog)
                   .setPositiveButton( "  Update Filter", onClickListenerFilterDialog)
                   .create();
            builder.show();

            return true;
        }
    };

    /**
     * Click a header to sort by that column. Click it again to reverse sort.
     */
    private final View.OnClickListener onClickListenerHeader = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                String columnName = (String) ((TextView) view).getText();
                // fillDisplay appends an arrow to the sorted column's label, so it is stripped
                // before looking the label up.
                String finalChar = columnName.substring(columnName.length() - 1);
                if (finalChar.equals(Pool.upArrow) || finalChar.equals(Pool.downArrow))
                    columnName = columnName.substring(0, columnName.length() - 1);
                List<String> headers = Arrays.asList( headerText);
                int index = headers.indexOf( columnName);
                // Clicking the current sort column flips the direction, and clicking another
                // column sorts it ascending.
                if( sortCol == index) {
                    sortOrder = -sortOrder;
                } else {
                    sortCol = index;
                    sortOrder = +1;
                }
            } catch( Exception e) {
                Utilities.log( "Display.onClickListenerHeader: Exception: " + e);
            }
            // Passing false sorts and redraws the rows already loaded without querying again.
            fillDisplay(false);
        }
    };

    /**
     * When freshCall is true, rows are queried again and then shown. When false, only the sort and
     * the redraw happen.
     */
    public void fillDisplay( boolean freshCall) {
        ArrayList<ArrayList<String>> selections = getSelections();

        if( freshCall) {
            ArrayList<ArrayList<String>> previous = responses;
            if( reportType != null) {
                // Report rows open sorted by Count, highest first.
                responses = Pool.storage.getReportData( reportType, selections);
                sortCol = 7;
                sortOrder = -1;
            } else {
                // Produces "lastname,firstname,address,guests,checkin,checkout,facility".
                String dbColumn = String.join(",", dbColumns);
                responses = Pool.storage.getRows( dbColumn, selections);
            }
            // null signals a failed query. The previous display and its rows are left as they were.
            if( responses == null) {
                responses = previous;
                Utilities.popup( this);
                return;
            }
        }

        // The first row's cell count decides how many headers are drawn: seven for plain rows and
        // eight for reports.
        int columnCount = (responses.size() == 0) ? 0 : responses.get(0).size();
        // The sort column may be past the last column, for example Count after leaving a report.
        // It is then reset to ascending on checkin, or on the first column if there are fewer
        // columns. With no rows, columnCount is 0 and no headers are drawn.
        if( sortCol >= columnCount) {
            sortOrder = +1;
            sortCol = ( columnCount < 4) ? 0 : 4;
        }

        displayHdr.removeAllViews();
        displayBody.removeAllViews();
        for( int jCol=0; jCol<columnCount; jCol++) {
            String headerCell = headerText[ jCol];
            // Ascending (+1) gets Pool.downArrow and descending gets Pool.upArrow.
            if( jCol == sortCol)
                headerCell = headerCell + ((sortOrder > 0) ? Pool.downArrow : Pool.upArrow);
            TextView header = Utilities.makeTextItem( headerCell, true, 20);
            header.setOnClickListener( onClickListenerHeader);
            displayHdr.addView( header);
        }

        LinearLayout metaInfo = findViewById( R.id.linearLayoutMetaInfo);
        metaInfo.removeAllViews();
        // Child 0 of the meta-info row is this count, which is why onLongClickListenerFilter
        // subtracts one from a label's index.
        String countString = "Entries displayed: " + responses.size();
        metaInfo.addView( Utilities.makeTextItem( countString, false, 20));
        if( reportType == null || !reportType.contains( ":")) {
            for (ArrayList<String> filter : filters) {
                String columnItem = filter.get(0);
                List<String> columnList = Arrays.asList(dbColumns);
                int columnNum = columnList.indexOf(columnItem);
                // For example, the filter [facility, " = ", Pool] reads Facility = "Pool".
                String filterCell = headerText[columnNum] + filter.get(1) + '"' + filter.get(2) + '"';
                TextView filterTV = Utilities.makeTextItem(filterCell, true, 20);
                filterTV.setOnLongClickListener( onLongClickListenerFilter);
                metaInfo.addView( filterTV);
            }
        }
        if( reportType != null) {
            // Without a ":", the whole report type is shown as its name.
            String reportName = reportType.split( ":")[0];
            TextView filterTV = Utilities.makeTextItem( reportName, true, 20);
            filterTV.setOnLongClickListener( onLongClickListenerFilter);
            metaInfo.addView( filterTV);
        }

        // The comparator reads the static sortCol and sortOrder, so it must run after they have
        // been checked against columnCount above.
        Collections.sort( responses, new CompareResponses());
        displayBody.setLayoutManager( new LinearLayoutManager( this));
        RecyclerAdapter recyclerAdapter = new RecyclerAdapter( responses, onLongClickListenerData);
        displayBody.setAdapter( recyclerAdapter);
        // Clearing first stops each redraw from adding one more scroll listener.
        displayBody.clearOnScrollListeners();
        displayBody.addOnScrollListener( new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Rows that scroll into view are measured fresh, so widths are aligned again once
                // scrolling slows or stops.
                if( newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adjustColumns();
                }
            }
        });
    }

    /**
     * Builds [expression, relation, value] triples for Pool.storage. The first two always bound
     * checkin to the chosen window, and each filter adds one or two more.
     */
    private static ArrayList<ArrayList<String>> getSelections() {
        ArrayList<ArrayList<String>> selections = new ArrayList<>();
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it,
        // matching the TEXT columns.
        selections.add( new ArrayList<>( Arrays.asList( "checkin", ">=", DatabaseUtils.sqlEscapeString( startTime))));
        selections.add( new ArrayList<>( Arrays.asList( "checkin", "<=", DatabaseUtils.sqlEscapeString( endTime))));
        for( ArrayList<String> filter : filters) {
            String columnItem = filter.get(0);
            List<String> columnList = Arrays.asList(dbColumns);
            int columnNum = columnList.indexOf( columnItem);
            String relation = filter.get( 1);
            String columnValue = filter.get( 2);
            if( relation.contains( "LIKE")) {
                // LIKE becomes a substring match, for example "ann" turning into "%ann%".
                columnValue = "%" + columnValue + "%";
            }
            if( columnNum == 5) {
                if( "present".equals( columnValue)) {
                    // "present" marks a visit with no checkout yet, stored as an empty string, so
                    // the relation compares checkout to ''.
                    selections.add( new ArrayList<>( Arrays.asList( "checkout", relation, "''")));
                } else {
                    // Durations are compared in days, to match the JULIANDAY difference. For
                    // example, 5400 seconds / 86400 gives 0.0625. The checkout != '' term leaves
                    // out open visits, which have no duration.
                    double durationSec = Utilities.parseDuration( columnValue);
                    String durationDay = String.valueOf( durationSec / (24.0*60.0*60.0));
                    selections.add( new ArrayList<>( Arrays.asList( "checkout", "!=", "''")));
                    selections.add( new ArrayList<>( Arrays.asList( "JULIANDAY(checkout)-JULIANDAY(checkin)", relation, durationDay)));
                }
            } else {
                // Since all columns in DB are TEXT type, all comparison values must be quoted with single quotes.
                selections.add( new ArrayList<>( Arrays.asList( columnItem, relation, DatabaseUtils.sqlEscapeString( columnValue))));
            }
        }
        return selections;
    }

    /**
     * The first pass takes each column's width as the widest of its header and its visible cells.
     * The second pass sets every header and cell to those widths.
     */
    private void adjustColumns() {
        try {
            for( int jCol=0; jCol<displayHdr.getChildCount(); jCol++) {
                TextView hdrText = (TextView) displayHdr.getChildAt( jCol);
                // Each column starts from its header, which was last widened to the column
                // maximum. So within one display, widths only grow as wider rows scroll into view.
                colWidths[ jCol] = hdrText.getWidth();
            }
            LinearLayoutManager bodyLayMan = (LinearLayoutManager) displayBody.getLayoutManager();
            // The layout manager's children are only the rows currently laid out, not every row in
            // responses.
            for( int iRow=0; iRow<bodyLayMan.getChildCount(); iRow++) {
                LinearLayout bodyRow = (LinearLayout) bodyLayMan.getChildAt( iRow);
                for( int jCol=0; jCol<bodyRow.getChildCount(); jCol++) {
                    TextView cellText = (TextView) bodyRow.getChildAt( jCol);
                    int cellWidth = cellText.getWidth();
                    if( colWidths[ jCol] < cellWidth) {
                        colWidths[ jCol] = cellWidth;
                    }
                }
            }
            boolean adjusted = false;
            for( int jCol=0; jCol<displayHdr.getChildCount(); jCol++) {
                TextView hdrText = (TextView) displayHdr.getChildAt( jCol);
                if( hdrText.getWidth() != colWidths[ jCol]) {
                    hdrText.setWidth( colWidths[ jCol]);
                    adjusted = true;
                }
            }
            for( int iRow=0; iRow<bodyLayMan.getChildCount(); iRow++) {
                LinearLayout bodyRow = (LinearLayout) bodyLayMan.getChildAt( iRow);
                for( int jCol=0; jCol<bodyRow.getChildCount(); jCol++) {
                    TextView cellText = (TextView) bodyRow.getChildAt( jCol);
                    if( cellText.getWidth() != colWidths[ jCol]) {
                        cellText.setWidth( colWidths[ jCol]);
                        adjusted = true;
                    }
                }
            }
            // When no width changed, nothing more is requested, so the global-layout callback that
            // calls this method stops repeating.
            if( adjusted) {
                displayHdr.requestLayout();
            }
        } catch (Exception e) {
            Utilities.log( "Display.adjustColumns: Exception: " + e);
        }
    }

    /**
     * Sorts by the static sortCol and sortOrder shared with the header click listener.
     */
    static class CompareResponses implements Comparator<ArrayList<String>> {
        @Override
        public int compare( ArrayList<String> row1, ArrayList<String> row2) {
            String itemStr1 = row1.get( sortCol);
            String itemStr2 = row2.get( sortCol);
            if( sortCol == 5) {
                try {
                    // An empty checkout means the visit is still open. Such rows go after finished
                    // ones when ascending and before them when descending.
                    if (itemStr1.length() == 0) {
                        if (itemStr2.length() == 0) {
                            return 0;
                        }
                        return sortOrder;
                    } else if (itemStr2.length() == 0) {
                        return -sortOrder;
                    }
                    // Durations come from checkin (column 4) and checkout rather than from text
                    // order, so shorter visits sort first when ascending.
                    int duration1 = Utilities.computeDuration(row1.get(4), itemStr1);
                    int duration2 = Utilities.computeDuration(row2.get(4), itemStr2);
                    return sortOrder * Integer.compare(duration1, duration2);
                } catch( Exception e) {
                    Utilities.log( "Display.compare: Exception " + e);
                    return 0;
                }
            } else if( sortCol == 7) {
                // Counts are parsed so that 10 sorts after 9. As text, "10" would come before "9".
                int count1 = Integer.parseInt( itemStr1);
                int count2 = Integer.parseInt( itemStr2);
                return sortOrder * Integer.compare( count1, count2);
            } else {
                // Text order. For checkin in "yyyy-MM-dd HH:mm:ss" form this is also time order.
                return sortOrder * itemStr1.compareTo(itemStr2);
            }
        }

    }

    /**
     * Serves both time buttons, choosing which time to edit from the clicked view's id. It shows a
     * date picker and then a time picker.
     */
    public void timeClicked( final View view) {

        try {
            final Button button;
            final String prefix;
            String time;
            if( view.getId() == R.id.buttonStartTime) {
                time = startTime;
                button = buttonStartTime;
                prefix = "Start time\n";
            } else {
                time = endTime;
                button = buttonEndTime;
                prefix = "End time\n";
            }
            // A time that Pool.sdfDateFormat cannot parse throws, and the catch below logs it
            // without opening any picker.
            Date date = Pool.sdfDateFormat.parse( time);
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime( date);
            // The date listener below sets the day on the shared calendar first, and this listener
            // then sets the hour and minute. Seconds are zeroed, so the chosen minute is exact.
            TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);
                    calendar.set(Calendar.SECOND, 0);
                    try {
                        String rangeTime = Pool.sdfDateFormat.format(calendar.getTime());
                        // Button identity tells which bound of the window to replace.
                        if( button == buttonStartTime) {
                            startTime = rangeTime;
                        } else {
                            endTime = rangeTime;
                        }
                        button.setText( prefix + rangeTime);
                        // Queries again so the new window takes effect at once.
                        fillDisplay(true);
                    } catch (Exception e) {
                        Utilities.log( "Display.onTimeSetListener: Exception: " + e);
                    }
                }
            };

            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The last argument, false, shows a 12-hour clock, starting at the current
                    // time's hour and minute.
                    TimePickerDialog tpd = new TimePickerDialog( Display.this, onTimeSetListener,
                            calendar.get( Calendar.HOUR_OF_DAY), calendar.get( Calendar.MINUTE), false);
                    tpd.show();
                }
            };

            // The picker opens on the date of the time being edited.
            DatePickerDialog dpd = new DatePickerDialog( this, onDateSetListener,
                    calendar.get( Calendar.YEAR), calendar.get( Calendar.MONTH), calendar.get( Calendar.DAY_OF_MONTH));
            dpd.show();

        } catch (Exception ex) {
            Utilities.log( "Display.getTime: Exception: " + ex);
        }
    }

}
