/*
 * Robolectric tests of the Settings screen and the menu dialogs. Most tests edit fields, then save
 * or cancel, and check SharedPreferences or Pool's statics, in some cases after Pool restarts
 * through Screens.startPool. That restart resets the statics and then reads the saved preferences.
 * Address-list tests serve CSV text from a local HttpServer given by serve(). They check the
 * popups, Address's loaded entries and the Neighbors.csv file the app writes. The help test opens
 * the same help page from all three screens.
 */
package com.elrodex.pool;

import static com.elrodex.pool.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Serves the text over HTTP on loopback and gives its URL. */
    static String serve(String csv) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any request gets the same text.
        server.createContext("/", exchange -> {
            byte[] body = csv.getBytes();
            // The length is given up front as the body's byte count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/neighbors.csv";
    }

    private static File addressFile() {
        // This is the file startPool writes and a download saves to.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "Neighbors.csv");
    }

    @Test
    public void saveStoresEveryFieldAndTheAppUsesThemAfterARestart() throws Exception {
        startPool(PoolTest.ADDRESSES);
        Settings settings = settings();
        type(settings, R.id.editTextAppTitle, "Sunny Pool");
        type(settings, R.id.editTextFacilityName, "Lap");
        type(settings, R.id.editTextDefaultMsg, "Hello");
        // With 3 match characters, "SMI" is later accepted as SMITH, which PoolTest refuses under
        // the default.
        type(settings, R.id.editTextNumMatchChars, "3");
        type(settings, R.id.editTextDateFormat, "yyyy/MM/dd HH:mm:ss");
        type(settings, R.id.editTextClockFormat, "'at' HH:mm");
        settings.findViewById(R.id.toggleButtonEnableSQL).performClick();
        settings.findViewById(R.id.buttonSave).performClick();
        // Saving closes the screen.
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Pool.configFile, 0);
        assertEquals("Lap", prefs.getString("facilityName", null));

        // Restarting resets the statics to their first-load values, so the values that follow can
        // only come from the saved preferences. Passing null keeps the address file already
        // written.
        Pool pool = startPool(null);
        assertEquals("Sunny Pool", ((TextView) pool.findViewById(R.id.textViewTitle)).getText());
        assertEquals("Hello", ((TextView) pool.findViewById(R.id.textViewMessage)).getText());
        assertTrue(Pool.enableSQLstatement);
        TextView clock = pool.findViewById(R.id.textViewClock);
        // The quoted 'at' is literal text in the clock format.
        idleUntil(() -> clock.getText().toString().matches("at \\d\\d:\\d\\d"));
        type(pool, R.id.editTextLastName, "SMI");
        type(pool, R.id.editTextHouseNumber, "12");
        child(pool.findViewById(R.id.RadioGroupStreets), "Oak St").performClick();
        pool.findViewById(R.id.buttonCheckIn).performClick();
        // "SMI" was stored as SMITH, with the saved date format and facility.
        List<String> row = Pool.storage.rawSQL("SELECT lastname, checkin, facility FROM history").get(0);
        assertEquals("SMITH", row.get(0));
        assertTrue(row.get(1), row.get(1).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Lap", row.get(2));
    }

    @Test
    public void durationPickerSetsTheCheckOutWindowOnSaveAndCancelKeepsOldValues() throws Exception {
        Pool pool = startPool(PoolTest.ADDRESSES);
        Settings settings = settings();
        TextView duration = settings.findViewById(R.id.textViewCheckoutDepth);
        // The check-out window is 6 hours by default.
        assertEquals("Duration for Check-Out: 6 hours", duration.getText());
        duration.performClick();
        ((TimePickerDialog) dialog()).updateTime(0, 45);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Duration for Check-Out: 0 hours, 45 mins", duration.getText());
        settings.findViewById(R.id.buttonSave).performClick();
        // The window takes effect in Pool's static only on Save.
        assertEquals(45, Pool.checkoutDurationMins);
        settings = settings();
        type(settings, R.id.editTextAppTitle, "Not kept");
        settings.findViewById(R.id.buttonCancel).performClick();
        assertTrue(settings.isFinishing());
        // Cancel discards the typed title.
        assertEquals("Community Pool Monitor", Pool.title);

        // A visit opened an hour ago is outside the 45-minute window, so check-out finds no one.
        Pool.storage.addRow("SMITH", "", "12 Oak St", "", Pool.sdfDateFormat.format(new java.util.Date(
                System.currentTimeMillis() - 3600_000L)), "", "Pool", 0);
        pool.findViewById(R.id.buttonCheckOut).performClick();
        assertEquals("No one to check out.", ((TextView) pool.findViewById(R.id.textViewMessage)).getText());
    }

    @Test
    public void invalidDateOrClockFormatIsRefusedAndTheScreenStays() throws Exception {
        startPool(null);
        Settings settings = settings();
        // "b" is not a SimpleDateFormat pattern letter, so this format is refused.
        type(settings, R.id.editTextDateFormat, "yyyy-bb");
        settings.findViewById(R.id.buttonSave).performClick();
        // The refusal is shown as text somewhere in the window, so the whole view tree is searched
        // for it.
        idleUntil(() -> shows(settings.getWindow().getDecorView(), "Invalid date format: 'yyyy-bb'"));
        type(settings, R.id.editTextDateFormat, "yyyy-MM-dd HH:mm:ss");
        type(settings, R.id.editTextClockFormat, "hh:mm bb");
        settings.findViewById(R.id.buttonSave).performClick();
        idleUntil(() -> shows(settings.getWindow().getDecorView(), "Invalid Clock line date format: 'hh:mm bb'"));
        assertFalse(settings.isFinishing());
        // The clock format keeps its default because both saves were refused.
        assertEquals("h:mm:ss a, E MMM d y", Pool.clockLineFormat);
    }

    @Test
    public void addressListFromAUrlIsValidatedThenDownloadedAndSaved() throws Exception {
        Pool pool = startPool(null);
        Settings settings = settings();
        // The four lines include two with only two columns: "4 Pine Rd, MOSS" and "Clubhouse,
        // STAFF".
        type(settings, R.id.editTextAddressURL, serve("3, Pine Rd, KING;LEE\n4 Pine Rd, MOSS\n5, Bay  Ct , NASH\nClubhouse, STAFF\n"));
        settings.findViewById(R.id.buttonValidateAddressURL).performClick();
        assertEquals("Info: Read 4 entries", popup());
        // Validation counts the entries but loads none of them.
        assertEquals(0, Address.getAddressCount());

        settings.findViewById(R.id.buttonDownloadAddress).performClick();
        // A download first asks for confirmation.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Info: Read 4 entries", popup());
        // The file is written in the background, so the test waits for it.
        idleUntil(() -> addressFile().exists());
        assertEquals(4, Files.readAllLines(addressFile().toPath()).size());
        settings.findViewById(R.id.buttonCancel).performClick();
        // Pausing and resuming Pool re-reads the list. Only Bay Ct and Pine Rd become street
        // buttons, and "Bay  Ct " is cleaned up.
        poolScreen.pause().resume();
        assertEquals("Bay Ct|Pine Rd", texts(pool.findViewById(R.id.RadioGroupStreets)));
    }

    @Test
    public void addressFileWithABadRowIsRefused() throws Exception {
        startPool(null);
        Settings settings = settings();
        // The second row has four columns, so the whole file is refused.
        type(settings, R.id.editTextAddressURL, serve("3, Pine Rd, KING\n4, Pine Rd, MOSS, X\n"));
        settings.findViewById(R.id.buttonDownloadAddress).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error: incorrect columns in address file", popup());
        assertEquals(0, Address.getAddressCount());
        // A refused download neither loads entries nor writes the file.
        assertFalse(addressFile().exists());
    }

    @Test
    public void startWithoutAddressFileLoadsTheSavedUrl() throws Exception {
        // A saved URL with no address file makes startup download the list.
        RuntimeEnvironment.getApplication().getSharedPreferences(Pool.configFile, 0).edit()
                .putString("addressURL", serve("3, Pine Rd, KING\n")).commit();
        startPool(null);
        idleUntil(() -> addressFile().exists());
        // Member names are looked up by the joined address "3 Pine Rd".
        assertEquals("KING", Address.getMemberNames("3 Pine Rd"));
    }

    @Test
    public void aboutShowsCopyrightVersionAndContact() throws Exception {
        Pool pool = startPool(null);
        shadowOf(pool).clickMenuItem(R.id.action_about);
        String about = ((TextView) dialog().findViewById(R.id.textViewAboutText)).getText().toString();
        assertTrue(about, about.startsWith(pool.getString(R.string.copyright) + "\n"));
        assertTrue(about, about.contains("\nVersion: 1.0,  November 19, 2022\nSend comments to:"));
    }

    @Test
    public void helpOpensThePoolPageFromEachScreen() throws Exception {
        Pool pool = startPool(null);
        android.app.Activity[] screens = {pool, Robolectric.buildActivity(Display.class).setup().get(), settings()};
        for (android.app.Activity screen : screens) {
            shadowOf(screen).clickMenuItem(R.id.action_help);
            WebView web = dialog().findViewById(R.id.webview);
            assertEquals("file:///android_asset/helpfiles/Pool.html", shadowOf(web).getLastLoadedUrl());
            // On Pool the help title is "Pool " with a trailing space. On the other screens the
            // class name follows.
            String title = screen == pool ? "" : screen.getClass().getSimpleName();
            assertEquals("Pool " + title, ((TextView) dialog().findViewById(R.id.textHelpTitle)).getText());
        }
    }
}
