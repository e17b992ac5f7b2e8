/*
 * Gates entry to the game behind a one-time consent screen. onCreate reads a boolean from this
 * activity's private preferences. If it is set, startGame launches PythonSDLActivity and finishes
 * this activity; otherwise showPrivacyScreen builds a layered view tree entirely in code: a
 * flickering full-screen background, then an image panel holding an outlined title, HTML body text
 * with a tappable link, and two outlined buttons, which rotates and fades into place. Agreeing
 * stores the flag before starting the game, so later launches skip the screen, while closing only
 * finishes the activity.
 */
package org.seldalix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    private static final String PRIVACY_URL = "https://game-site.example/privacy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden so the code-built screen covers the whole window; the null check covers themes
        // that supply no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (hasUserAcceptedPrivacy()) {
            startGame();
        } else {
            showPrivacyScreen();
        }
    }

    private void showPrivacyScreen() {
        // 主容器设置为黑色
        FrameLayout rootView = new FrameLayout(this);
        // The black root shows through if the background bitmap fails to load.
        rootView.setBackgroundColor(Color.BLACK);

        // --- Layer 1: 背景 (x-birctreel.png) ---
        final ImageView backgroundView = new ImageView(this);
        // CENTER_CROP fills the view while keeping the aspect ratio, cropping whichever edges
        // overflow.
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // loadAssetBitmap returns null for a missing or undecodable file, leaving the ImageView
        // empty.
        Bitmap bgBitmap = loadAssetBitmap("x-birctreel.png");
        if (bgBitmap != null) {
            backgroundView.setImageBitmap(bgBitmap);
        }

        rootView.addView(backgroundView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The flicker loop starts here and keeps running on this thread until the activity is
        // destroyed.
        startGlitchEffect(backgroundView);

        // --- Layer 2: 手部图片 (x-hand.png) ---
        FrameLayout containerLayout = new FrameLayout(this);
        // Lets children such as the title, placed 830 px from the left, draw past the panel's
        // bounds when the image is narrower than their margins.
        containerLayout.setClipChildren(false);

        // 默认宽高
        int handWidth = 100;
        int handHeight = 100;

        Bitmap handBitmap = loadAssetBitmap("x-hand.png");

        if (handBitmap != null) {
            containerLayout.setBackground(new BitmapDrawable(getResources(), handBitmap));
            // The panel takes the bitmap's pixel size, so the raw-pixel margins of its children
            // below are measured against the image's own pixels.
            handWidth = handBitmap.getWidth();
            handHeight = handBitmap.getHeight();
        } else {
            containerLayout.setBackgroundColor(Color.WHITE);
        }

        FrameLayout.LayoutParams handParams = new FrameLayout.LayoutParams(handWidth, handHeight);
        handParams.gravity = Gravity.CENTER;

        containerLayout.setTranslationY(400);
        containerLayout.setTranslationX(-200);

        rootView.addView(containerLayout, handParams);

        // 字体加载
        Typeface fontTitle = Typeface.DEFAULT;
        Typeface fontBody = Typeface.DEFAULT;
        // A failure leaves any font not yet loaded at Typeface.DEFAULT, and the exception is
        // swallowed so the screen still shows.
        try {
            fontTitle = Typeface.createFromAsset(getAssets(), "x-game/x-gui/x-font/x-T.ttf");
            fontBody = Typeface.createFromAsset(getAssets(), "x-game/x-gui/x-font/x-N.ttf");
        } catch (Exception e) {
        }

        // --- Layer 3: 标题 "确认政策" ---
        StrokeTextView headerText = new StrokeTextView(this);
        headerText.setText("确认政策");
        headerText.setTextSize(24);
        headerText.setTextColor(Color.parseColor("#C69949"));
        // A 7 px outline that StrokeTextView draws beneath the fill.
        headerText.setStroke(Color.parseColor("#394042"), 7);
        headerText.setTypeface(fontTitle);
        headerText.setGravity(Gravity.CENTER); // 文字内部居中

        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        // Margins are raw pixels, not dp, measured from the panel's top-left corner because of
        // TOP|LEFT gravity.
        headerLp.leftMargin = 830;
        headerLp.topMargin = 110;

        headerLp.gravity = Gravity.TOP | Gravity.LEFT;

        containerLayout.addView(headerText, headerLp);

        // --- Layer 4: 正文内容 ---
        TextView bodyText = new TextView(this);
        String contentHtml = "请先阅读 <a href=\""+ PRIVACY_URL +"\">《隐私声明》</a> 了解详细条款。<br>"
                + "点击同意并订立此誓约，<br>"
                + "即可进入二律背反的世界。";

        // API 24 and later take the flags overload; older versions fall back to the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bodyText.setText(Html.fromHtml(contentHtml, Html.FROM_HTML_MODE_LEGACY));
        } else {
            bodyText.setText(Html.fromHtml(contentHtml));
        }

        // Without LinkMovementMethod, the anchor would render as text but would not respond to
        // taps.
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        bodyText.setGravity(Gravity.CENTER); // 文字内部居中
        bodyText.setTextSize(16);
        bodyText.setTextColor(Color.parseColor("#5B6559"));
        bodyText.setTypeface(fontBody);
        bodyText.setLineSpacing(0, 1.4f);

        // A fixed 1018 px width makes the centered body text wrap at that width.
        FrameLayout.LayoutParams bodyLp = new FrameLayout.LayoutParams(
                1018,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        bodyLp.leftMargin = 500;
        bodyLp.topMargin = 300;

        bodyLp.gravity = Gravity.TOP | Gravity.LEFT;

        containerLayout.addView(bodyText, bodyLp);

        // --- Layer 5: 按钮行 ---
        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER);

        // 关闭按钮
        Button btnClose = new Button(this) {
            // Draws twice: first an outline pass with a 4 px stroke in the dark color, then a fill
            // pass in the original color on top.
            @Override
            protected void onDraw(Canvas canvas) {
                int originColor = getCurrentTextColor();
                getPaint().setStyle(Paint.Style.STROKE);
                getPaint().setStrokeWidth(4);
                setTextColor(Color.parseColor("#394042"));
                super.onDraw(canvas);
                getPaint().setStyle(Paint.Style.FILL);
                // The color captured before the outline pass is restored, so the fill keeps the
                // button's own text color.
                setTextColor(originColor);
                super.onDraw(canvas);
            }
        };
        btnClose.setText("关闭");
        btnClose.setTextSize(20);
        btnClose.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
        btnClose.setTextColor(Color.parseColor("#C69949"));
        btnClose.setTypeface(fontBody);
        btnClose.setBackgroundColor(Color.TRANSPARENT);
        // Closing stores nothing, so the consent screen returns on the next launch.
        btnClose.setOnClickListener(v -> finish());

        // 同意按钮
        Button btnAgree = new Button(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                int originColor = getCurrentTextColor();
                getPaint().setStyle(Paint.Style.STROKE);
                getPaint().setStrokeWidth(4);
                setTextColor(Color.parseColor("#394042"));
                super.onDraw(canvas);
                getPaint().setStyle(Paint.Style.FILL);
                setTextColor(originColor);
                super.onDraw(canvas);
            }
        };
        btnAgree.setText("同意并继续");
        btnAgree.setTextSize(20);
        btnAgree.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
        btnAgree.setTextColor(Color.parseColor("#C69949"));
        btnAgree.setTypeface(fontBody);
        btnAgree.setBackgroundColor(Color.TRANSPARENT);
        btnAgree.setOnClickListener(v -> {
            // The flag is saved before leaving, so the next onCreate goes straight to the game.
            setPrivacyAccepted(true);
            startGame();
        });

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonsLayout.addView(btnClose, btnLp);

        View spaceView = new View(this);
        // A 20 dp wide, 1 px high spacer keeps the two buttons apart.
        buttonsLayout.addView(spaceView, new LinearLayout.LayoutParams(dpToPx(20), 1));

        buttonsLayout.addView(btnAgree, btnLp);

        FrameLayout.LayoutParams buttonsLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonsLp.leftMargin = 570;
        buttonsLp.topMargin = 540;

        buttonsLp.gravity = Gravity.TOP | Gravity.LEFT;

        containerLayout.addView(buttonsLayout, buttonsLp);

        // --- 动画逻辑：旋转淡入 ---
        containerLayout.setPivotX(handWidth / 2f);
        containerLayout.setPivotY(handHeight);

        // 初始隐藏
        containerLayout.setAlpha(0f);
        // Start state: invisible, rotated 90 degrees, pushed 600 px right and 1000 px down; this
        // replaces the translation set earlier.
        containerLayout.setRotation(90f);
        containerLayout.setTranslationX(600);
        containerLayout.setTranslationY(1000);

        // After a 1 s delay, the panel spends 1.5 s easing to full opacity, upright, at offset
        // (-320, 300); DecelerateInterpolator slows it toward the end.
        containerLayout.animate()
                .setStartDelay(1000)
                .alpha(1f)
                .rotation(0f)
                .translationX(-320)
                .translationY(300)
                .setDuration(1500)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        setContentView(rootView);
    }

    // --- 工具方法 ---
    private Bitmap loadAssetBitmap(String fileName) {
        try {
            // Opens from the APK's assets directory and throws IOException if the file is absent.
            InputStream is = getAssets().open(fileName);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // decodeStream yields null for data it cannot decode; this is only logged, and null is
            // still returned for the caller to check.
            if (bmp == null) {
                Log.e("PrivacyUI", "【解码失败】文件存在，但无法转换为图片: " + fileName);
            }
            is.close();
            return bmp;
        } catch (IOException e) {
            Log.e("PrivacyUI", "【文件丢失】找不到文件: " + fileName, e);
            return null;
        }
    }

    private void startGlitchEffect(final ImageView targetView) {
        // The no-argument Handler binds to the calling thread's looper, the UI thread here, so
        // view changes in the loop are allowed.
        final Handler handler = new Handler();
        final Random random = new Random();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checking isDestroyed ends the loop; without it the runnable would keep
                // rescheduling after the activity is gone.
                if (targetView == null || isDestroyed())
                    return;
                // Alpha falls in [0.8, 1.0), giving a slight random dimming on each tick.
                float newAlpha = 0.8f + (random.nextFloat() * 0.2f);
                targetView.setAlpha(newAlpha);
                // About one tick in five jitters the image. Each offset lies in [-7.5, 7.5) px;
                // for example, nextFloat 0.9 gives (0.9 - 0.5) * 15 = 6 px.
                if (random.nextFloat() > 0.8f) {
                    float offsetX = (random.nextFloat() - 0.5f) * 15;
                    float offsetY = (random.nextFloat() - 0.5f) * 15;
                    targetView.setTranslationX(offsetX);
                    targetView.setTranslationY(offsetY);
                } else {
                    // All other ticks snap back to the origin, so each jitter lasts only a single
                    // tick.
                    targetView.setTranslationX(0);
                    targetView.setTranslationY(0);
                }
                // Reschedules itself every 50 to 149 ms, so the flicker repeats until the activity
                // is destroyed.
                int delay = 50 + random.nextInt(100);
                handler.postDelayed(this, delay);
            }
        });
    }

    private int dpToPx(int dp) {
        // Scales by display density and truncates; for example, 20 dp at density 2.75 gives 55 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private void startGame() {
        // Finishing afterward means Back from the game does not return to the consent screen.
        Intent intent = new Intent(this, PythonSDLActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean hasUserAcceptedPrivacy() {
        // getPreferences uses a file private to this activity, and the default of false shows the
        // screen on first launch.
        return getPreferences(Context.MODE_PRIVATE).getBoolean("PRIVACY_ACCEPTED", false);
    }

    private void setPrivacyAccepted(boolean accepted) {
        // apply() updates memory at once and writes to disk asynchronously, so the immediate
        // startGame does not wait on I/O.
        getPreferences(Context.MODE_PRIVATE).edit().putBoolean("PRIVACY_ACCEPTED", accepted).apply();
    }

    public static class StrokeTextView extends AppCompatTextView {
        /**
         * A stroke width of 0 disables the outline pass entirely.
         */
        private int mStrokeColor = 0;
        private float mStrokeWidth = 0;

        public StrokeTextView(Context context) {
            super(context);
        }

        public void setStroke(int color, float width) {
            mStrokeColor = color;
            mStrokeWidth = width;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The outline pass runs only after setStroke supplies a positive width; otherwise
            // there is one plain draw.
            if (mStrokeWidth > 0) {
                int currentTextColor = getCurrentTextColor();
                getPaint().setStyle(Paint.Style.STROKE);
                getPaint().setStrokeWidth(mStrokeWidth);
                setTextColor(mStrokeColor);
                super.onDraw(canvas);
                getPaint().setStyle(Paint.Style.FILL);
                setTextColor(currentTextColor);
            }
            // This pass always runs, drawing the fill over any outline.
            super.onDraw(canvas);
        }
    }
}
