/*
 * Runs a background thread that copies unsynced check-in rows to an external sheet one at a time.
 * Each pass waits up to waitTime on a shared lock, then asks Storage for the oldest row with
 * rownum zero or less. That row is appended or updated through GSheets, and on success its sheet
 * row number is stored back as a positive rownum. SyncNotify wakes the thread early, and onDestroy
 * interrupts it to end the loop.
 */
package com.elrodex.pool;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    /**
     * Static, so SyncNotify can be constructed anywhere to wake the sync thread without a
     * reference to the service.
     */
    private static final Object waitObject = new Object();

    /**
     * A value of 0 skips waiting, so rows are processed back to back; 60 seconds is used when idle
     * or after a failure.
     */
    private long waitTime = 2000L;
    private final Runnable runnable = () -> {

        if (Pool.activity == null) return;

        Utilities.log("SyncService: run");

        while (!Thread.currentThread().isInterrupted()) {
            if (waitTime > 0L) {
                synchronized (waitObject) {
                    try {
                        // Returns on timeout or notify; an interrupt from onDestroy throws here
                        // and the return ends the thread.
                        waitObject.wait(waitTime);
                    } catch(Exception e) {
                        Utilities.log("SyncService: sync wait exception: " + e);
                        return;   // interrupted by onDestroy
                    }
                }
            }

            Map<String, String> dbRow;
            if (Pool.sendToExternalDB) {
                dbRow = Pool.storage.getRowforSync();
                    Utilities.log("SyncService: getRowforSync: " + (dbRow == null ? "null" : dbRow.get(Storage.ROWNUM)));

                if (dbRow == null || dbRow.size() == 0) {
                    waitTime = 60*1000;   //-- force waiting
                } else {
                    String gsid = GSheets.getGSheetsId(Pool.externalStorageURL);
                    // Stored rownum is 0 for a row never sent and the negated sheet row for a
                    // pending update: stored -5 gives 5, so row 5 is updated, while stored 0
                    // appends.
                    int rownum= -Integer.parseInt(dbRow.get(Storage.ROWNUM));
                    boolean ok = true;

                    if (rownum == 0) {
                        rownum = GSheets.append(gsid, dbRow);
                        ok = rownum >= 0;
                    } else {
                        ok = GSheets.update(gsid, rownum, dbRow.get(Storage.CHECKOUT)) >= 0;
                    }

                    if (ok) {
                        // Writing the positive row number takes the row out of the rownum <= 0
                        // selection.
                        Pool.storage.updateFields(dbRow.get(Storage.CHECKIN), null,rownum);
                        waitTime = 0L;
                    } else {
                        waitTime = 60*1000;
                    }

                }
            } else {
                waitTime = 60 * 1000;
            }
        }
    };

    private Thread thread;

    @Override
    public void onCreate() {
          thread = new Thread(runnable);
          thread.start();
    }

    @Override
    public void onDestroy() { thread.interrupt(); }

    public static class SyncNotify {
        public SyncNotify() {
            synchronized(waitObject) {
                waitObject.notify();
            }
        }
    }
}
