/*
 * Shared helpers for the activities. They build and handle the options menu, show the about, help
 * and report-picker dialogs, and launch screens. They also log to stdout and a private file, show
 * the pending Pool status or error message, and format and parse visit durations. Report selection
 * is passed to Display through the static Display.reportType, which Storage.getReportData later
 * interprets.
 */
package com.elrodex.pool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utilities {

/**
 * Matches on the activity's simple class name to hide the item pointing to the current screen;
 * Settings also hides Reports.
 */
public static boolean onCreateOptionsMenu(Activity activity, Menu menu) {

    //-- Inflate the menu; this adds items to the action bar if it is present.
    activity.getMenuInflater().inflate(R.menu.menu, menu);

    //-- Hide the menu items that are of no use in the current activity
    int exceptId = -1;
    switch(activity.getClass().getSimpleName()) {
        case "Pool":
            exceptId = R.id.action_reports;
            break;
        case "Display":
            exceptId = R.id.action_display;
            break;
        case "Settings":
            exceptId = R.id.action_settings;
            menu.findItem(R.id.action_reports).setVisible(false).setEnabled(false);
            break;
        default:
    }
    // Resource ids are positive, so -1 means no item needs hiding.
    if (exceptId > 0) {
        menu.findItem(exceptId).setVisible(false).setEnabled(false);
    }

    return true;
}

/**
 * Always reports the item as handled, even for ids it does not recognise.
 */
public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {

    switch (item.getItemId()) {
        case R.id.action_display:
            startActivity(activity, Display.class);
            break;
        case R.id.action_reports:
            reportsRequest(activity);
            break;
        case R.id.action_about:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_about, null);
                String aboutText = activity.getString(R.string.copyright);
                aboutText += "\n" + "Many thanks to Jane D";
                aboutText += "\n" + "Version: " + activity.getString(R.string.versionName);
                // A failure formatting the build time only omits it from the text.
                try {
                    //-- Build time
                    Date buildTime = new Date(BuildConfig.TIMESTAMP);
                    SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, y", Locale.getDefault());
                    aboutText += ",  " + sdf.format(buildTime);
                } catch (Exception e) {
                }
                aboutText += "\n" + "Send comments to:  feedback@mail.example";
                ((TextView) view.findViewById(R.id.textViewAboutText)).setText(aboutText);
                builder.setView(view);
                builder.create();
                builder.show();
                break;
            }
        case R.id.action_help:
            // Picks the help page named after the activity and falls back to Pool.html when the
            // assets hold no such file; the Pool screen gets no title suffix.
            try {
                String title = activity.getClass().getSimpleName();
                List<String> htmlFilesList = Arrays.asList(activity.getResources().getAssets().list("helpfiles"));
                String htmlFileName = title + ".html";
                if (!htmlFilesList.contains(htmlFileName)) htmlFileName = "Pool.html";

                String url = "file:///android_asset/helpfiles/" + htmlFileName;
                title = title.equals("Pool") ? "" : title;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_help, null);
                ((TextView) view.findViewById(R.id.textHelpTitle)).setText("Pool " + title);
                WebView webView = view.findViewById(R.id.webview);
                webView.setWebViewClient(new WebViewClient());
                webView.getSettings().setBuiltInZoomControls(true);
                webView.loadUrl(url);
                builder.setView(view);
                builder.create();
                builder.show();
                break;
            } catch (IOException e) {
                Utilities.log("onOptionsItemSelected: IOException " + e);
            }
            // Reached only when listing the help assets threw, since a successful path breaks
            // inside the try.
            break;
        case R.id.action_settings:
            Utilities.startActivity(activity, Settings.class);
            break;
        case android.R.id.home:
            activity.onBackPressed();
            break;
        default:
    }
    return true;
}

/**
 * Offers the SQL option only when enabled in settings; when a report is already shown, it is
 * preselected and a Remove Report button is added.
 */
public static void reportsRequest(Activity activity) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    LayoutInflater inflater = activity.getLayoutInflater();
    View view = inflater.inflate(R.layout.dialog_reports, null);

    //-- Raw SQL can be specified in settings
    RadioButton rb = view.findViewById(R.id.radioButtonSQL);
    EditText rawSQL = view.findViewById(R.id.editTextRawSQL);
    if (Pool.enableSQLstatement) {
        rawSQL.setText(Pool.sqlStatement);

    } else {
        rb.setVisibility(View.GONE);
        rawSQL.setVisibility(View.GONE);
    }

    //-- One of the other reports can be selected by default

    builder.setView(view)
            .setPositiveButton("  Run Report", onClickListenerRunReport)
            .setNeutralButton("Cancel", null);

    if (Display.reportType != null) {
        builder.setNegativeButton("  Remove Report", onClickListenerRunReport);
        // Any reportType other than the four named ones, such as "SQL:...", selects the SQL
        // button.
        int radioButtonId = R.id.radioButtonSQL;
        switch(Display.reportType) {
            case "BusiestDays": radioButtonId = R.id.radioButtonBusiestDays; break;
            case "TopUsers": radioButtonId = R.id.radioButtonTopUsers; break;
            case "TopGuestBringers": radioButtonId = R.id.radioButtonTopGuestBringers; break;
            case "WhoWasThere": radioButtonId = R.id.radioButtonWhoWasThere; break;
        }
        ((RadioButton) view.findViewById(radioButtonId)).setChecked(true);
    }
    builder.create().show();
}

/**
 * Remove clears the report; Run reads the checked button's tag as the report type. With nothing
 * checked, it sets an error and returns without opening Display.
 */
public static final DialogInterface.OnClickListener onClickListenerRunReport = (dialog, buttonId) -> {
    if (buttonId == AlertDialog.BUTTON_NEGATIVE) {
        Display.reportType = null;

    } else {

        int selectedId = ((RadioGroup) ((AlertDialog) dialog).findViewById(R.id.radioGroupReports)).getCheckedRadioButtonId();
        if (selectedId < 0) {
            Pool.errorMsg = "Please select a report";
            return;
        }
        String report = ((RadioButton) ((AlertDialog) dialog).findViewById(selectedId)).getTag().toString();
            Display.reportType = report;

        if ("SQL".equals(report)) {
            Pool.sqlStatement = ((TextView) ((AlertDialog) dialog).findViewById(R.id.editTextRawSQL)).getText().toString().trim();
            // The "SQL:" prefix is what getReportData strips before running the statement.
            Display.reportType = "SQL:" + Pool.sqlStatement;
            Settings.savePreferences();
        }

    }
    // Launched from Pool.activity rather than the dialog's owner, so Pool.activity must be set.
    startActivity(Pool.activity, Display.class);
};

public static void startActivity(Activity activity, Class<?> activityClass) {
    Intent intent = new Intent(activity, activityClass);
    // CLEAR_TOP reuses an existing instance in the task and finishes the activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    activity.startActivity(intent);
}

public static boolean onPrepareOptionsMenu(Menu menu) {return true;}

/**
 * Opens log.txt in append mode for every message and closes it again. When Pool.activity is null
 * or the write fails, the message still reaches stdout.
 */
public static void log (String msg) {

    System.out.println("@@ " + msg);

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy @@ ");
    String logline = sdf.format(new Timestamp(System.currentTimeMillis())) + msg + "\n";

    try {
        FileOutputStream out = Pool.activity.openFileOutput("log.txt", Context.MODE_PRIVATE | Context.MODE_APPEND);
        out.write(logline.getBytes());
        out.close();

    } catch (Exception e) {
        System.out.println("@@ Log Exception " + e);
    }
}

/**
 * An error message takes precedence over a status message; nothing is shown when both are null.
 */
public static void popup(Activity activity) {
    if (activity == null) return;

    String title = "Info";
    String msg = Pool.statusMsg;
    if (Pool.errorMsg != null) {
        title = "Error";
        msg = Pool.errorMsg;
    } else if (msg == null) {
        return;
    }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
}

/**
 * Returns seconds from checkin to checkout, or to now when checkout is null or empty. Both strings
 * go through Pool.sdfDateFormat, and a ParseException reaches the caller.
 */
public static int computeDuration (String checkin, String checkout) throws ParseException {

        //-- assumes same checkin and current date should be of the same format,
            //-- else there will be trouble
        Date now;
        if (checkout != null && checkout.length() != 0) {
            now = Pool.sdfDateFormat.parse(checkout);
        } else {
            now = new Date();
        }
        long thenInMillis = Pool.sdfDateFormat.parse(checkin).getTime();
        long nowInMillis  = now.getTime();
        long durationInMillis = nowInMillis - thenInMillis;

        //-- Seconds since checked in
        return (int) (durationInMillis / 1000);
}

/**
 * An empty checkout means present, while a null checkout counts up to now; any exception yields
 * "?".
 */
public static String displayDuration(String checkin, String checkout) {

        String result = "";
        try {
            if ("".equals(checkout)) return "present";  //-- no checkout entered in edit dialog

            int duration = computeDuration(checkin, checkout);
            if (duration <= 0) return "present";        //-- this is a future checkin date.

            // Seconds are shown only under an hour: 3725 gives "1 hr 2 mins", while 125 gives "2
            // mins 5 secs".
            boolean needSeconds = (duration < 60*60);

            if (duration >= 60 * 60) {
                int hours = duration / (60 * 60);
                duration = duration % (60 * 60);
                result += String.valueOf(hours);
                result += hours > 1 ? " hrs " : " hr ";
            }
            if (duration >= 60) {
                int mins = duration / 60;
                duration = duration % 60;
                result += String.valueOf(mins);
                result += mins > 1 ? " mins " : " min ";
            }

            if (duration > 0 && needSeconds)  {
                result += String.valueOf(duration);
                result += duration > 1 ? " secs " : " sec ";
            }
            return  result.trim();

        } catch (Exception e) {
            return "?";
        }
    }

public static int parseDuration(String durationDisplay) {
        // Dropping spaces, commas and every s turns "present" into "preent" and "secs" into "ec",
        // which the unit table below relies on.
        String display = durationDisplay.toLowerCase().replace(" ","").replace(",", "").replace("s", "");
        if ("preent".equals(display)) return 0;

       try {
            String[] units = {"hr", "min", "ec"};
           int[] factors = {60 * 60, 60, 1};
           int duration = 0;
           // Each unit found is split off from the remaining text. "1 hr 2 mins" becomes
           // "1hr2min": splitting on hr gives 3600 with "2min" left, then splitting on min gives
           // ["2"], so the result is 3720. Text with no unit, or a bad number, gives -1.
           for (int i = 0; i < units.length; i++) {
               if (display.contains(units[i])) {
                   String[] parse = display.split(units[i]);
                   duration += Integer.parseInt(parse[0]) * factors[i];
                   if (parse.length == 1) return duration;
                   display = parse[1];
               }
           }
       } catch (Exception e) {
           return -1;
       }
        return -1;
}

//-- Used for creating 'items' in the UI
private static int viewId = 0;

/**
 * Uses Pool.activity as the context, so it can only be called once that is set.
 */
public static TextView makeTextItem(String text, boolean isBold, int textSize) {
    TextView oneTextView = new TextView(Pool.activity);
    oneTextView.setId(generateViewId());
    oneTextView.setText(text);
    oneTextView.setTextSize(textSize);
    if (isBold) {
        oneTextView.setTypeface(null, Typeface.BOLD);
    }
    oneTextView.setGravity(Gravity.RIGHT);
    oneTextView.setGravity(Gravity.END);
    oneTextView.setPadding(10, 4, 10, 4);
    oneTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return oneTextView;
}

/**
 * Ids start at 101 and go up by one per call.
 */
public static int generateViewId() {
    if (viewId < 100) viewId = 100;
    return ++viewId;
}

}
