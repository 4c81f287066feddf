/*
 * Keeps session strings (CRS token, user id, location, last endpoint, confirmation text and last
 * update time) in SecurePreferences under fixed keys. Every setter except setConfirmationText
 * writes on a new thread and returns before the write, so a read right after may still see the old
 * value. setConfirmationText writes on the caller's thread. Getters give null for anything never
 * stored.
 */
package app.session;

import android.content.Context;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SessionStore {

    public final String crsTokenKey = "crsTokenKey";
    public final String userIdCookieKey = "user_id_cookie";
    private final String confirmationTextKey = "confirmationTextKey";
    private final String lastUpdateKey = "last_update_key";
    public final String locationKey = "ig_location";
    private final String lastEndpointKey = "last_endpoint";
    public SecurePreferences storage;

    public SessionStore(Context context) {
        this.storage = new SecurePreferences(context);
    }

    public void setLastUpdate(long ms) {
        Runnable task = () -> {
            // Stored as decimal milliseconds, the form isStale parses back.
            this.storage.putString(String.valueOf(ms), this.lastUpdateKey);
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public void clear() {
        // Clears every key in the shared store, not only these session keys.
        this.storage.clearAll();
    }

    /**
     * False when nothing is stored; otherwise true only after more than one hour, 3,600,000 ms.
     * Example: a stored time 3,600,001 ms ago gives true, and exactly 3,600,000 ms gives false.
     * Stored text that isn't a whole number throws NumberFormatException.
     */
    public Boolean isStale() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String lastUpdateString = this.storage.getString(this.lastUpdateKey);
        if (lastUpdateString == null) {
            return false;
        }

        Timestamp currentTime = new Timestamp(System.currentTimeMillis());
        Date currentTimeDate = new Date(currentTime.getTime());

        Timestamp lastUpdateAt = new Timestamp(Long.parseLong(lastUpdateString));
        Date lastUpdateAtDate = new Date(lastUpdateAt.getTime());

        long diff = currentTimeDate.getTime() - lastUpdateAtDate.getTime();

        return diff > 60 * 60 * 1000;
    }

    public String getLocation() {
        return this.storage.getString(this.locationKey);
    }

    public String getUserId() {
        return this.storage.getString(this.userIdCookieKey);
    }

    public String getCrsToken() {
        return this.storage.getString(this.crsTokenKey);
    }

    public String getConfirmationText() {
        return this.storage.getString(this.confirmationTextKey);
    }

    public String getLastEndpoint() {
        return this.storage.getString(this.lastEndpointKey);
    }

    public void setCrsToken(String token) {

        Runnable task = () -> {
            this.storage.putString(token, this.crsTokenKey);
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public void setConfirmationText(String text) {
        // Synchronous, so a read right after this returns the new text.
        this.storage.putString(text, this.confirmationTextKey);
    }

    public void setLastEndpoint(String url) {
        Runnable task = () -> {
            this.storage.putString(url, this.lastEndpointKey);
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public void setUserId(String id) {
        Runnable task = () -> {
            this.storage.putString(id, this.userIdCookieKey);
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    public void setLocation(String location) {
        Runnable task = () -> {
            this.storage.putString(location, this.locationKey);
        };
        Thread thread = new Thread(task);
        thread.start();
    }
}
