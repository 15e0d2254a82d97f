/*
 * Reads, appends and updates rows of a spreadsheet through the Sheets API, authenticating each
 * call with a service-account key from the app's assets, and resolves a sheet id from a full, bare
 * or shortened URL. Two background tasks build on these calls: one validates a URL and reports the
 * sheet's size, the other copies sheet rows into Pool.storage while showing progress. Results and
 * failures go to the shared Pool.statusMsg and Pool.errorMsg fields, which Utilities.popup shows
 * once a task finishes. The tasks read the static activity and downloadURL fields, so the public
 * starter methods set those before starting a task.
 */
package com.elrodex.pool;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AppendValuesResponse;
import com.google.api.services.sheets.v4.model.UpdateValuesResponse;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GSheets {
    private static final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
    private static final String credentialsFilePath = "pool-ServiceAcct-PrivateKey.json";
    /**
     * Activity whose views the background tasks use for the progress bar and the final popup; it
     * is overwritten by each call to downloadSheets or validateSheetsURL.
     */
    private static Activity activity;
    private static String downloadURL;

    /**
     * Evaluated when the class is first loaded, so Pool.activity must already be set before any
     * member of this class is touched.
     */
    private static final String app_name = Pool.activity.getString(R.string.app_name);
    /**
     * Column order used both for the values appended to the sheet and for reading row cells by
     * index in the download task.
     */
    private static final String[] sheetsColumnNames = {"lastname", "firstname", "address", "guests", "checkin",
            "checkout", "facility"};

    public static List<List<Object>> getRows(String spreadsheetId, int first,int last) {
        // Only read access is requested here, while append and update ask for read-write access.
        List<String> scope = Arrays.asList("https://www.googleapis.com/auth/spreadsheets.readonly");
        // For example, first=1 and last=1001 gives "A1:ZZ1001", which is inclusive at both ends,
        // so 1001 rows are asked for.
        final String range = "A"+first +":ZZ"+last;
        try {
            NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();

            GoogleCredentials credential = GoogleCredentials.fromStream(
                    Pool.activity.getAssets().open(credentialsFilePath))
                    .createScoped(scope);
            HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credential);

            Sheets sheetsService = new Sheets.Builder(transport, jsonFactory, credentialsAdapter)
                    .setApplicationName(app_name)
                    .build();
            ValueRange response = sheetsService.spreadsheets().values()
                    .get(spreadsheetId, range)
                    .execute();
            // The client returns null here when the requested range holds no values, which the
            // download loop treats as the end of the sheet.
            return response.getValues();
        }
        catch (Exception e){
            Utilities.log("GSheets.getRows: exception: "+e);
            Pool.errorMsg = getError(e);
        }
        return null;
    }

    /**
     * @return - row number of appended row; -1 for error
     */
    public static int append(String spreadsheetId, Map<String,String> kv) {
        List<String> scope = Arrays.asList(
                "https://www.googleapis.com/auth/spreadsheets");
        List<Object> values = new ArrayList<>();
        // A null map gives an empty row, and the callers use that to learn the sheet's next row
        // number without writing data.
        if(kv!=null)
            for(String col: sheetsColumnNames)
                values.add(kv.get(col));
        try{
            NetHttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();

            GoogleCredentials credential = GoogleCredentials.fromStream(
                    Pool.activity.getAssets().open(credentialsFilePath))
                    .createScoped(scope);
            HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credential);

            Sheets sheetsService = new Sheets.Builder(transport, jsonFactory, credentialsAdapter)
                    .setApplicationName(app_name)
                    .build();

            List<List<Object>> vRows = new ArrayList<>();
            vRows.add(values);
            ValueRange vr = new ValueRange().setValues(vRows);
            AppendValuesResponse result = sheetsService.spreadsheets().values()
                    .append(spreadsheetId, "A1:ZZ", vr)
                    .setValueInputOption("USER_ENTERED")
                    .execute();
            Utilities.log("GSheets appended:"+result.getUpdates().getUpdatedRange());
            // The row number is cut from the updated range; for example, "Sheet1!A12:G12" becomes
            // "A12:G12", then "12:G12" after dropping one column letter, and finally 12.
            return Integer.parseInt(result.getUpdates().getUpdatedRange()
                            .split("!")[1]
                            .substring(1)
                            .split(":")[0]
                            );
        }
        catch (Exception e){
            Utilities.log("GSheets.append: exception: "+e);
            Pool.errorMsg = getError(e);
        }
        return -1;
    }

    // write a value into column F of the given row; returns the updated row number, -1 for error
    public static int update(String spreadsheetId, int row, String checkout) {
        List<String> scope = Arrays.asList(
                "https://www.googleapis.com/auth/spreadsheets");
        List<Object> value = new ArrayList<>();
        value.add(checkout);
        // For example, row 7 gives the single cell "F7".
        final String range = "F"+row;

        try{
            NetHttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();

            GoogleCredentials credential = GoogleCredentials.fromStream(
                    Pool.activity.getAssets().open(
                            credentialsFilePath))
                    .createScoped(scope);
            HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credential);

            Sheets sheetsService = new Sheets.Builder(httpTransport, jsonFactory, credentialsAdapter)
                    .setApplicationName(app_name)
                    .build();

            List<List<Object>> vRows = new ArrayList<>();
            vRows.add(value);
            ValueRange vr = new ValueRange().setValues(vRows);
            UpdateValuesResponse result = sheetsService.spreadsheets().values()
                    .update(spreadsheetId,range,vr)
                    .setValueInputOption("USER_ENTERED")
                    .execute();
            String updatedRange = result.getUpdatedRange();
            Utilities.log("GSheets: cells updated:"+updatedRange);
            // A single-cell range such as "Sheet1!F7" has no colon, so the split leaves "7", which
            // parses to 7.
            return Integer.parseInt(
                    updatedRange
                    .split("!")[1]
                    .substring(1)
                    .split(":")[0]
            );
        }
        catch (Exception e){
            Utilities.log("GSheets.update: exception: "+e);
            Pool.errorMsg = getError(e);
        }
        return -1;
    }

    public static String getGSheetsId(String url) {
        // check cache
        if(url.equals(Pool.externalStorageURL) && Pool.externalDbSheetId != null)
            return Pool.externalDbSheetId;
        if(url.equals(Pool.addressURL) && Pool.addressSheetId != null)
            return Pool.addressSheetId;

        // If short URL, get the full URL
        String gUrl = url;
        String sheetId = null;
        // Pass 0 parses the URL as given; if that fails, the URL is expanded once and pass 1
        // parses the result.
        for(int i=0; i<2; i++) {  // max 2 depths to work
            // For example, ".../spreadsheets/d/abc123/edit" yields "abc123", the path segment
            // after "/d/".
            if(gUrl.toLowerCase().contains("google") && gUrl.contains("/d/")) {
                sheetId = gUrl.split("/d/")[1].split("/")[0];
            }
            else if(!gUrl.contains("/") && gUrl.length() == 44) {
                sheetId = gUrl;
            }

            if(sheetId != null) {
                // save sheetId to cache
                if (url.equals(Pool.externalStorageURL))
                    Pool.externalDbSheetId = sheetId;
                else if (url.equals(Pool.addressURL))
                    Pool.addressSheetId = sheetId;
                break;
            }

            // only one expansion is tried
            if(i >= 1)
                break;

            // Not Google sheets. May be a mistyped technically valid URL or a short URL, so try expanding it.
            try {
                if(!gUrl.toLowerCase().startsWith("http"))
                    gUrl = "https://"+gUrl;
                URL parsedUrl = new URL(gUrl);

                URLConnection con = parsedUrl.openConnection();

                // Reading the headers makes the connection fetch the response, after which getURL
                // reports the final address reached through any redirects.
                con.getHeaderFields();  //   just to get response iff not cached
                gUrl = con.getURL().toString()
                        .replace("%2F","/");   //    convert url ASCII coding to /

                Utilities.log("GSheets getGSheetsId: expand URL: "+gUrl);
            }
            catch(Exception e){
                Utilities.log("GSheets.getGSheetsId: Exception: "+e);
                Pool.errorMsg = "Exception while expanding URL: "+e;
                return null;
            }
        }

        if(sheetId == null) {
            Pool.errorMsg = "Not a Google sheets file";
            return null;
        }
        return sheetId;
    }

    // condense error
    private static String getError(Exception e){
        // For example, an exception whose text contains "message": "abc" is reduced to abc; the
        // 404 and 403 texts are checked first.
        String err = e.toString();
        if(err.contains("404 Not Found"))
            return "404 File Not Found";
        else if(err.contains("403 Forbidden"))
            return "403 Incorrect file permissions";
        else if(err.contains("\"message\": \""))
            return err.split("\"message\": \"")[1].split("\"")[0];
        return err;
    }

    public static void downloadSheets(int mergeFlag, String url, Activity activity) {
        GSheets.activity = activity;
        downloadURL = url;
        // The merge flag goes to the task as its only parameter; 0 clears local storage before the
        // rows are loaded.
        new asyncDownloadSheets().execute(mergeFlag);
    }

    private static class asyncDownloadSheets extends AsyncTask<Integer,Integer,Void> {
        /**
         * Number of rows requested per getRows call.
         */
        final int chunk = 1000;
        /**
         * Sheet row number of the next row to read; it advances once for each row returned, so it
         * stays aligned with the sheet.
         */
        int rownum = 1;
        /**
         * Number of rows that storage accepted.
         */
        int count = 0;
        ProgressBar progressBar = null;

        @Override
        protected Void doInBackground(Integer... nums) {
            int mergeFlag = nums[0];

            Pool.statusMsg = null;
            Pool.errorMsg = null;
            String sheetsId = getGSheetsId(downloadURL);
            if(sheetsId==null)
                return null;

            // The row an empty append lands on serves as the row total for the progress bar; -1 on
            // failure turns progress updates off.
            int nRowsSheet = GSheets.append(sheetsId,null);

            // begin update of local db
            if(mergeFlag == 0)
                Pool.storage.delete();

            List<List<Object>> rows;
            try {
                while (true) {
                    // For example, rownum 1 asks for rows 1 to 1001; after those are stored,
                    // rownum is 1002 and the next request starts there.
                    rows = GSheets.getRows(sheetsId, rownum, rownum + chunk);

                    // The loop ends only here or through the catch below, so a failed read ends
                    // the download just like reaching the end of the sheet does.
                    if (rows == null)
                        break;
                    for (List<Object> row : rows) {
                        // Sheets leaves out trailing empty cells; they are read as empty.
                        while (row.size() < sheetsColumnNames.length)
                            row.add("");
                        // Each cell is cast to String, so a value of any other type throws and
                        // ends the download through the catch below.
                        String ln = (String) row.get(0);
                        String fn = (String) row.get(1);
                        String add = (String) row.get(2);
                        String guests = (String) row.get(3);
                        String stDate = (String) row.get(4);
                        String endDate = (String) row.get(5);
                        String fac = (String) row.get(6);

                        // The sheet row number is stored with each entry, which lets update later
                        // write the checkout value back to the same row.
                        if (Pool.storage.addRow(ln, fn, add, guests, stDate, endDate, fac, rownum) > 0)
                            count++;
                        else
                            Utilities.log("GSheets.asyncDownloadSheets: Storage.addRow failed for rownum "+rownum);

                        rownum++;
                        // Progress is published every 100 rows; for example, rownum 500 with a
                        // total of 2000 shows 25%.
                        if(nRowsSheet > 0 && rownum % 100 == 0) {
                            publishProgress(rownum,nRowsSheet);
                        }
                    }
                }
            }
            catch (Exception e) {
                // a malformed row ends the download
            }
            // Any error set by a failed getRows call is cleared, so the popup reports only the
            // download count.
            Pool.errorMsg = null;
            // rownum starts at 1, so rownum-1 is the number of rows read.
            Pool.statusMsg = count+" entries downloaded from "+(rownum-1)+" rows";
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            int completed = progress[0];
            int total = progress[1];
            // The bar is looked up and shown on the first update only, and it is never shown if no
            // progress is published.
            if(progressBar == null) {
                progressBar = activity.findViewById(R.id.progressBarDeterminate);
                progressBar.setVisibility(View.VISIBLE);
            }
            int percent = Math.round(completed*100.0f/total);
            progressBar.setProgress(percent);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The bar is hidden only if it was shown during the download.
            if(progressBar != null)
                progressBar.setVisibility(View.GONE);
            Utilities.popup(activity);
        }
    }

    public static void validateSheetsURL(String url, Activity activity) {
        GSheets.activity = activity;
        new asyncValidateURL().execute(url);
    }

    private static class asyncValidateURL extends AsyncTask<String,Void,Void> {
        String sheetsURL;
        String sheetId;
        @Override
        protected Void doInBackground(String... strings) {
            sheetsURL = strings[0];
            Pool.statusMsg = null;
            Pool.errorMsg = null;
            // An empty URL is rejected before any network call.
            if(sheetsURL.length()==0){
                Pool.errorMsg = "Please set Spreadsheet URL";
                return null;
            }

            sheetId = getGSheetsId(sheetsURL);
            if(sheetId==null)
                return null;

            // Exc: File not found/permission denied
            int nRows = GSheets.append(sheetId,null);
            // The appended row follows the last filled row, so landing on row 51 reports 50 rows;
            // when append fails it has already set Pool.errorMsg.
            if(nRows>=0)
                Pool.statusMsg = "Valid sheet has "+(nRows-1)+" rows";
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            // Runs on the UI thread and shows whichever of statusMsg or errorMsg the background
            // step set.
            Utilities.popup(activity);
        }
    }
}
