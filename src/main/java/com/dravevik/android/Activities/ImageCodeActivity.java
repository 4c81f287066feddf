/*
 * Full-screen zoomable viewer for one image whose DownloadDataFile arrives as the "metadata"
 * intent extra. Its url is fetched with Glide as a bitmap that carries the stored cookies, and the
 * result is shown and kept in loadedBitmap. A long press or either menu item runs
 * downloadAndShare, which reuses loadedBitmap or fetches again, and then shareBitmap writes the
 * bitmap to the media store and opens a share chooser. metadata is set only when the intent
 * carries a non-null url, so with no url there is nothing to share.
 */
package com.dravevik.android.Activities;

import Model.DownloadDataFile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravevik.android.R;

import app.session.DownloadHelper;
import app.util.CookieUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ortiz.touchview.TouchImageView;

public class ImageCodeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TouchImageView imageView;

    private ProgressBar progressBar;

    private DownloadHelper downloadRegistration;
    private DownloadDataFile metadata;
    private Bitmap loadedBitmap;

    /**
     * Runs after setSupportActionBar in onCreate so these settings apply to the toolbar from the
     * layout.
     */
    private void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // The up icon comes from the home-as-up calls above, so the white tint has to follow them;
        // with no action bar there may be no icon, hence the check.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When CookieUtils returns cookies they go out as one Cookie header on the image request; when
     * it returns null the request has no extra headers.
     */
    private GlideUrl buildImageRequest(String url) {
        LazyHeaders.Builder headersBuilder = new LazyHeaders.Builder();

        String authenticationCookies = CookieUtils.getCookies(this);
        if (authenticationCookies != null) {
            headersBuilder.addHeader("Cookie", authenticationCookies);
        }

        GlideUrl imageUrl = new GlideUrl(url, headersBuilder.build());
        return imageUrl;
    }

    /**
     * Each missing step (intent, extras, parcel, url) ends the method without loading, and
     * metadata stays null.
     */
    private void loadImageFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                DownloadDataFile dataFile = extras.getParcelable("metadata");
                if (dataFile != null) {
                    String url = dataFile.url;

                    if (url != null) {
                        metadata = dataFile;

                        RequestBuilder<Bitmap> requestBuilder =
                                Glide.with(this)
                                        .asBitmap()
                                        .load(buildImageRequest(url));

                        // A CustomTarget receives the decoded bitmap itself rather than binding it
                        // to a view, so the same bitmap can be displayed and kept for sharing.
                        requestBuilder.into(new CustomTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                progressBar.setVisibility(View.GONE);
                                imageView.setImageBitmap(resource);
                                // Stored so a later share can skip a second download.
                                loadedBitmap = resource;
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // Hides the spinner when Glide clears the request, such as when
                                // this activity's lifecycle ends.
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Inserts the bitmap into the device image collection and shares the content URI that comes
     * back. Every share adds a new gallery entry; a failed insert shows the error toast instead.
     */
    private void shareBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // insertImage returns the new entry's content URI as a string, or null when the insert
            // fails; the title passed is empty.
            String saved = MediaStore.Images.Media.insertImage(this.getContentResolver(), bitmap, "", null);
            if (saved == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, "");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse(saved));

            share.setType("image/*");
            startActivity(Intent.createChooser(
                    share,
                    getString(R.string.share_image_export_title)));
        }
    }

    /**
     * Does nothing when the metadata or url is missing or the url is empty. If the first load has
     * not finished, fetches the image again just for sharing and shows a toast if that load
     * fails.
     */
    private void downloadAndShare() {
        if (metadata != null) {
            String url = metadata.url;
            if (url != null && !url.isEmpty()) {

                // loadedBitmap is still null while the first load is running or if it never
                // delivered, so a separate request is made just for the share.
                if (loadedBitmap == null) {
                    RequestBuilder<Bitmap> requestBuilder =
                            Glide.with(this)
                                    .asBitmap()
                                    .load(buildImageRequest(metadata.url));

                    requestBuilder.into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // This bitmap is not kept in loadedBitmap, so another share before the
                            // first load finishes fetches again.
                            shareBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    shareBitmap(loadedBitmap);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_code);

        imageView = findViewById(R.id.touchImageView);
        progressBar = findViewById(R.id.progress);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setupToolbar();

        loadImageFromIntent();

        // The receiver only shows a "Download completed" toast when the helper delivers a
        // broadcast.
        downloadRegistration = new DownloadHelper(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(context.getApplicationContext(), "Download completed", Toast.LENGTH_SHORT).show();
            }
        });

        // Returning true consumes the long press, so no other long-click handling runs.
        imageView.setOnLongClickListener(view -> {
            downloadAndShare();
            return true;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_code_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home goes back; the download and share items both call downloadAndShare, so both end in
        // the share chooser.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.downloadMenuItem) {
            downloadAndShare();
        } else if (id == R.id.shareMenuItem) {
            downloadAndShare();
        }

        return super.onOptionsItemSelected(item);
    }
}
