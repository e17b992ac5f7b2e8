/*
 * Robolectric tests for the launcher activity's privacy-consent screen. Each test builds
 * MainActivity on a simulated landscape screen, finds views by searching the view tree for text,
 * and drives time by advancing the main looper clock. The tests cover the entrance animation,
 * falling back when assets are missing, tapping the policy link, the close and agree paths (which
 * do or do not store the consent flag), the outlined title drawing and the background flicker.
 * Activity launches are not run; Robolectric records them, and the tests read them back through
 * shadowOf.
 */
package org.seldalix.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 960×540 dp at xhdpi (2 px per dp) gives a 1920×1080 px screen, and native graphics mode makes
 * text measurement and bitmap pixels real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class MainActivityTest {

    /** MainActivity with none of the app's assets, as when they are missing. */
    public static class NoAssetsActivity extends MainActivity {
        /**
         * The system AssetManager does not hold the app's image or fonts, so every asset load in
         * MainActivity fails and its fallback paths run.
         */
        @Override
        public AssetManager getAssets() {
            return Resources.getSystem().getAssets();
        }
    }

    @Test
    public void firstLaunchShowsPrivacyScreenWithAssets() throws Exception {
        // While paused, animation frames run only as the test advances the looper clock, so the
        // idle calls below set the animation time exactly.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView title = find(activity, "确认政策");
        TextView body = find(activity, "《隐私声明》");
        assertTrue(title instanceof MainActivity.StrokeTextView);
        assertNotNull(find(activity, "关闭"));
        assertNotNull(find(activity, "同意并继续"));
        assertNotEquals(Typeface.DEFAULT, title.getTypeface());
        assertNotEquals(Typeface.DEFAULT, body.getTypeface());

        View card = (View) title.getParent();
        Bitmap hand = BitmapFactory.decodeStream(activity.getAssets().open("x-hand.png"));
        // The card takes the hand image's pixel size, so this test fails if the asset is missing.
        assertEquals(hand.getWidth(), card.getLayoutParams().width);
        assertEquals(hand.getHeight(), card.getLayoutParams().height);

        // Hidden for the first second, then faded and swung in 1.5 s later.
        idle(activity, 900);
        assertEquals(0f, card.getAlpha(), 0f);
        // 900 + 1700 = 2600 ms after setup, which is past the 2500 ms the entrance needs to
        // finish.
        idle(activity, 1700);
        assertEquals(1f, card.getAlpha(), 0f);
        assertEquals(0f, card.getRotation(), 0f);
        assertEquals(-320f, card.getTranslationX(), 0f);
    }

    @Test
    public void missingAssetsGiveFallbackLookAndDefaultFonts() {
        MainActivity activity = Robolectric.setupActivity(NoAssetsActivity.class);
        TextView title = find(activity, "确认政策");
        View card = (View) title.getParent();
        // Without the image, the card falls back to a fixed 100×100 size with a plain white
        // background.
        assertEquals(100, card.getLayoutParams().width);
        assertEquals(100, card.getLayoutParams().height);
        assertEquals(Color.WHITE, ((ColorDrawable) card.getBackground()).getColor());
        assertEquals(Typeface.DEFAULT, title.getTypeface());
        assertEquals(Typeface.DEFAULT, find(activity, "《隐私声明》").getTypeface());
    }

    @Test
    public void privacyLinkTapOpensPolicyPage() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView body = find(activity, "《隐私声明》");
        Spanned text = (Spanned) body.getText();
        // One character past the span start puts the tap inside the link instead of on its edge.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = body.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates do not include the view's padding, so the padding is added to get
        // view-relative touch coordinates.
        float x = layout.getPrimaryHorizontal(offset) + body.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + body.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        body.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A release 50 ms after the press at the same point counts as a tap, so the link's click
        // starts a VIEW intent.
        body.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://game-site.example/privacy", opened.getDataString());
    }

    @Test
    public void closeFinishesWithoutStoringSoScreenShowsAgain() {
        // The controller is kept so the test can later step the activity through pause, stop and
        // destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        find(activity, "关闭").performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("PRIVACY_ACCEPTED"));

        // Once the screen is gone, the flicker no longer runs.
        ImageView background = background(activity);
        controller.pause().stop().destroy();
        // This first idle lets any tick that was already posted run before the probe alpha is set.
        idle(activity, 150);
        background.setAlpha(0.5f);
        // 150 ms is longer than the 149 ms maximum gap between ticks, so a running flicker would
        // have replaced 0.5 with a value of at least 0.8.
        idle(activity, 150);
        assertEquals(0.5f, background.getAlpha(), 0f);

        // A second MainActivity reads the same per-activity preferences, so a missing flag means
        // the screen shows again.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertFalse(next.isFinishing());
        assertNotNull(find(next, "确认政策"));
    }

    @Test
    public void agreeStoresAcceptanceStartsGameAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        find(activity, "同意并继续").performClick();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("PRIVACY_ACCEPTED", false));
        assertStartedGameAndFinished(activity);
    }

    @Test
    public void launchAfterAcceptanceGoesStraightToGame() {
        find(Robolectric.setupActivity(MainActivity.class), "同意并继续").performClick();

        // This activity reads the flag stored by the first one, so it must hand off before
        // building any UI.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertStartedGameAndFinished(activity);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void strokeTextViewDrawsOutlineThenFillAndKeepsTextColour() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView title = find(activity, "确认政策");
        Bitmap bitmap = Bitmap.createBitmap(title.getWidth(), title.getHeight(), Bitmap.Config.ARGB_8888);
        title.draw(new Canvas(bitmap));

        // An exact match needs at least one fully covered pixel in each colour, because
        // antialiased edges blend with the background.
        assertTrue(contains(bitmap, Color.parseColor("#394042")));
        assertTrue(contains(bitmap, Color.parseColor("#C69949")));
        // Drawing the outline must not leave the stroke colour as the view's text colour.
        assertEquals(Color.parseColor("#C69949"), title.getCurrentTextColor());
    }

    @Test
    public void backgroundFlickersWithinItsRanges() {
        // Frames then take no time of their own, so the ticks keep their own timing.
        ShadowChoreographer.setPaused(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ImageView background = background(activity);
        float alpha = background.getAlpha();
        long lastTick = SystemClock.uptimeMillis();
        int ticks = 0;
        boolean jittered = false;
        // A tick is counted only when the alpha changes, and the gap is measured to 1 ms because
        // idle advances one millisecond at a time.
        while (ticks < 60) {
            idle(activity, 1);
            if (background.getAlpha() == alpha) {
                continue;
            }
            long gap = SystemClock.uptimeMillis() - lastTick;
            assertTrue("tick after " + gap + " ms", gap >= 50 && gap <= 149);
            alpha = background.getAlpha();
            assertTrue(alpha >= 0.8f && alpha < 1f);
            assertTrue(Math.abs(background.getTranslationX()) <= 7.5f);
            assertTrue(Math.abs(background.getTranslationY()) <= 7.5f);
            // Requiring at least one non-zero offset stops a flicker that only changes alpha from
            // passing.
            jittered |= background.getTranslationX() != 0;
            lastTick = SystemClock.uptimeMillis();
            ticks++;
        }
        assertTrue(jittered);
    }

    private static void assertStartedGameAndFinished(MainActivity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the target class name is checked; the intent's extras and flags are not.
        assertEquals(PythonSDLActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Lets the clock run a millisecond at a time, so each frame and tick runs at its own time. */
    private static void idle(MainActivity activity, long millis) {
        for (long i = 0; i < millis; i++) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    /**
     * This assumes the screen's root is the content view's first child and the background image is
     * the root's first child.
     */
    private static ImageView background(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (ImageView) root.getChildAt(0);
    }

    /**
     * Returns as soon as one pixel matches. A bitmap with no pixels would give false, but
     * createBitmap rejects a zero size, so the view must already be laid out.
     */
    private static boolean contains(Bitmap bitmap, int colour) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    private static TextView find(MainActivity activity, String text) {
        return find(activity.findViewById(android.R.id.content), text);
    }

    /**
     * Searches depth-first and returns the first TextView whose text contains the given substring,
     * so the body is found by its link text alone. Returns null if nothing matches, and the
     * callers then fail on the null.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
