/*
 * Keeps an in-memory table that maps each address to the member names living there. The table is
 * filled from a private CSV file or, if that fails, from a remote source: a Google Sheets
 * spreadsheet or a plain CSV URL. Every row goes through the same entry parser. A fresh map is
 * swapped in only when the action is "Update"; other actions just validate and count rows. A
 * successful background update writes the table back to the private file, which the next load
 * reads first, and status and error text travel through Pool's shared fields.
 */
package com.elrodex.pool;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class Address {
	 public static final String UPDATE = "Update";
	    /**
	     * Set by the three-argument loadAddress and read only to show the popup after a background
	     * load; the no-argument loadAddress passes null.
	     */
	    private static Activity activity;

	    private static final String addressFilename = "Neighbors.csv";
	    private static final int maxAddressRows = 100000;

	    /**
	     * Always replaced whole by a newly built map rather than edited, so a load that fails
	     * partway leaves the previous table in place.
	     */
	    private static Map<String, String[]> addressMap = new HashMap<>();

	    /**
	     * The local file wins. The network load starts only when the file is missing, unreadable,
	     * empty or has a bad row and a URL is set, and this returns before that load finishes.
	     */
	    public static void loadAddress() {
	        if (loadAddressFromFile()) {
	            return;
	        }
	        if (Pool.addressURL.length() > 0) {
	            loadAddress(Pool.addressURL, UPDATE, null);
	        }
	    }

	    private static boolean loadAddressFromFile() {
	        try {
	            FileInputStream fis = Pool.activity.openFileInput(addressFilename);
	            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
	            // A bad row makes this 0, the same as an empty file, so the caller falls back to
	            // the URL.
	            int entries = loadAddressFromStream(isr, UPDATE);
	            if (entries > 0) {
	                Utilities.log("Address.loadAddressFromFile: Entries read=" +
	                        entries);
	                Pool.statusMsg = "Read " + entries + " entries";
	                return true;
	            }
	        } catch (Exception e) {
	            Utilities.log("Address.loadAddressFromFile: Exception: " + e);
	        }
	        return false;
	    }

	    /**
	     * The first bad row aborts with 0 and leaves addressMap untouched; with any action other
	     * than Update, rows are only checked and counted.
	     */
	    private static int loadAddressFromStream(InputStreamReader isr, String action)
	            throws Exception {
	        int count = 0;
	        BufferedReader br = new BufferedReader(isr);
	        String line;
	        Map<String,String[]> newAddMap = null;
	        if (UPDATE.equals(action)) {
	            newAddMap = new HashMap<>();
	        }
	        while ((line = br.readLine()) != null) {
	            // Because the whole line is split on commas, names within a row must be separated
	            // by semicolons, or the column-count check fails.
	            String[] rowData = line.split(",");
	            if (!loadAddressEntry(rowData, newAddMap)) {
	                br.close();
	                return 0;
	            }
	            count++;
	        }
	        br.close();
	        if (UPDATE.equals(action)) {
	            addressMap = newAddMap;
	        }
	        return(count);
	    }

	    /**
	     * Two columns are address and names; three join the first two with a space, so "12","Oak
	     * St","Ann;Bob" gives key "12 Oak St" with names Ann and Bob. Any other count sets
	     * errorMsg and fails, and a repeated address overwrites the earlier row.
	     */
	    private static boolean loadAddressEntry(String[] rowData,
	            Map<String,String[]> newAddMap) {
	        for (int i = 0; i < rowData.length; i++) {
	            rowData[i] = rowData[i].trim();
	        }
	        String addr, names;
	        if (rowData.length == 2) {
	            addr = rowData[0];
	            names = rowData[1];
	        } else if (rowData.length == 3) {
	            addr = rowData[0] + " " + rowData[1];
	            names = rowData[2];
	        } else {
	            Pool.errorMsg = "incorrect columns in address file";
	            return false;
	        }
	        // Collapses runs of spaces, so "12   Oak St" becomes "12 Oak St" and the key's first
	        // space cleanly splits its two parts in getStreets and writeAddressToFile.
	        while (addr.contains("  ")) {
	            addr = addr.replace("  ", " ");
	        }
	        String[] memNames;
	        // The comma fallback can only apply to sheet cells, since CSV lines were already split
	        // on commas.
	        if (names.contains(";")) {
	            memNames = names.split(";");
	        } else {
	            memNames = names.split(",");
	        }
	        // A null map means the action is not Update, so the entry is only validated.
	        if (newAddMap != null) {
	            newAddMap.put(addr, memNames);
	        }
	        return true;
	    }

	    /**
	     * Errors are only logged; a partly written file reads back with fewer rows.
	     */
	    public static void writeAddressToFile() {
	        try (FileOutputStream fos = Pool.activity.openFileOutput(addressFilename,
	                    Context.MODE_PRIVATE)) {
	            for (Map.Entry<String, String[]> entry : addressMap.entrySet()) {
	                // Each key is split at its first space into two columns, so the line reads
	                // back as a three-column row; a key without a space stays one column, and
	                // the line reads back as a two-column row.
	                String[] streetNameCombo = entry.getKey().split(" ", 2);
	                // Join the members (value) array using a semicolon as delimiter
	                String membersStr = String.join(";", entry.getValue());
	                String line = String.join(", ", streetNameCombo) +
	                                ", " + membersStr + "\n";
	                fos.write(line.getBytes());
	            }
	        } catch (Exception e) {
	            Utilities.log("Address.writeAddressToFile: Exception: " + e);
	        }
	    }

	    /**
	     * Starts the background task and returns at once; addressMap is replaced later on the
	     * worker thread.
	     */
	    public static void loadAddress(String addressURL, String action,
	            Activity activity) {
	        Address.activity = activity;
	        new Address.AsyncLoadAddressFromURL().
	                execute(addressURL, action);
	    }

	    private static class AsyncLoadAddressFromURL
	            extends AsyncTask<String, Void, Void> {
	        String action;
	        String addressURL;

	        @Override
	        protected Void doInBackground(String... urls) {
	            try {
	                addressURL = urls[0];
	                action = urls[1];
	                Pool.statusMsg = null;
	                Pool.errorMsg = null;
	                // A non-null id means the URL names a spreadsheet, whose rows are fetched with
	                // 1 and maxAddressRows as bounds.
	                String spreadsheetId = GSheets.getGSheetsId(addressURL);
	                if (spreadsheetId != null) {
	                    List<List<Object>> addressRows =
	                            GSheets.getRows(spreadsheetId, 1, maxAddressRows);
	                    if (addressRows == null) {
	                        // Leaves the current map and statusMsg as they are.
	                        return null;
	                    }
	                    Map<String,String[]> newAddMap = null;
	                    if (UPDATE.equals(action)) {
	                        newAddMap = new HashMap<>();
	                    }
	                    int count = 0;
	                    for (List<Object> row : addressRows) {
	                        List<String> rowStr = new ArrayList<String>();
	                        for (Object obj : row) {
	                            // Each cell becomes text so sheet rows pass through the same
	                            // parser as CSV lines.
	                            rowStr.add(obj.toString());
	                        }
	                        if (!loadAddressEntry(rowStr.toArray(new String[0]), newAddMap)) {
	                            Pool.errorMsg = "Invalid row in Google Address spreadsheet";
	                            return null;
	                        }
	                        count++;
	                    }
	                    Pool.statusMsg = "Found " + count + " entries";
	                    if (UPDATE.equals(action)) {
	                        addressMap = newAddMap;
	                    }
	                    return null;
	                }
	                // Not a sheet: getGSheetsId's message is dropped and the URL is read as CSV
	                Pool.errorMsg = null;
	                URL url = new URL(addressURL);
	                InputStreamReader isr = new InputStreamReader(url.openStream());
	                // With an action other than Update, the entries are counted but the map is not
	                // changed.
	                int entries = loadAddressFromStream(isr, action);
	                Utilities.log("Address.loadAddressFromURL: Entries read=" +
	                                entries);
	                Pool.statusMsg = "Read " + entries + " entries";
	            } catch (Exception e) {
	                Pool.errorMsg = "Address.AsyncLoadAddressFromURL: Exception: " + e;
	                Utilities.log(Pool.errorMsg);
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
	            super.onPostExecute(result);
	            Utilities.popup(Address.activity);
	            // Saves only after an error-free Update, so the next loadAddress reads the fresh
	            // data from disk instead of the URL; a bad CSV row sets errorMsg and so blocks the
	            // write.
	            if (Pool.errorMsg == null && UPDATE.equals(action)) {
	                writeAddressToFile();
	            }
	        }
	    }

	    /**
	     * The street is everything after the first space; an address without a space has none. The
	     * Collator-ordered set sorts by locale and drops duplicates.
	     */
	    public static String[] getStreets() {
	        // return only the street part
	        Collection<String> sortedStreets = new TreeSet<>(
	                Collator.getInstance());
	        for (Map.Entry<String, String[]> entry : addressMap.entrySet()) {
	            String[] streetNameCombo = entry.getKey().split(" ", 2);
	            if (streetNameCombo.length > 1 && !sortedStreets.contains(streetNameCombo[1])) {
	                sortedStreets.add(streetNameCombo[1]);
	            }
	        }
	        return sortedStreets.toArray(new String[0]);
	    }

	    /**
	     * Returns "ADDR!" for an unknown address, otherwise the first stored name whose first
	     * matchLen characters equal memName, else "NAME!". With Pool.nameMatchLength 3, "Jon"
	     * matches stored "Jonathan" and returns it, while "Jo" is compared against "Jon" and
	     * fails; a stored name shorter than matchLen must equal memName in full.
	     */
	    public static String checkAddress(String add, String memName) {
	        if (!addressMap.containsKey(add)) {
	            return("ADDR!");
	        }
	        String[] nameMatches = addressMap.get(add);
	        int matchLen = memName.length();
	        if (matchLen < Pool.nameMatchLength) {
	            matchLen = Pool.nameMatchLength;
	        }
	        for (String name : nameMatches) {
	            String prefix = name;
	            if (prefix.length() > matchLen) {
	                prefix = prefix.substring(0, matchLen);
	            }
	            if (prefix.equals(memName)) {
	                return(name);
	            }
	        }
	        return("NAME!");
	    }

	    /**
	     * Names come back comma-joined, or null for an unknown address.
	     */
	    public static String getMemberNames(String addr) {
	        if (addressMap.containsKey(addr)) {
	            String[] names = addressMap.get(addr);
	            return(String.join(",", names));
	        }
	        return(null);
	    }

	    public static int getAddressCount() {
	        return addressMap.size();
	    }

}
