/*
 * Classifies URLs for the WebView client: download links, in-app site pages, and sign-in pages of
 * several providers. Some checks parse the host with java.net.URI and match a domain or its
 * subdomains. Others only look for substrings anywhere in the URL.
 */
package app.util;

import android.content.Context;

import com.dravevik.android.R;

import java.net.URI;

import text.StringUtils;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class UrlPolicy {
    private final Context context;

    public UrlPolicy(Context context) {
        this.context = context;
    }

    private boolean isBlockedRedirect(String host, String url) {
        ArrayList<String> hostsToBlock = new ArrayList<>();

        if (!hostsToBlock.contains(host)) {
            return false;
        }
        return !matchesHostRule(host, url);
    }

    private boolean matchesHostRule(String host, String url) {
        HashMap<String, String> rules = new HashMap<>();

        String rule = rules.get(host);
        if (rule == null) {
            return false;
        }
        return url.contains(rule);
    }

    /**
     * Case-insensitive match on the exact domain or any subdomain: "api.discord.com" matches
     * "discord.com", but "notdiscord.com" does not. URLs that cannot be parsed or have no host
     * give false.
     */
    private boolean hasHost(String url, String domain) {
        try {
            String host = new URI(url).getHost();
            if (host == null) {
                return false;
            }
            String lowerHost = host.toLowerCase(Locale.ROOT);
            return lowerHost.equals(domain) || lowerHost.endsWith("." + domain);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Needs an "https" prefix plus one of the download markers anywhere in the URL.
     */
    private boolean isDownloadUrl(String url) {
        return url.startsWith("https") && (url.contains("?order=download") || url.contains("?export_data=1") || url.contains("?i=true") || url.contains(".pdf"));
    }

    /**
     * Null, empty, non-https or unparsable URLs return false. Otherwise && binds before ||, so the
     * result is true when the host equals host_website or isBlockedRedirect holds.
     */
    public boolean shouldOpenInApp(String host, String url) {
        if (!StringUtils.isNullOrEmpty(url)) {
            try {
                if ("https".equalsIgnoreCase(new URI(url).getScheme())) {
                    String website = this.context.getString(R.string.host_website);
                    return !StringUtils.isNullOrEmpty(host) && host.equals(website) || isBlockedRedirect(host, url);
                }
            } catch (URISyntaxException e) {
            }
        }

        return false;
    }

    public boolean isAppleSignIn(String url) {
        return hasHost(url, "appleid.apple.com") && url.contains("authorize");
    }

    public boolean isDataImage(String url) {
        return url.contains("data:image") && url.contains("base64");
    }

    public boolean isDiscordAuth(String url) {
        if (!hasHost(url, "discord.com")) {
            return false;
        }
        return (url.contains("discord.com/api/oauth2/") && url.contains("authorize")) || url.contains("discord.com/login") || (url.contains("discord.com/oauth2/") && url.contains("authorize"));
    }

    /**
     * Substring checks only, so any URL containing both texts counts, even when they appear only
     * in its query.
     */
    public boolean isFacebookAuth(String url) {
        return url.contains("facebook.com") && url.contains("oauth");
    }

    public boolean isGoogleAuth(String url) {
        return url.contains("accounts.google.com") && url.contains("oauth");
    }

    public boolean isDownloadLink(String url) {
        return isDownloadUrl(url);
    }

    /**
     * The WebView client uses this to keep sign-in pages from being stored as the last endpoint.
     */
    public boolean isOAuthUrl(String url) {
        return isGoogleAuth(url) || isAppleSignIn(url) || isFacebookAuth(url) || isDiscordAuth(url);
    }

    /**
     * Only the query marker is checked, not the host.
     */
    public boolean isTwitterAuth(String url) {
        return url.contains("?auth_twitter=1");
    }
}
