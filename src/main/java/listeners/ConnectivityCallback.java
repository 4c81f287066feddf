/*
 * Single callback that receives a boolean telling whether the device is connected.
 */
package listeners;

public interface ConnectivityCallback {
    void onConnectivityChanged(boolean isConnected);
}
