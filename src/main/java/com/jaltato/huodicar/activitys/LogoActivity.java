/*
 * Displays an image file given by path, full screen with the status bar hidden. It closes on a
 * tap, or at once if the path is empty or showCachedImage reports failure.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;

/**
 * Shows the welcome image UpdateService has just downloaded (extra "path"), full screen, the way the
 * splash screen will show it from now on. A tap closes it.
 */
public class LogoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
        ImageView logoImage = findViewById(R.id.logo_image);
        String path = getIntent().getStringExtra("path");
        // Nothing to show without a readable image.
        if (TextUtils.isEmpty(path) || !app.showCachedImage(path, logoImage, this)) {
            finish();
            return;
        }
        // Tap-to-close is set only once the image is shown.
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
