/*
 * Robolectric tests of the check-in screen, Pool. Each test starts Pool on the ADDRESSES list
 * through Screens.startPool, fills the name, house and guest fields, picks a street and presses a
 * button. It then checks the message line, its background drawable, and the rows in Pool.storage
 * read back through rawSQL. The check-out tests first add open visits with visit(), timed relative
 * to now, so durations and the check-out window can be tested.
 */
package com.elrodex.pool;

import static com.elrodex.pool.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PoolTest {
    /**
     * Each line holds a house number, a street and the member names, which are split by ";". The
     * tests expect "12, Oak  St" to become the address "12 Oak St" and the street "Oak St".
     */
    static final String ADDRESSES = "12, Oak  St, SMITH;JONES\n7 Elm Ave, BROWN\n";

    private static String shown(Pool pool) {
        return ((TextView) pool.findViewById(R.id.textViewMessage)).getText().toString();
    }

    private static void enter(Pool pool, String last, String first, String house, String street) {
        type(pool, R.id.editTextLastName, last);
        type(pool, R.id.editTextFirstName, first);
        type(pool, R.id.editTextHouseNumber, house);
        // A null street leaves every street radio button unchecked.
        if (street != null) child(pool.findViewById(R.id.RadioGroupStreets), street).performClick();
    }

    /** Adds an open visit that began the given number of minutes ago. */
    private static String visit(String last, String address, int minutesAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, -minutesAgo);
        String checkin = Pool.sdfDateFormat.format(c.getTime());
        Pool.storage.addRow(last, "", address, "", checkin, "", "Pool", 0);
        return checkin;
    }

    @Test
    public void startShowsTitleClockStreetsAndWelcome() throws Exception {
        Pool pool = startPool(ADDRESSES);
        TextView clock = pool.findViewById(R.id.textViewClock);
        // The clock is filled by background work, so the test waits for it instead of reading it
        // at once.
        idleUntil(() -> clock.getText().length() > 0);
        assertEquals("Community Pool Monitor", ((TextView) pool.findViewById(R.id.textViewTitle)).getText());
        // Street buttons come out sorted by name, with the house numbers dropped.
        assertEquals("Elm Ave|Oak St", texts(pool.findViewById(R.id.RadioGroupStreets)));
        assertEquals(View.GONE, pool.findViewById(R.id.textViewNoAddressMsg).getVisibility());
        // The welcome message starts with a line break.
        assertEquals("\nWelcome", shown(pool));

        // After the screen is destroyed, the clock must stop updating. Its text is cleared, more
        // than a second passes and the looper runs, yet it stays empty.
        poolScreen.pause().stop().destroy();
        clock.setText("");
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void startWithoutAddressListShowsItsMessage() throws Exception {
        Pool pool = startPool(null);
        assertEquals(View.GONE, pool.findViewById(R.id.RadioGroupStreets).getVisibility());
        assertEquals(View.VISIBLE, pool.findViewById(R.id.textViewNoAddressMsg).getVisibility());
    }

    @Test
    public void checkInStoresTheVisitUnderTheListedName() throws Exception {
        Pool pool = startPool(ADDRESSES);
        // Lower-case, partial input "smit" and "ann" is matched to the listed SMITH and stored
        // upper-cased.
        enter(pool, "smit", "ann", "12", "Oak St");
        type(pool, R.id.editTextGuest1, "bob");
        // Guests 1 and 3 are joined as "BOB,CY", and the empty guest 2 is skipped.
        type(pool, R.id.editTextGuest3, "cy");
        pool.findViewById(R.id.buttonCheckIn).performClick();
        assertEquals("Welcome ANN SMITH of 12 Oak St with guests BOB,CY", shown(pool));
        assertEquals(R.drawable.solid_green, shadowOf(pool.findViewById(R.id.textViewMessage).getBackground()).getCreatedFromResId());
        // The check-out is empty, the facility has its default "Pool", and the last stored field
        // is 0.
        assertEquals(List.of(List.of("SMITH", "ANN", "12 Oak St", "BOB,CY", "", "Pool", "0")),
                Pool.storage.rawSQL("SELECT lastname, firstname, address, guests, checkout, facility, rownum FROM history"));
    }

    @Test
    public void checkInRefusesMissingFieldsAndNamesOrAddressesNotListed() throws Exception {
        Pool pool = startPool(ADDRESSES);
        // Each case gives a last name, a house number, a street and the expected message. They
        // check missing fields first, then an address not in the list, then a name not listed at
        // that address. "SMI" is refused under the default match length.
        String[][] cases = {
                {"", "", null, "Please enter your Last Name"},
                {"SMITH", "", null, "Please enter a house number for Street Address"},
                {"SMITH", "12", null, "Please select a Street Address"},
                {"SMITH", "99", "Oak St", "Incorrect Address entered"},
                {"BROWN", "12", "Oak St", "Incorrect Last name entered"},
                {"SMI", "12", "Oak St", "Incorrect Last name entered"}};
        for (String[] c : cases) {
            // Clearing between cases keeps earlier input from affecting the next case.
            pool.clearClicked(null);
            enter(pool, c[0], "", c[1], c[2]);
            pool.findViewById(R.id.buttonCheckIn).performClick();
            assertEquals(c[3], shown(pool));
            assertEquals(R.drawable.solid_red, shadowOf(pool.findViewById(R.id.textViewMessage).getBackground()).getCreatedFromResId());
        }
        // None of the refused check-ins stored a row.
        assertEquals(0, Pool.storage.rawSQL("SELECT * FROM history").size());
    }

    @Test
    public void longPressOnClockChecksInAMemberOfTheAddress() throws Exception {
        Pool pool = startPool(ADDRESSES);
        enter(pool, "Jones", "", "12", "Oak St");
        // A long press on the clock lists the members of the entered address. Confirming it checks
        // in the typed name with "*" added.
        pool.findViewById(R.id.textViewClock).performLongClick();
        assertEquals("Members: SMITH,JONES", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Welcome JONES* of 12 Oak St", shown(pool));
        assertEquals(List.of(List.of("JONES*", "12 Oak St")), Pool.storage.rawSQL("SELECT lastname, address FROM history"));
    }

    @Test
    public void checkOutListsOpenVisitsSortsThemAndStoresTheCheckOut() throws Exception {
        Pool pool = startPool(ADDRESSES);
        // The open visits are SMITH 30, BROWN 20 and JONES* 10 minutes ago.
        visit("SMITH", "12 Oak St", 30);
        visit("BROWN", "7 Elm Ave", 20);
        String checkin = visit("JONES*", "12 Oak St", 10);
        // This visit began 7 hours ago, past the default 6-hour check-out window, so it is not
        // listed.
        visit("OLD", "7 Elm Ave", 7 * 60);
        // This visit gets a check-out time, so it is not open any more.
        Pool.storage.updateFields(visit("GONE", "7 Elm Ave", 40), "2000-01-01 00:00:00", 0);

        pool.findViewById(R.id.buttonCheckOut).performClick();
        ViewGroup hdr = dialog().findViewById(R.id.tableHdr);
        ViewGroup body = dialog().findViewById(R.id.tableBody);
        // ▼ on CheckIn is the ascending order, oldest first.
        assertEquals("Last Name|First Name|Address|Guests|CheckIn▼|Duration", texts(hdr));
        assertEquals(4, body.getChildCount()); // the zero-height header copy, then the visits
        // The list drops the "*" from JONES*.
        assertEquals("SMITH|BROWN|JONES", column(body, 0));
        // The stored check-in drops its milliseconds, so a second may have passed by now
        assertTrue(((TextView) ((ViewGroup) body.getChildAt(1)).getChildAt(5)).getText().toString().matches("30 mins( 1 sec)?"));

        ((ViewGroup) hdr.getChildAt(0)).getChildAt(0).performClick();
        assertEquals("BROWN|JONES|SMITH", column(dialog().findViewById(R.id.tableBody), 0));
        ((ViewGroup) ((ViewGroup) dialog().findViewById(R.id.tableHdr)).getChildAt(0)).getChildAt(0).performClick();
        body = dialog().findViewById(R.id.tableBody);
        assertEquals("SMITH|JONES|BROWN", column(body, 0));

        ((ViewGroup) body.getChildAt(2)).getChildAt(0).performClick();
        // The first name is empty, which leaves a double space in the message.
        assertEquals("Check out member JONES  at 12 Oak St ?", message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bye JONES  at 12 Oak St", shown(pool));
        // The row is found by the check-in that visit() returned, and it now has a check-out.
        assertTrue(Pool.storage.rawSQL("SELECT checkout FROM history WHERE checkin = '" + checkin + "'").get(0).get(0).length() > 0);

        // Typed text limits the list to matching last names: "bro" leaves only BROWN.
        type(pool, R.id.editTextLastName, "bro");
        pool.findViewById(R.id.buttonCheckOut).performClick();
        assertEquals("BROWN", column(dialog().findViewById(R.id.tableBody), 0));
    }

    private static String column(ViewGroup body, int col) {
        StringBuilder sb = new StringBuilder();
        // Index 1 is the first visit, because child 0 is the zero-height header copy.
        for (int i = 1; i < body.getChildCount(); i++) {
            sb.append(i > 1 ? "|" : "").append(((TextView) ((ViewGroup) body.getChildAt(i)).getChildAt(col)).getText());
        }
        return sb.toString();
    }

    @Test
    public void checkOutWithNoOpenVisitSaysSo() throws Exception {
        Pool pool = startPool(ADDRESSES);
        pool.findViewById(R.id.buttonCheckOut).performClick();
        assertEquals("No one to check out.", shown(pool));
        enter(pool, "SMITH", "", "", null);
        pool.findViewById(R.id.buttonCheckOut).performClick();
        // When a field is filled, the message adds a hint, since the input may be what hides open
        // visits.
        assertEquals("No one to check out. Try clearing all fields and Check Out again", shown(pool));
    }

    @Test
    public void clearEmptiesTheFieldsAndShowsTheWelcome() throws Exception {
        Pool pool = startPool(ADDRESSES);
        enter(pool, "SMITH", "ANN", "12", "Oak St");
        type(pool, R.id.editTextGuest6, "BOB");
        pool.findViewById(R.id.buttonCheckIn).performClick();
        pool.findViewById(R.id.buttonClear).performClick();
        for (int id : new int[]{R.id.editTextLastName, R.id.editTextFirstName, R.id.editTextHouseNumber, R.id.editTextGuest6}) {
            assertEquals("", ((TextView) pool.findViewById(id)).getText().toString());
        }
        // -1 means no street radio button is checked.
        assertEquals(-1, ((RadioGroup) pool.findViewById(R.id.RadioGroupStreets)).getCheckedRadioButtonId());
        // Clearing also puts the welcome back in the message line.
        assertEquals("\nWelcome", shown(pool));
    }
}
