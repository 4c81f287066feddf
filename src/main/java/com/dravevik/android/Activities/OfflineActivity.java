/*
 * Full-screen offline screen that closes itself once connectivity returns, either when the
 * connectivity receiver reports a connection or when the retry button finds the network available.
 * On closing it posts a sticky offline-dismissed event, so BaseActivity screens receive it even
 * when they register only after it was posted. The receiver is registered in onResume and
 * unregistered in onPause and onStop. Back presses do nothing, so these two paths are the only
 * ways out.
 */
package com.dravevik.android.Activities;

import Model.Enum.MessageEventType;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dravevik.android.R;

import app.session.EventTypeHolder;
import app.util.NetworkUtils;

import listeners.ConnectivityCallback;

import org.greenrobot.eventbus.EventBus;

import services.ConnectivityStatusReceiver;

public class OfflineActivity extends BaseActivity implements ConnectivityCallback {

    private ConnectivityStatusReceiver connectivityReceiver;

    private void setupWindow() {
        // requestFeature has to run before setContentView adds content, which is why setupWindow
        // is called before the layout is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception ignored) {

            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            finish();
            overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
            // Posted sticky so the screen underneath receives it when it restarts and registers in
            // onStart.
            EventBus.getDefault().postSticky(new EventTypeHolder(MessageEventType.offlineViewDissmissed));
        }
    }

    // Back navigation is blocked while the offline screen is shown.
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_offline);

        connectivityReceiver = new ConnectivityStatusReceiver(this);

        Button retryButton = findViewById(R.id.retry_button_offline);
        retryButton.setOnClickListener(view -> {
            // With no network a tap does nothing and the screen stays up.
            if (NetworkUtils.isNetworkAvailable(this)) {
                finish();
                overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
                EventBus.getDefault().postSticky(new EventTypeHolder(MessageEventType.offlineViewDissmissed));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterConnectivityReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    @Override
    protected void onStop() {
        unregisterConnectivityReceiver();
        super.onStop();
    }
}
