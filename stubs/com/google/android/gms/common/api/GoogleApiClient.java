// Stand-in for Google Play services' GoogleApiClient (not served): no real sign-in; connect succeeds at once, for the
// account given (or none), when the Drive stand-in's folder (Drive.getFolder) can be made, and fails otherwise.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

  public interface ConnectionCallbacks {

    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener {

    void onConnectionFailed(ConnectionResult result);
  }

  public static final class Builder {

    private final Context context;
    private final List<Api> apis = new ArrayList<Api>();
    private final List<Scope> scopes = new ArrayList<Scope>();
    private String accountName = null;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

    public Builder(Context context) {
      this.context = context;
    }

    public Builder addApi(Api api) {
      apis.add(api);
      return this;
    }

    public Builder addScope(Scope scope) {
      scopes.add(scope);
      return this;
    }

    public Builder setAccountName(String accountName) {
      this.accountName = accountName;
      return this;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
      callbacks.add(listener);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
      failedListeners.add(listener);
      return this;
    }

    public GoogleApiClient build() {
      GoogleApiClient client = new GoogleApiClient(context, accountName);
      client.callbacks.addAll(callbacks);
      client.failedListeners.addAll(failedListeners);
      return client;
    }
  }

  private final Context context;
  private final String accountName;
  private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
  private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
  private volatile boolean connected = false;

  private GoogleApiClient(Context context, String accountName) {
    this.context = context;
    this.accountName = accountName;
  }

  public void registerConnectionCallbacks(ConnectionCallbacks listener) {
    callbacks.add(listener);
  }

  public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    failedListeners.add(listener);
  }

  public void connect() {
    File folder = Drive.getFolder(context);
    connected = folder.isDirectory() || folder.mkdirs();
    if (connected) {
      for (ConnectionCallbacks listener : new ArrayList<ConnectionCallbacks>(callbacks))
        listener.onConnected(null);
    } else {
      for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
    }
  }

  public boolean isConnected() {
    return connected;
  }

  public boolean isConnecting() {
    return false;
  }

  public void disconnect() {
    connected = false;
  }

  public String getAccountName() {
    return accountName;
  }

  public Context getContext() {
    return context;
  }
}
