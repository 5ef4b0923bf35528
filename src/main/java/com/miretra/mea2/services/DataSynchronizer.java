/*
 * Started Android service that runs one background thread. Each pass of the thread's loop tries a
 * data synchronization, then a quiz result upload, then waits three minutes. The loop ends when
 * `trySynchronize` reports false or when `onDestroy` interrupts the thread; the service then stops
 * itself. Exceptions from either step are logged and do not end the loop.
 */
package com.miretra.mea2.services;

import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.miretra.mea2.AppState;

public class DataSynchronizer extends Service {

    public static final String TAG = DataSynchronizer.class.getCanonicalName();

    Thread syncThread = null;
    Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onDestroy() {
        // The interrupt wakes a pending `sleep`, and `sleep` restores the interrupt flag, so the
        // `while` check ends the loop.
        if (syncThread != null)
            syncThread.interrupt();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command while a worker thread exists does not start a second thread.
        if (syncThread != null) {
            Log.i(TAG, "Data Synchronization Service is already running");
            return super.onStartCommand(intent, flags, startId);
        }

        Log.i(TAG, "Starting Data Synchronization Service");
        syncThread = new Thread(new Runnable() {
            @Override
            public void run() {
                    AppState appState = new AppState(DataSynchronizer.this);
                    boolean canSynchronize = true;
                    while (!Thread.interrupted() && canSynchronize) {
                        Log.i(TAG, "Try updating AppData");
                        try {
                            // If this throws, `canSynchronize` keeps its previous value, so a
                            // network failure is retried on the next pass after the sleep.
                            canSynchronize = appState.trySynchronize();
                        } catch (NetworkErrorException e) {
                            Log.w(TAG, "Could not synchronize, network is unavailable", e);
                        } catch (Exception se) {
                            Log.e(TAG, "Error while synchronizing", se);
                            Crashlytics.logException(se);
                        }
                        try {
                            // The upload is attempted on every pass, even when the synchronization
                            // above failed.
                            appState.uploadQuizResult(appState.getAppId(), null);
                        } catch (Exception se) {
                            Log.e(TAG, "Quiz result upload failed", se);
                            Crashlytics.logException(se);
                        }

                        if (canSynchronize) {
                            // 180000 ms is three minutes. The sleep is skipped when sync returned
                            // false, so the loop exits at once.
                            sleep(180000);
                        }
                    }
                    // Clearing the reference lets a later `onStartCommand` start a fresh worker
                    // thread.
                    syncThread = null;
                    stopSelf();
                    Log.i(TAG, "Stopping Data Synchronization Service");
            }

            private void sleep(int milliseconds) {
                try {
                    Thread.sleep(milliseconds);
                } catch (InterruptedException e) {
                    // Keeps the interrupt from onDestroy, so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        });
        syncThread.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
