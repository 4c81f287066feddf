package services;

import android.content.Context;
import android.content.pm.PackageInfo;

import app.util.AppInfo;

/** Constants shared by the services */
public class Constants {

	/**
	 * Intent actions definition
	 */
	public abstract static class IntentActions {
		public static String startForegroundAction = "STARTFOREGROUND_ACTION";
	}

	/**
	 * Custom User-Agent Definition
	 */
	public abstract static class UserAgentProvider {
		private static final String DEFAULT_USER_AGENT = "Example-Store-UAG-Android-{v}-API";

		public static String buildUserAgent(Context context) {
			final AppInfo appInfo = new AppInfo(context);
			final PackageInfo packageInfo = appInfo.getPackageInfo();
			// Extract the app version from the package info
			if (packageInfo != null) {
				// Every {v} is replaced with versionName; version 2.3 gives "...-Android-2.3-API".
				return DEFAULT_USER_AGENT
						.replace("{v}", packageInfo.versionName);
			}
			// Without package info the result is an empty string, not the template.
			return "";
		}
	}
}
