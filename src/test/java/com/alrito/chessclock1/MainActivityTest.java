/*
 * Drives MainActivity through Robolectric. The preset cards and the two custom-time forms must
 * start Time_activity with the right extras, and the toolbar menu must start view and share
 * intents. The ad banner must react to clicks and to the network state set through Host, and the
 * rating prompt may appear only after enough days and launches. Started intents are read one at a
 * time from the activity's shadow, and rating state lives in shared preferences that the tests age
 * by hand.
 */
package com.alrito.chessclock1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import hotchemi.android.rate.AppRate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters: the labels and presets arrays in the tests below are indexed in step with
     * these ids.
     */
    private static final int[] CARDS = {R.id.cardview_1, R.id.cardview_2, R.id.cardview_3, R.id.cardview_4,
            R.id.cardview_5, R.id.cardview_6, R.id.cardview_7, R.id.cardview_8, R.id.cardview_9};

    /** A new app process: the rating library keeps one instance, with its context, per process. */
    @Before
    public void newProcess() throws Exception {
        // Depends on the library's private static field being named singleton; if it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start, resume and visible, so click listeners
        // and the banner are in place on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent next(MainActivity activity) {
        // Pops the oldest started intent, or null when none is left; each test reads it after
        // every click so a stale intent cannot be taken for the next one.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensWithToolbarMenuAndNineLabelledCards() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertEquals("Chess Clock", toolbar.getTitle().toString());
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getMenu().findItem(R.id.privacypolicy));
        String[] labels = {"1 min", "3 min", "5 min", "10 min", "30 min", "2 | 1", "3 | 2", "5 | 5", "15 | 10"};
        for (int i = 0; i < CARDS.length; i++) {
            CardView card = activity.findViewById(CARDS[i]);
            assertEquals(View.VISIBLE, card.getVisibility());
            // The card's first child is taken to be the label TextView; a layout change there
            // breaks this cast.
            assertEquals(labels[i], ((TextView) card.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void presetCardsStartTheClockWithTheirTimes() {
        MainActivity activity = start();
        // Each pair is {minutes for both players, increment}; for example "2 | 1" must give time
        // 2, time2 2 and timeToAddition 1. The default -1 tells a missing extra apart from a zero.
        int[][] presets = {{1, 0}, {3, 0}, {5, 0}, {10, 0}, {30, 0}, {2, 1}, {3, 2}, {5, 5}, {15, 10}};
        for (int i = 0; i < CARDS.length; i++) {
            activity.findViewById(CARDS[i]).performClick();
            Intent intent = next(activity);
            assertEquals(Time_activity.class.getName(), intent.getComponent().getClassName());
            assertEquals(presets[i][0], intent.getIntExtra("time", -1));
            assertEquals(presets[i][0], intent.getIntExtra("time2", -1));
            assertEquals(presets[i][1], intent.getIntExtra("timeToAddition", -1));
        }
    }

    @Test
    public void customGamesStartOnlyWithBothFields() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.p1_time_min)).setText("7");
        // Only player 1's minutes are filled in, and no game may start.
        activity.findViewById(R.id.start_min_game).performClick();
        assertNull(next(activity));
        ((EditText) activity.findViewById(R.id.p2_time_min)).setText("9");
        activity.findViewById(R.id.start_min_game).performClick();
        Intent minutes = next(activity);
        assertEquals(7, minutes.getIntExtra("time", 0));
        assertEquals(9, minutes.getIntExtra("time2", 0));
        assertEquals("min", minutes.getStringExtra("time_unit"));

        ((EditText) activity.findViewById(R.id.p2_time_sec)).setText("45");
        activity.findViewById(R.id.start_sec_game).performClick();
        assertNull(next(activity));
        ((EditText) activity.findViewById(R.id.p1_time_sec)).setText("90");
        activity.findViewById(R.id.start_sec_game).performClick();
        Intent seconds = next(activity);
        assertEquals(90, seconds.getIntExtra("time_sec", 0));
        assertEquals(45, seconds.getIntExtra("time2_sec", 0));
        assertEquals("sec", seconds.getStringExtra("time_unit"));

        ((EditText) activity.findViewById(R.id.p1_time_sec)).setText("99999999999");
        activity.findViewById(R.id.start_sec_game).performClick();
        assertNull(next(activity));
        ((EditText) activity.findViewById(R.id.p1_time_min)).setText("99999999999");
        activity.findViewById(R.id.start_min_game).performClick();
        assertNull(next(activity));
    }

    @Test
    public void presetAfterCustomSecondsGameStartsItsOwnMinutes() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.p1_time_sec)).setText("30");
        ((EditText) activity.findViewById(R.id.p2_time_sec)).setText("30");
        activity.findViewById(R.id.start_sec_game).performClick();
        // Discards the seconds-game intent so that the next read is the preset's.
        next(activity);
        activity.findViewById(R.id.cardview_3).performClick();
        // Registers the sounds before Time_activity is built, so its players get media info.
        new Host();
        Time_activity clock = Robolectric.buildActivity(Time_activity.class, next(activity)).setup().get();
        // Five minutes must show as "05:00" on both clocks, with nothing left over from the
        // 30-second custom game.
        assertEquals("05:00", ((TextView) clock.findViewById(R.id.txt1)).getText().toString());
        assertEquals("05:00", ((TextView) clock.findViewById(R.id.txt2)).getText().toString());
    }

    @Test
    public void menuOpensPagesAndShares() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.another_app);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.otherapp", next(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.privacypolicy);
        assertEquals("https://chessclock.example/p/privacy-policy.html", next(activity).getDataString());
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Let me recommend you this application"));
        shadowOf(activity).clickMenuItem(R.id.rateus);
        // The market scheme is tried first; with no resolver checks, that intent is recorded as it
        // is.
        assertEquals("market://details?id=com.alrito.chessclock1", next(activity).getDataString());
    }

    @Test
    public void rateUsFallsBackToTheWebPageWithoutAMarketApp() {
        MainActivity activity = start();
        // The scheme here is http, unlike the https link that the rating dialog opens below.
        String web = "http://play.google.com/store/apps/details?id=com.alrito.chessclock1";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With checkActivities(true), startActivity throws ActivityNotFoundException for an intent
        // that nothing resolves; only the web URL has a resolver, so the market intent cannot
        // start and the web intent must come next.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals(web, next(activity).getDataString());
    }

    @Test
    public void adBannerShowsClosesTogglesInfoAndOpensTheOffer() throws Exception {
        MainActivity activity = start();
        View banner = activity.findViewById(R.id.ad_constraintLayout);
        ImageView image = activity.findViewById(R.id.imageview_ad);
        View infoButton = activity.findViewById(R.id.ad_info_button);
        View infoText = activity.findViewById(R.id.ad_info_textview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner image loads off the main thread, so the test waits before asserting on it.
        Host.awaitImage(image);
        assertNotNull(image.getDrawable());
        // The info button and the info text swap visibility on each click, one shown while the
        // other is gone.
        infoButton.performClick();
        assertEquals(View.VISIBLE, infoText.getVisibility());
        assertEquals(View.GONE, infoButton.getVisibility());
        infoText.performClick();
        assertEquals(View.VISIBLE, infoButton.getVisibility());
        assertEquals(View.GONE, infoText.getVisibility());
        image.performClick();
        assertTrue(next(activity).getDataString().startsWith("https://go.nordvpn.net/aff_c?offer_id=525"));
        activity.findViewById(R.id.ad_close_button).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // Going offline after start must stop the image click from starting anything.
        Host.setOnline(false);
        image.performClick();
        assertNull(next(activity));
    }

    @Test
    public void offlineNeitherShowsNorWiresTheBanner() {
        // Set before start, so the activity is created without a transport and must leave the
        // banner hidden and its views without listeners.
        Host.setOnline(false);
        MainActivity activity = start();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_constraintLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.imageview_ad).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.ad_close_button).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.ad_info_button).hasOnClickListeners());
    }

    /**
     * The activity from the latest promptAfterLaunch, kept so intents started from the dialog's
     * buttons can be read.
     */
    private MainActivity launched;

    private AlertDialog promptAfterLaunch() {
        // Cleared first so that a dialog from an earlier launch is not mistaken for this launch's
        // prompt.
        ShadowAlertDialog.reset();
        launched = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was built or it is not showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The rating library reads the wall clock, so days pass by moving a date that it stored back. */
    private static void daysPass(String key, int days) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // Moves a stored time back by days × 86,400,000 ms; the L suffix keeps the product a long,
        // since 30 days is 2,592,000,000, above the int maximum. A missing key reads as 0 and
        // becomes negative.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - days * 86_400_000L).commit();
    }

    @Test
    public void ratingPromptWaitsForDaysAndLaunchesThenForTheRemindInterval() {
        // First launch: the install date is now, so no prompt.
        assertNull(promptAfterLaunch());
        daysPass("android_rate_install_date", 4);
        // Four days on, the second launch still shows nothing, and the third launch must show the
        // prompt.
        assertNull(promptAfterLaunch());
        AlertDialog dialog = promptAfterLaunch();
        assertNotNull(dialog);
        // The neutral button is remind-later; idling lets its posted work run before the reminder
        // date is aged.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idleFor(0);
        daysPass("android_rate_remind_interval", 1);
        // One day after remind-later is not enough, and two days is.
        assertNull(promptAfterLaunch());
        daysPass("android_rate_remind_interval", 1);
        dialog = promptAfterLaunch();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(0);
        // The positive button opens the store's https page from the dialog's activity.
        assertEquals("https://play.google.com/store/apps/details?id=com.alrito.chessclock1", next(launched).getDataString());
        daysPass("android_rate_remind_interval", 30);
        // After the user has rated, even 30 days later no prompt appears.
        assertNull(promptAfterLaunch());
    }

    @Test
    public void ratingPromptCountsNoOfflineLaunch() {
        // One online launch, then one offline launch, before four days pass.
        start();
        Host.setOnline(false);
        start();
        daysPass("android_rate_install_date", 4);
        Host.setOnline(true);
        // The third launch shows nothing and the fourth shows the prompt, so the offline launch is
        // expected not to count.
        assertNull(promptAfterLaunch());
        assertNotNull(promptAfterLaunch());
    }
}
