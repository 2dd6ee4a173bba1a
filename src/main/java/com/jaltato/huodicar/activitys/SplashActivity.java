/*
 * Shows a full-screen splash image, then routes to the main screen or to the login guide depending
 * on whether the application can restore a saved login. The routing runs when a message posted in
 * onCreate reaches the handler two seconds later. Removing that message in onNewIntent, in
 * onDestroy or on an "isfinsh" start stops the redirect. The image comes from a downloaded file
 * when it decodes, and otherwise from a bundled resource.
 */
package com.jaltato.huodicar.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ftp.FTPContants;
import com.jaltato.huodicar.utils.FileUtils;

public class SplashActivity extends Activity {

    private FrameLayout rootView;
    private ImageView splashImageView;

    private AnimationSet animationSet;

    private PhoneApplication app;

    /**
     * Overrides dispatchMessage, so any message, whatever its what value, triggers routing; the
     * activity finishes after starting the next screen.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (app.restoreLoginState()) {
                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(SplashActivity.this, GuideLoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (PhoneApplication) getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR).init();
        setContentView(R.layout.activity_splash);
        // The extra key is spelled "isfinsh". A launch carrying it as true closes the splash at
        // once, without loading the image or posting the redirect.
        boolean isfinish = getIntent().getBooleanExtra("isfinsh",false);
        if (isfinish){
            handler.removeCallbacksAndMessages(null);
            finish();
        }else {
            initViews();
            // Posts the redirect after 2000 ms.
            handler.sendEmptyMessageDelayed(0, 2000);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Lets a running splash be closed by a new intent carrying the same extra. The pending
        // redirect is cancelled first, so it cannot start another screen.
        boolean isfinish = intent.getBooleanExtra("isfinsh",false);
        if (isfinish){
            handler.removeCallbacksAndMessages(null);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages keeps the handler from starting the next screen after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * This method and startAnimations both create the shared AnimationSet lazily, so either can
     * run first and both act on the same set. When the set ends, it routes by the same login
     * check, but without FLAG_ACTIVITY_NEW_TASK.
     */
    private void setupAnimationListener() {
        if (animationSet == null) {
            animationSet = new AnimationSet(false);
        }
        // 监听动画结束事件
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (app.restoreLoginState()) {
                    // 动画结束后启动主页Activity
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, GuideLoginActivity.class);
                    startActivity(intent);
                }
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initViews() {
        rootView = (FrameLayout) findViewById(R.id.root_view);
        splashImageView = (ImageView) findViewById(R.id.image_view);
        loadSplashImage(splashImageView, this);
    }

    /**
     * Runs a one-second rotation, a grow-from-zero scale and a fade-in together on the root view,
     * pivoting on its centre. AnimationSet(false) lets each child keep its own interpolator, and
     * fillAfter holds the final state.
     */
    private void startAnimations() {
        if (animationSet == null) {
            animationSet = new AnimationSet(false);
        }

        // 旋转动画
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(true);

        // 放大动画
        ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        scaleAnimation.setFillAfter(true);

        // 淡入动画
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillAfter(true);

        // 将动画添加到动画集
        animationSet.addAnimation(rotateAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(fadeInAnimation);

        // 播放动画集
        rootView.startAnimation(animationSet);
    }

    public void loadSplashImage(ImageView splashImageView, Context context) {
        // The path is the parent of the external cache directory plus the logo folder and the
        // welcome image name. A null bitmap, from a missing or undecodable file, falls back to the
        // bundled welcome_bg.
        String imagePath = getExternalCacheDir()
                .getParent() + "/" + FTPContants.logoDirName + "/" + FileUtils.welcomeBgFileName;
        Bitmap bitmap = FileUtils.loadScaledBitmap(imagePath, context);
        if (bitmap != null) {
            splashImageView.setImageBitmap(bitmap);
        } else {
            splashImageView.setImageResource(R.mipmap.welcome_bg);
        }
    }
}
