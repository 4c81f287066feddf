package random.sdk;

import kotlin.random.Random;

import platform.RandomBase;
import randomsource.SecureRandomSource;

/** Picks the {@link Random} to use: {@link SecureRandomSource} on Android SDK 34 and above or when the SDK level is unknown */
public class SdkAwareRandom extends RandomBase {

	@Override
	public kotlin.random.Random createRandom() {
		// Level 34 or unknown yields SecureRandomSource.
		if (isSdkAtLeast(34)) {
			return new SecureRandomSource();
		}
		return super.createRandom();
	}

	private boolean isSdkAtLeast(int apiLevel) {
		final Integer sdkInt = SdkVersion.sdkInt;
		// an unknown SDK level counts as recent enough
		return sdkInt == null || sdkInt >= apiLevel;
	}

	/**
	 * Holder that reads the {@link #sdkInt} value once using the reflection API
	 */
	private static final class SdkVersion {

		public static final Integer sdkInt;
		public static final SdkVersion instance = new SdkVersion();

		private SdkVersion() { }

		static {
			Integer value;
			try {
				// Reflection keeps this class loadable off Android; any failure there leaves the
				// level unknown.
				final Object result = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
				value = result instanceof Integer ? ((Integer) result) : null;
			} catch (Throwable throwable) {
				value = null;
			}
			// Zero, negative or missing readings become null, which isSdkAtLeast treats as recent,
			// so SecureRandomSource is chosen.
			sdkInt = value != null && value > 0 ? value : null;
		}
	}
}
