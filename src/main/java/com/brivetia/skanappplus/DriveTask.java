/*
 * Runs background work that needs a Google Play services client with the Drive file scope.
 * doInBackground connects the client and blocks until either the connect callback or the failure
 * callback fires. If the client connected, it calls the subclass's runWithClient and disconnects
 * once that returns. Subclasses implement runWithClient and reach the client through getClient,
 * which is connected only while that call runs.
 */
package com.brivetia.skanappplus;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class DriveTask <Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private GoogleApiClient client;

    public DriveTask(Context context) {
        // Creates a Drive client using Google Play services.
        client = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();
    }

    @Override
    protected final Result doInBackground(Params... params) {
        // One count, so whichever of the success or failure callbacks fires first releases the
        // wait.
        final CountDownLatch latch = new CountDownLatch(1);
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int i) {}
        });
        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });
        client.connect();

        try {
            latch.await();
        } catch (InterruptedException e) {
            client.disconnect();
            return null;
        }

        // Failure also counts the latch down, so connection state decides the outcome; a failed
        // connect yields a null result.
        if (!client.isConnected()) {
            return null;
        }

        try {
            return runWithClient(params);
        } finally {
            // Runs even if runWithClient throws.
            client.disconnect();
        }
    }

    protected abstract Result runWithClient(Params... params);

    protected GoogleApiClient getClient() {
        return client;
    }
}
