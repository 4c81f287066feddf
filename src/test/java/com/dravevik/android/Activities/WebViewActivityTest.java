package com.dravevik.android.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void launcherStartLoadsHomePage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, launcher).setup().get();

        assertEquals("https://storefront.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
