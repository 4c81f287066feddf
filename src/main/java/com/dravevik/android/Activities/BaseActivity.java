/*
 * Base activity that, while started, listens on the event bus for the sticky offline-dismissed
 * event and opens OfflineActivity when the network is still down. offlineShown stops the delayed
 * check from opening the offline screen twice and is cleared when the dismiss event arrives.
 * Subclasses set retryListener to be told when the connection is back. Registration happens in
 * onStart.
 */
package com.dravevik.android.Activities;

import Model.Enum.MessageEventType;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dravevik.android.R;

import app.session.EventTypeHolder;
import app.util.NetworkUtils;

import listeners.ScrollListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    private boolean offlineShown;
    ScrollListener retryListener;

    private void removeStickyEvent() {
        // getStickyEvent returns null when no EventTypeHolder is held, so the removal only runs
        // for a real event.
        EventTypeHolder stickyEvent = EventBus.getDefault().getStickyEvent(EventTypeHolder.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
    }

    void showOfflineScreen() {
        // The network is checked 1500 ms after the call, not at call time, so a brief drop that
        // recovers within that delay never opens the screen.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!NetworkUtils.isNetworkAvailable(this) && !offlineShown) {
                offlineShown = true;

                startActivity(new Intent(this, OfflineActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        }, 1500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears a dismiss event left from an earlier screen; otherwise the sticky subscription
        // would deliver it right after onStart registers this activity.
        removeStickyEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventTypeHolder event) {
        if (event.getType() == MessageEventType.offlineViewDissmissed) {
            offlineShown = false;
            // The screen that waits for the retry takes the event off the bus, so a later
            // onStart does not replay it.
            if (retryListener != null) {
                removeStickyEvent();
            }

            // Still offline after a dismiss means the offline screen is scheduled again; only a
            // live connection reaches the retry callback.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                showOfflineScreen();
            } else if (retryListener != null) {
                retryListener.onConnectionRestored();
            }
        }
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
