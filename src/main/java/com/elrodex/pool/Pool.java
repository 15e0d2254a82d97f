/*
 * The main check-in and check-out screen for one facility. onCreate loads preferences and
 * addresses, creates the Storage, starts SyncService once per process and clears the form.
 * onResume builds one street radio button per known street. Check-in reads the form through
 * getEnteredInfo, validates it with Address.checkAddress, collects guests and writes a row with an
 * empty checkout through storage.addRow. Check-out queries open rows from the last
 * checkoutDurationMins minutes, shows them in a sortable table dialog, and records the checkout
 * time for a confirmed row. The static fields firstName, lastName, houseNum, streetName and
 * address must be filled by getEnteredInfo before any handler reads them.
 */
package com.elrodex.pool;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Pool extends AppCompatActivity {

    /**
     * Set in onCreate, so hideKeyboard, showMessage and the dialog builders fail if called before
     * onCreate has run.
     */
    public static Pool activity; // for accessing from static methods

    public static String addressURL = "";
    public static String addressSheetId;
    public static String dateFormat = "yyyy-MM-dd HH:mm:ss";
    public static String facilityName = "Pool";
    public static String defaultMessage = "\nWelcome";
    public static String clockLineFormat = "h:mm:ss a, E MMM d y";
    public static int nameMatchLength = 4; // Match first few letters of last name
    /**
     * checkOutClicked subtracts this from the current time, so with 360 a check-in at 12:30 still
     * shows at 18:29 but no longer at 18:31.
     */
    public static int checkoutDurationMins = 360; // Only check-ins within this many minutes can be checked out

    public static String externalDbSheetId;
    public static String externalStorageURL = "";
    public static String sqlStatement = "SELECT * FROM history";
    public static boolean sendToExternalDB = false;
    public static boolean enableSQLstatement = false;
    /**
     * onCreate fills six slots by fixed index, and clearClicked and getGuestNames visit every
     * slot, so the array must hold exactly six fields.
     */
    public static int maxGuests = 6;
    public static String title = "Community Pool Monitor";

    public static Storage storage;

    private static TextView textViewMessage;

    private static String firstName;
    private static String lastName;
    private static String houseNum;
    private static String streetName;
    private static String address;
    private static String guestNames;
    /**
     * Holds the guest EditTexts in screen order, which sets the order of names in guestNames.
     */
    private static EditText[] guestViews;
    /**
     * Static, so it keeps its value when the activity is recreated in the same process and
     * startService is not repeated.
     */
    private static boolean serviceStarted = false;
    /**
     * Created on the first showMessage call and reused for every later beep.
     */
    private static ToneGenerator toneG;

    /**
     * Settings rebuilds it when dateFormat is saved or loaded; assigning dateFormat alone does not
     * change this formatter.
     */
    public static SimpleDateFormat sdfDateFormat = new SimpleDateFormat(dateFormat, Locale.getDefault());
    public static final String configFile = "configurations.txt";

    /**
     * Both messages are reset to null by clearClicked.
     */
    public static String errorMsg = null;
    public static String statusMsg = null;

    // For checkout
    public static final String upArrow = "▲";
    public static final String downArrow = "▼";
    /**
     * The indexes match the storage row columns 0 to 4 and the sortCol values; the header click
     * handler maps a clicked title back to its index with indexOf.
     */
    private static final String[] headerText = {"Last Name", "First Name", "Address", "Guests", "CheckIn", "Duration"};
    /**
     * Starts on the CheckIn column, ascending; sortOrder is 1 for ascending and -1 for descending,
     * and both are static so the choice lasts across dialogs.
     */
    private static int sortCol = 4;
    private static int sortOrder = 1;
    /**
     * Maps each data TableRow in the checkout dialog to its full storage row, so a click can
     * recover fields that are not shown, such as index 7.
     */
    private Map<TableRow, ArrayList<String>> checkoutMap;
    /**
     * Kept so the row and header click handlers can dismiss the dialog before opening the next
     * one.
     */
    private AlertDialog checkOutDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pool);
        activity = this;

        // Runs first so values it may set, such as maxGuests and title, are in place before lines
        // below use them.
        Settings.loadPreferences();

        // Clock
        final TextView textview = findViewById(R.id.textViewClock);
        textview.setOnLongClickListener(clockLongClickListener);
        runClock(textview);

        Address.loadAddress();

        // Shared through the static field; the check-in and check-out paths read and write rows
        // through it.
        storage = new Storage(this);

        if (!serviceStarted) {
            startService(new Intent(this, SyncService.class));
            serviceStarted = true;
        }

        guestViews = new EditText[maxGuests];
        guestViews[0] = findViewById(R.id.editTextGuest1);
        guestViews[1] = findViewById(R.id.editTextGuest2);
        guestViews[2] = findViewById(R.id.editTextGuest3);
        guestViews[3] = findViewById(R.id.editTextGuest4);
        guestViews[4] = findViewById(R.id.editTextGuest5);
        guestViews[5] = findViewById(R.id.editTextGuest6);

        // Hide keyboard on touch screen
        findViewById(R.id.activity_pool).setOnClickListener(onClickListenerHideKbd);
        findViewById(R.id.textViewClock).setOnClickListener(onClickListenerHideKbd);
        findViewById(R.id.linearLayoutHouseAddress).setOnClickListener(onClickListenerHideKbd);

        // Must be assigned before clearClicked below, which writes the default message into it.
        textViewMessage = activity.findViewById(R.id.textViewMessage);

        // The view argument is not used, so null is passed to reset the form and the message
        // panel.
        clearClicked(null);
    }


    @Override
    public void onResume() {
        super.onResume();

        Utilities.log("onResume MainActivity");
        // Populate street radio buttons from known addresses
        ((TextView)findViewById(R.id.textViewTitle)).setText(title);
        RadioGroup rg = findViewById(R.id.RadioGroupStreets);
        String[] streets = Address.getStreets();

        // Dynamically add radio buttons
        if (streets.length > 0) {
            rg.setVisibility(View.VISIBLE);
            rg.removeAllViews();
            findViewById(R.id.textViewNoAddressMsg).setVisibility(View.GONE);
            RadioButton [] buttons = new RadioButton[streets.length];
            for (int i = 0; i < streets.length; i++) {
                buttons[i] = new RadioButton(this);
                buttons[i].setText(streets[i]);
                buttons[i].setTextSize(28);
                buttons[i].setOnClickListener(onClickListenerHideKbd);
                rg.addView(buttons[i], i);
            }
        } else {
            rg.setVisibility(View.GONE);
            findViewById(R.id.textViewNoAddressMsg).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return Utilities.onCreateOptionsMenu(this, menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return Utilities.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return Utilities.onOptionsItemSelected(this, item);
    }


    // Hide keyboard on touch screen
    private final View.OnClickListener onClickListenerHideKbd = new View.OnClickListener() {
        public void onClick(View v) {
            hideKeyboard();
            ((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
        }
    };

    // Hide keyboard on touch screen
    public static void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Fails if no view has focus
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /*
     * Clear Button Clicked
     */
    public void clearClicked(View view) {
        statusMsg = null;
        errorMsg = null;
        ((TextView) findViewById(R.id.editTextHouseNumber)).setText("");
        ((TextView) findViewById(R.id.editTextFirstName)).setText("");
        ((TextView) findViewById(R.id.editTextLastName)).setText("");
        ((RadioGroup) findViewById(R.id.RadioGroupStreets)).clearCheck();
        for (EditText editText : guestViews) {
            editText.setText("");
        }
        // Clear previous messages and put up default
        textViewMessage.setText(defaultMessage);
        textViewMessage.setBackground(null);
        hideKeyboard();
    }

    /*
     * Run a thread to keep updating the time on the clock
     */
    private void runClock(final TextView textview) {
        // Created on the UI thread, so posted code runs there and may touch the TextView.
        final Handler handler = new Handler();
        // Each tick starts a new thread that sleeps about a second and posts to a Handler made on
        // the UI thread; the posted code calls runClock again, so the chain keeps going until
        // this activity is destroyed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the wait; the tick still posts.
                    Thread.sleep(999);
                } catch (InterruptedException e) {
                }
                handler.post(() -> {
                    if (isDestroyed()) return;
                    // The format is rebuilt from clockLineFormat on each tick, so a changed format
                    // shows from the next second.
                    SimpleDateFormat df = new SimpleDateFormat(clockLineFormat);
                    textview.setText(df.format(new Date()));
                    runClock(textview); // Loop through the rest of the clock runs
                });
            }
        }).start();
    }

    /*
     * Check in by Member
     */
    private final View.OnLongClickListener clockLongClickListener = new View.OnLongClickListener() {
        // A long press on the clock lets a member check in from the house address alone: unknown
        // addresses (null members) or a missing house number or street silently end the press. For
        // example, members "SMITH, JONES" give the message "Members: SMITH, JONES".
        public boolean onLongClick(View v) {
            // Get name and address and adjust message depending on the number of members
            getEnteredInfo();
            if (houseNum.length() == 0) return true;
            if (streetName.length() == 0) return true;
            String members = Address.getMemberNames(address);
            if (members == null) return true;

            String message = "Member" + ((members.contains(",")) ? "s" : "") + ": " + members;
            String buttonText = "CHECKIN " + lastName;
            AlertDialog.Builder builder = new AlertDialog.Builder(Pool.activity).setTitle("Members")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(message)
                    .setNegativeButton("SKIP", null);
                    // The check-in button is added only when a last name was typed; without one
                    // the dialog offers just SKIP.
                    if (lastName.length() > 0) {
                        builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                getGuestNames();
                                // Add asterisk to lastname to indicate entry by member
                                lastName += "*";
                                performCheckIn();
                            }
                        });
                    }
                    builder.show();

            // Returning true consumes the long press.
            return true;
        }
    };

    // *************************************************************************************************************
    // Check in and Check out
    // *************************************************************************************************************
    private void getEnteredInfo() {
        // Names are trimmed and upper-cased while the house number is only trimmed. With no button
        // checked the street is empty, so house "12" gives address "12 " with a trailing space;
        // with "Oak St" checked it gives "12 Oak St".
        firstName = ((TextView) findViewById(R.id.editTextFirstName)).getText().toString().trim().toUpperCase();
        lastName  = ((TextView) findViewById(R.id.editTextLastName)).getText().toString().trim().toUpperCase();
        houseNum  = ((TextView) findViewById(R.id.editTextHouseNumber)).getText().toString().trim();
        RadioGroup rGrp = ((RadioGroup) findViewById(R.id.RadioGroupStreets));
        int rbId = rGrp.getCheckedRadioButtonId();
        if (rbId < 0) streetName = "";
        else          streetName = ((RadioButton) findViewById(rbId)).getText().toString();
        address = houseNum + " " + streetName;
    }

    /**
     * Joins the non-blank guest fields, upper-cased and without spaces, so "ann", blank and " bob
     * " give "ANN,BOB".
     */
    private void getGuestNames() {
        guestNames = "";
        for (EditText editText : guestViews) {
            String str = editText.getText().toString().trim().toUpperCase();
            if (str.length() > 0) {
                if (guestNames.length() > 0) guestNames += ",";
                guestNames += str;
            }
        }
    }

    private void performCheckIn() {
        // The same sdfDateFormat writes check-ins and check-outs and builds the check-out time
        // limit, so the string comparisons in the check-out filter depend on that one format.
        String checkIn = sdfDateFormat.format(new Date());
        // The empty checkout value is what the checkout = '' filter in checkOutClicked uses to
        // find open entries.
        storage.addRow(lastName, firstName, address, guestNames, checkIn, "", facilityName, 0);
        // Constructed after each storage change, here and after a checkout.
        new SyncService.SyncNotify();
        // Display welcome message
        String message = "Welcome " + firstName;
        // For example first "ANN", last "SMITH", address "12 Oak St", guests "BOB" give "Welcome
        // ANN SMITH of 12 Oak St with guest BOB".
        message += (firstName.length() > 0) ? " " : "";
        message += lastName + " of " + address;
        if (guestNames.length() > 0)
            message += " with guest" + (guestNames.contains(",") ? "s" : "") + " " + guestNames;
        Pool.showMessage(message, "green");
    }

    /*
     * Check in
     */
    public void checkInClicked(View view) {
        getEnteredInfo();
        // Only the first missing field is reported, in the order last name, house number, street.
        if (lastName.length() == 0) {
            Pool.showMessage("Please enter your Last Name", "red");
            return;
        } else if (houseNum.length() == 0) {
            Pool.showMessage("Please enter a house number for Street Address", "red");
            return;
        } else if (streetName.length() <= 0) {
            Pool.showMessage("Please select a Street Address", "red");
            return;
        }

        // Check name and address
        String errMsg = Address.checkAddress(address, lastName);
        if (errMsg.contains("!")) {
            String check = "Last name";
            if (errMsg.contains("ADDR")) check = "Address";
            Pool.showMessage("Incorrect " + check + " entered" , "red");
            return;
        } else {
            // Continue with check in - use lastname if supplied by Address.checkAddress
            lastName = errMsg;
        }


        getGuestNames();
        performCheckIn();
    }
    /*
     * Check Out Data Row Clicked (in "checkout dialog")
     * Confirm and check out the entry
     */
    private final View.OnClickListener onClickListenerData = new View.OnClickListener() {
        // v is a cell TextView whose parent TableRow is the key into checkoutMap. The zero-height
        // header copy in the body uses the header listener instead, so it never reaches this
        // lookup.
        public void onClick(View v) {
            checkOutDialog.dismiss();
            TableRow row = (TableRow) v.getParent();
            ArrayList<String>entry = checkoutMap.get(row);
            String lastname  = entry.get(0);
            String firstname = entry.get(1);
            String address   = entry.get(2);
            String guests    = entry.get(3);
            String checkin   = entry.get(4);
            // Index 7 of the storage row is read here; it is passed negated to
            // storage.updateFields together with the check-in time.
            int    rownum    = Integer.parseInt(entry.get(7));
            String message   = (firstname.length() > 0) ? "Check out member " + firstname + " " : "Check out member ";
            message += lastname + " ";
            message += " at " + address;
            // For example guests "BOB,SUE" append " with guests: BOB,SUE".
            message += (guests.length() > 0) ? " with guest" + (guests.contains(",") ? "s" : "") + ": " + guests : "";
            message += " ?";

            AlertDialog dialog = new AlertDialog.Builder(Pool.activity).setTitle("Confirm Check out")
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            // A storage or sync failure is swallowed, and the goodbye message
                            // below is still shown.
                            try {
                                // Record the checkout time for this entry
                                Date currDate = new Date();
                                String checkOut = sdfDateFormat.format(currDate);
                                storage.updateFields(checkin, checkOut, -rownum);
                                new SyncService.SyncNotify();
                            } catch (Exception e) {
                            }

                            String message = (firstname.length() > 0) ? "Bye " + firstname + " " : "Bye ";
                            message +=  lastname + " ";
                            message += " at " + address;
                            if (guests.length() > 0) message += " with guests: "+guests;
                            Pool.showMessage(message, "green");
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            ((TextView)dialog.findViewById(android.R.id.message)).setTextSize(24);
            Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btn.setTextSize(24);
            btn   = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            btn.setTextSize(24);
        }
    };


    /*
     * Header Clicked (in "checkout dialog")
     */
    private final View.OnClickListener onClickListenerHeader = new View.OnClickListener() {
        // Strips the sort arrow from the clicked title to find its column. Clicking the current
        // column flips the order, for example "CheckIn▼" with order 1 becomes -1 and shows
        // "CheckIn▲"; any other column becomes ascending. The dialog is then rebuilt by re-running
        // the query.
        public void onClick(View v) {
            checkOutDialog.dismiss();
            try {
                String title = (String) ((TextView) v).getText();
                String lastChar = title.substring(title.length() - 1);
                // Strip off adorned title and restore original
                if (lastChar.equals(upArrow) || lastChar.equals(downArrow))
                    title = title.substring(0, title.length() - 1);
                int sort = Arrays.asList(headerText).indexOf(title);
                if (sortCol == sort) {
                    sortOrder = -sortOrder;
                } else {
                    sortCol   = sort;
                    sortOrder = 1;
                }
            } catch (Exception e) {
                Utilities.log("Pool.onClickListenerHeader: Exception: " + e);
            }
            // Re-queries with whatever the form fields hold now, not the rows that were on screen.
            checkOutClicked(null);
        }
    };

    /*
     * Check Out
     */
    public void checkOutClicked(View view) {
        // Non-empty form fields become extra filters, so a blank form lists every open check-in in
        // the time window.
        getEnteredInfo();

        // Look for active check-ins within checkoutDurationMins
        Calendar checkInLimitCal = Calendar.getInstance();
        checkInLimitCal.add(Calendar.MINUTE, -checkoutDurationMins);
        // Comparing these strings matches time order only because every field of the default
        // format is zero-padded and ordered from year down to second.
        String checkInLimit = sdfDateFormat.format(checkInLimitCal.getTime());

        // Quotes in entered text are doubled so they stay inside the SQL literals
        String lastNameSql   = lastName.replace("'", "''");
        String houseNumSql   = houseNum.replace("'", "''");
        String streetNameSql = streetName.replace("'", "''");

        ArrayList<ArrayList<String>> filters = new ArrayList<>();
        // Each filter is a column, an operator and a value that already carries its SQL quotes.
        filters.add(new ArrayList<>(Arrays.asList("checkin",  ">=", "'" + checkInLimit + "'")));
        filters.add(new ArrayList<>(Arrays.asList("checkout", "=", "''")));

        if (lastName.length() > 0)
            filters.add(new ArrayList<>(Arrays.asList("lastname", "LIKE", "'" + lastNameSql + "%'")));
        if (houseNum.length() > 0)
            filters.add(new ArrayList<>(Arrays.asList("address",  "LIKE", "'" + houseNumSql + "%'")));
        if (streetName.length() > 0)
            filters.add(new ArrayList<>(Arrays.asList("address",  "LIKE", "'%" + streetNameSql + "'")));
        ArrayList<ArrayList<String>> rows = storage.getRows("*", filters);

        if (rows.size() == 0) {
            String message = "No one to check out.";
            if (lastName.length() > 0 || houseNum.length() > 0 || streetName.length() > 0)
                message += " Try clearing all fields and Check Out again";
            Pool.showMessage(message, "red");
            return;
        }

        // Remove asterisk suffix of a check in by member name
        for (ArrayList<String> row : rows) {
            String ln = row.get(0);
            if (ln.endsWith("*")) row.set(0, ln.substring(0, ln.length()-1));
        }

        // Sort entries by user selection
        Collections.sort(rows, new CompareResponses());

        // Build the checkout dialog table
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.dialog_checkout, null);
        LinearLayout tableHdr = dlgView.findViewById(R.id.tableHdr);
        LinearLayout tableBody = dlgView.findViewById(R.id.tableBody);
        // The header sits in its own container, carries the sort arrow and uses the header
        // listener.
        TableRow tableRow = makeRow(headerText, true, true, false);
        tableHdr.addView(tableRow);
        // A zero-height copy of the header is placed in the body; it is not put in checkoutMap.
        TableRow tableRow0 = makeRow(headerText, true, true, true);
        tableBody.addView(tableRow0);
        checkoutMap = new HashMap<>();
        for (ArrayList<String> row : rows) {
            // Get rid of date part of checkin date for space reasons
            String checkin = row.get(4).split(" ")[1];
            // Get duration
            String durationStr = Utilities.displayDuration(row.get(4), null);
            String[] record = {row.get(0), row.get(1), row.get(2), row.get(3), checkin, durationStr};
            TableRow tableRowx = makeRow(record, false, false, false);
            tableBody.addView(tableRowx);
            // The key is the TableRow, which is the parent of each clicked cell.
            checkoutMap.put(tableRowx, row); // Stored for onClick when it is clicked
        }
        builder.create();
        builder.setView(dlgView);
        checkOutDialog = builder.show();
    }
    /**
     * Builds one row of bordered text cells. Header rows mark the sortCol cell with ▼ when
     * ascending and ▲ when descending, and attach the header listener; other rows attach the data
     * listener. expand sets the cell height to 0.
     */
    private TableRow makeRow(String[] elems, boolean header, boolean showBorder, boolean expand) {
        TableRow tableRow = new TableRow(activity);
        tableRow.setId(Utilities.generateViewId());
        for (int i=0; i < elems.length; i++) {
            String title = elems[i];
            if (header) {
                if (i == sortCol) title = elems[i] + ((sortOrder > 0) ? downArrow : upArrow);
            }
            TextView ctv = Utilities.makeTextItem(title, showBorder, 24);
            ctv.setGravity(Gravity.RIGHT);
            ctv.setGravity(Gravity.END);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (expand) height = 0;
            tableRow.addView(ctv, ViewGroup.LayoutParams.WRAP_CONTENT, height);
            if (header) ctv.setOnClickListener(onClickListenerHeader);
            else        ctv.setOnClickListener(onClickListenerData);

        }
        return  tableRow;
    }

    // Comparator to sort names obtained from a sqLite3 query
    class CompareResponses implements Comparator<ArrayList<String>> {
        @Override
        public int compare(final ArrayList<String> o1, final ArrayList<String> o2) {
            // Column 5 is Duration, which storage rows do not hold as a value, so it is computed
            // from fields 4 and 5. A failure returns 0, which makes the two rows compare as equal.
            if (sortCol == 5) {
                try {
                    int duration1 = Utilities.computeDuration(o1.get(4), o1.get(5));
                    int duration2 = Utilities.computeDuration(o2.get(4), o2.get(5));
                    return sortOrder * Integer.compare(duration1, duration2);
                } catch (Exception e) {
                    return 0;
                }
            } else {
                // Other columns compare as plain strings; CheckIn at index 4 is the full
                // timestamp, so with the default format it sorts by time.
                return sortOrder * o1.get(sortCol).compareTo(o2.get(sortCol));
            }
        }
    }



    /*
     * ***************************** MESSAGING **********************************************
     */

    // Show the message in the message panel and as a Snackbar, with a beep
    public static void showMessage(final String message, final String mode) {
        // Needs textViewMessage and activity set by onCreate. "red" and "green" pick a solid
        // background and any other mode clears it; failures are logged and never thrown.
        textViewMessage.setText(message);
        Pool.hideKeyboard();
        // TextView
        try {
            if ("red".equals(mode)) {
                textViewMessage.setBackgroundResource(R.drawable.solid_red);
            } else if ("green".equals(mode)) {
                textViewMessage.setBackgroundResource(R.drawable.solid_green);
            } else {
                textViewMessage.setBackground(null);
            }
        } catch (Exception e) {
                Utilities.log("Pool.showMessage: Exception 1: " + e);
        }
        // Snackbar message
        try {
            // The Snackbar is anchored to the title view of the current activity.
            View coView = Pool.activity.findViewById(R.id.textViewTitle);
            Snackbar.make(coView, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
            // Play beep
            if (toneG == null) toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150); // 150 is duration in millis
        } catch (Exception e) {
            Utilities.log("Pool.showMessage: Exception 2: " + e);
        }
    }


}
