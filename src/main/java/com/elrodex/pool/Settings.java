/*
 * Activity that edits the app configuration held in static fields of Pool and persists it in
 * SharedPreferences. onResume copies Pool's values into the form, while the checkout duration
 * lives in a separate working copy changed through a time picker. saveClicked writes the form back
 * into Pool, returns early if either date pattern is invalid, and otherwise stores everything and
 * finishes. The download buttons act at once on the typed URL without saving it. loadPreferences
 * and savePreferences use the same key names.
 */
package com.elrodex.pool;

import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Settings extends AppCompatActivity {

    /**
     * View references are static and fetched again in onResume, so they point at the widgets of
     * the instance resumed most recently.
     */
    private static EditText editTextAppTitle;
    private static EditText editTextFacilityName;
    private static EditText editTextDefaultMsg;
    private static EditText editTextNumMatchChars;
    private static TextView textViewCheckoutDepth;
    private static EditText editTextAddressURL;
    private static ToggleButton toggleButtonSendToDB;
    private static EditText editTextStorageURL;
    private static EditText editTextDateFormat;
    private static EditText editTextClockFormat;
    private static ToggleButton toggleButtonEnableSQL;

    /**
     * Working copy of the checkout duration in minutes. Only saveClicked copies it into Pool, so
     * Cancel discards a picked value.
     */
    private static int checkoutDurationMins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Copied once per creation, not in onResume, so a picked duration survives pausing and
        // resuming until Save or Cancel.
        checkoutDurationMins = Pool.checkoutDurationMins;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fields are refilled from Pool on every resume, so unsaved text edits are replaced by
        // Pool's current values when the screen returns.
        editTextAppTitle = findViewById(R.id.editTextAppTitle);
        editTextAppTitle.setText(Pool.title);
        editTextFacilityName = findViewById(R.id.editTextFacilityName);
        editTextFacilityName.setText(Pool.facilityName);
        editTextDefaultMsg = findViewById(R.id.editTextDefaultMsg);
        editTextDefaultMsg.setText(Pool.defaultMessage);
        editTextNumMatchChars = findViewById(R.id.editTextNumMatchChars);
        // Concatenated with an empty string to pass text, because setText with a bare int is taken
        // as a resource id.
        editTextNumMatchChars.setText("" + Pool.nameMatchLength);
        textViewCheckoutDepth = findViewById(R.id.textViewCheckoutDepth);
        textViewCheckoutDepth.setText(checkoutDepth());
        editTextAddressURL = findViewById(R.id.editTextAddressURL);
        editTextAddressURL.setText(Pool.addressURL);
        toggleButtonSendToDB =
                findViewById(R.id.toggleButtonSendToDB);
        toggleButtonSendToDB.setChecked(Pool.sendToExternalDB);
        editTextStorageURL = findViewById(R.id.editTextDbURL);
        editTextStorageURL.setText(Pool.externalStorageURL);

        editTextDateFormat = findViewById(R.id.editTextDateFormat);
        editTextDateFormat.setText(Pool.dateFormat);
        editTextClockFormat = findViewById(R.id.editTextClockFormat);
        editTextClockFormat.setText(Pool.clockLineFormat);
        toggleButtonEnableSQL = findViewById(R.id.toggleButtonEnableSQL);
        toggleButtonEnableSQL.setChecked(Pool.enableSQLstatement);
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
    public boolean onOptionsItemSelected(MenuItem item){
        return Utilities.onOptionsItemSelected(this, item);
    }

    private String checkoutDepth() {
        // Splits the minutes into hours and a remainder. For example, 150 gives "2 hours, 30
        // mins", and 120 gives "2 hours" because a zero remainder is left out.
        int minutes = checkoutDurationMins;
        int hours = minutes / 60;
        minutes %= 60;
        String checkoutDepth = "Duration for Check-Out: " + hours + " hours";
        if (minutes > 0)
            checkoutDepth += ", " + minutes + " mins";
        return checkoutDepth;
    }

    public void durationClicked(View v) {
        // The listener updates only the working copy and its label; Pool is left untouched until
        // Save.
        TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                checkoutDurationMins = hour * 60 + minute;
                textViewCheckoutDepth.setText(checkoutDepth());
            }
        };
        int minutes = checkoutDurationMins;
        int hours = minutes / 60;
        minutes %= 60;
        // The last argument selects 24-hour mode, so picks range up to 23 h 59 min. A duration of
        // 150 minutes opens the picker at 2:30.
        TimePickerDialog timePickerDialog =
                new TimePickerDialog(this, onTimeSetListener, hours, minutes, true);
        timePickerDialog.show();
    }

    /**
     * Uses the typed URL rather than the saved Pool.addressURL, with the mode "Validate" instead
     * of the Address.UPDATE used by the download path.
     */
    public void validateAddressURLClicked(View v) {
        Address.loadAddress( editTextAddressURL.getText().toString(),
                "Validate", this);
    }

    public void downloadAddressClicked(View v) {
        String downloadURL = editTextAddressURL.getText().toString();
        if (downloadURL.length() == 0)
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setMessage("Please set the URL for Address " +
                            "table file or spreadsheet")
                    .setNegativeButton("Ok", null)
                    .show();
        else
        {
            String msg = "Please confirm loading new Address list from '" + downloadURL + "'.  " +
                    "Once Confirmed, it take effect even if Save is not pressed below.";
            // The reminder is added only when the typed URL differs from the saved one, because
            // loading does not store the URL.
            if (!downloadURL.equals(Pool.addressURL))
                msg += "\nClick Save to remember this URL";

            // Loading runs only from Confirm; Skip closes the dialog with no action.
            new AlertDialog.Builder(this)
                    .setTitle("Confirm")
                    .setMessage(msg)
                    .setPositiveButton("Confirm",
                            (dialog, id) ->
                                Address.loadAddress(downloadURL,
                                        Address.UPDATE, this))
                    .setNegativeButton("Skip", null)
                    .show();
        }
    }

    public void validateDbURLClicked(View v) {
        GSheets.validateSheetsURL(editTextStorageURL.getText().toString(), this);
    }

    public void downloadDbClicked(View v) {
        String downloadURL = editTextStorageURL.getText().toString();
        if (downloadURL.length() == 0)
        {
            android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(this);
            android.app.AlertDialog alert = builder
                    .setTitle("Error")
                    .setMessage("Please set External Spreadsheet URL")
                    .setNegativeButton("OK", null)
                    .create();
            alert.show();
            return;
        }

        String msg = "Downloading records from '" + downloadURL + "'. "
                + "Once Confirmed, it take effect even if Save is not pressed below.";
        if (!downloadURL.equals(Pool.externalStorageURL))
            msg += "\nClick Save to remember this URL";

        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(this);

        // Merge passes 1 and Replace passes 0 as the first argument of GSheets.downloadSheets.
        // Both use the typed URL, not the saved one.
        android.app.AlertDialog alert = builder
                .setTitle("Download from External Spreadsheet")
                .setMessage(msg)
                .setNeutralButton("Cancel", null)
                .setNegativeButton(
                        "Merge",
                        (dialog, id) -> GSheets.downloadSheets(1, downloadURL, this))
                .setPositiveButton(
                        "Replace", (dialog, id) ->
                                GSheets.downloadSheets(0, downloadURL, this))
                .create();
        alert.show();
    }

    public void cancelClicked(View v) {
        finish();
    }

    public void saveClicked(View v) {

        Pool.title = editTextAppTitle.getText().toString();
        Pool.facilityName = editTextFacilityName.getText().toString();
        Pool.defaultMessage = editTextDefaultMsg.getText().toString();
        String nameMatchLengthStr = editTextNumMatchChars.getText().toString();
        // An empty field keeps the previous match length.
        if (nameMatchLengthStr.length() > 0)
            Pool.nameMatchLength = Integer.parseInt(nameMatchLengthStr);
        Pool.checkoutDurationMins = checkoutDurationMins;

        String addressURL = editTextAddressURL.getText().toString();
        // A changed URL clears the cached sheet id, so the id kept for the old URL is not reused
        // with the new one. An unchanged URL keeps its id.
        if (!addressURL.equals(Pool.addressURL)) {
            Pool.addressSheetId = null;
            Pool.addressURL = addressURL;
        }
        Pool.sendToExternalDB = toggleButtonSendToDB.isChecked();
        String externalStorageURL = editTextStorageURL.getText().toString();
        if (!externalStorageURL.equals(Pool.externalStorageURL)) {
            Pool.externalDbSheetId = null;
            Pool.externalStorageURL = externalStorageURL;
        }

        // By this point the title, names, message, match length, duration, URLs and send flag are
        // already in Pool. An invalid pattern below therefore returns with those values changed in
        // memory, not written to preferences, and the screen still open.
        final String dateFormatStr = editTextDateFormat.getText().toString();
        try {
            // The constructor throws IllegalArgumentException for a malformed pattern, such as one
            // with the unknown letter q. The pattern and formatter are stored only when it
            // succeeds, which keeps them in step.
            SimpleDateFormat sdf =
                new SimpleDateFormat(dateFormatStr, Locale.getDefault());
            Pool.dateFormat = dateFormatStr;
            Pool.sdfDateFormat = sdf;
        } catch (Exception e) {
            Snackbar.make(v, "Invalid date format: '" + dateFormatStr + "'", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }

        final String clockLineFormat = editTextClockFormat.getText().toString();
        try {
            // only checks that the pattern is valid
            new SimpleDateFormat(clockLineFormat, Locale.getDefault());
            Pool.clockLineFormat = clockLineFormat;
        } catch (Exception e) {
            Snackbar.make(v, "Invalid Clock line date format: '" + clockLineFormat + "'", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }

        Pool.enableSQLstatement = toggleButtonEnableSQL.isChecked();

        // Runs only after both patterns pass. apply() writes the file asynchronously.
        savePreferences();

        // A SyncService.SyncNotify is created only when sending to the external sheet is on after
        // saving.
        if (Pool.sendToExternalDB) {
            new SyncService.SyncNotify();
        }

        finish();
    }

    /**
     * Requires Pool.activity to be set, since it supplies the preferences. Each getter falls back
     * to the current Pool value, so keys that were never saved leave those values in place.
     */
    public static void loadPreferences() {
        SharedPreferences sharedPref =
            Pool.activity.getSharedPreferences(Pool.configFile,
                    MODE_PRIVATE);
        Pool.title = sharedPref.getString("title", Pool.title);
        Pool.facilityName = sharedPref.getString("facilityName", Pool.facilityName);
        Pool.defaultMessage = sharedPref.getString("defaultMessage", Pool.defaultMessage);
        Pool.nameMatchLength = sharedPref.getInt("matchLength", Pool.nameMatchLength);
        Pool.checkoutDurationMins = sharedPref.getInt("checkoutDurationMins", Pool.checkoutDurationMins);
        Pool.addressURL = sharedPref.getString("addressURL", Pool.addressURL);
        Pool.addressSheetId = sharedPref.getString("addressSheetId", Pool.addressSheetId);
        Pool.sendToExternalDB = sharedPref.getBoolean("sendToExternalDB", Pool.sendToExternalDB);
        Pool.externalStorageURL = sharedPref.getString("externalDbURL", Pool.externalStorageURL);
        Pool.externalDbSheetId = sharedPref.getString("externalDbSheetId", Pool.externalDbSheetId);
        Pool.dateFormat = sharedPref.getString("dateFormat", Pool.dateFormat);
        // Rebuilt from the loaded pattern so that sdfDateFormat matches dateFormat, as saveClicked
        // also keeps them.
        Pool.sdfDateFormat = new SimpleDateFormat(Pool.dateFormat, Locale.getDefault());
        Pool.clockLineFormat = sharedPref.getString("clockLineFormat", Pool.clockLineFormat);
        // maxGuests and sqlStatement are not on this form, but they are read and written with the
        // rest.
        Pool.maxGuests = sharedPref.getInt("maxGuests", Pool.maxGuests);
        Pool.sqlStatement = sharedPref.getString("sqlStatement", Pool.sqlStatement);
        Pool.enableSQLstatement = sharedPref.getBoolean("enableSQLstatement", Pool.enableSQLstatement);
    }

    /**
     * Key names must match loadPreferences exactly. For example, nameMatchLength is stored under
     * "matchLength" and externalStorageURL under "externalDbURL"; a mismatched key would load the
     * current Pool value instead.
     */
    public static void savePreferences() {
        SharedPreferences sharedPref =
                Pool.activity.getSharedPreferences(Pool.configFile, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("title", Pool.title);
        editor.putString("facilityName", Pool.facilityName);
        editor.putString("defaultMessage", Pool.defaultMessage);
        editor.putInt("matchLength", Pool.nameMatchLength);
        editor.putInt("checkoutDurationMins", Pool.checkoutDurationMins);
        editor.putString("addressURL", Pool.addressURL);
        editor.putString("addressSheetId", Pool.addressSheetId);
        editor.putBoolean("sendToExternalDB", Pool.sendToExternalDB);
        editor.putString("externalDbURL", Pool.externalStorageURL);
        editor.putString("externalDbSheetId", Pool.externalDbSheetId);
        editor.putString("dateFormat", Pool.dateFormat);
        editor.putString("clockLineFormat", Pool.clockLineFormat);
        editor.putInt("maxGuests", Pool.maxGuests);
        editor.putString("sqlStatement", Pool.sqlStatement);
        editor.putBoolean("enableSQLstatement", Pool.enableSQLstatement);
        editor.apply();
    }
}
