/*
 * On each broadcast, checks whether a network is available and passes that true-or-false result to
 * the callback given at construction.
 */
package services;

import app.util.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import listeners.ConnectivityCallback;

/**
 * Broadcast receiver for connectivity status changes
 */
public class ConnectivityStatusReceiver extends BroadcastReceiver {

	private final ConnectivityCallback listener;

	public ConnectivityStatusReceiver(ConnectivityCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Availability is checked afresh on every broadcast; the intent's contents are not read.
		final boolean isConnected = NetworkUtils.isNetworkAvailable(context);
		listener.onConnectivityChanged(isConnected);
	}
}
