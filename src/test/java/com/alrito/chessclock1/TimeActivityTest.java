/*
 * Tests TimeActivity, a second clock screen, with the intent and view helpers from
 * Time_activityTest. Every test starts as a new process: the remote config singleton is cleared,
 * sounds are registered, and a config file that a test serves is named by a system property for
 * the stub to read. The tests cover the clock running per player, restarting through the repeat
 * button, and an ad shown on pause whose image and link come from remote config, including the
 * cases where a value is "null" or the fetch fails.
 */
package com.alrito.chessclock1;

import static com.alrito.chessclock1.Time_activityTest.color;
import static com.alrito.chessclock1.Time_activityTest.minutes;
import static com.alrito.chessclock1.Time_activityTest.text;
import static com.alrito.chessclock1.Time_activityTest.weight;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {

    /**
     * Served as time_activity_ad_url and expected back as the data of the intent that an ad click
     * starts.
     */
    private static final String AD_URL = "https://ads.example/chess-offer";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    /** A new app process: no remote config fetched yet, and the sounds known. */
    @Before
    public void newProcess() throws Exception {
        // Depends on the stub's private static field being named instance; clearing it drops
        // fetched values and the fetch interval from an earlier test.
        Field instance = FirebaseRemoteConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new Host();
    }

    @After
    public void forgetConfigFile() {
        // Without this, a config file from one test would still be served in the next.
        System.clearProperty("firebase.remoteconfig.file");
    }

    private void serveConfig(String imageUrl, String adUrl) throws Exception {
        File config = folder.newFile("remote-config.properties");
        // One key=value line per setting, as Properties.load reads them.
        Files.write(config.toPath(), ("time_activity_ad_image_url=" + imageUrl + "\ntime_activity_ad_url=" + adUrl + "\n").getBytes());
        System.setProperty("firebase.remoteconfig.file", config.getPath());
    }

    private static ActivityController<TimeActivity> start() {
        // Five minutes for each player, with no increment.
        return Robolectric.buildActivity(TimeActivity.class, minutes(TimeActivity.class, 5, 5, 0)).setup();
    }

    @Test
    public void sameClockInPortraitWithAClickPerPlayerAndStopIcons() {
        ActivityController<TimeActivity> controller = start();
        TimeActivity activity = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ImageView play = activity.findViewById(R.id.play);
        ImageView repeat = activity.findViewById(R.id.repeat);
        assertEquals(R.drawable.stop, Host.drawableId(repeat));

        activity.findViewById(R.id.cardview_p1).performClick();
        assertEquals(0xff3f51b5, color(activity, R.id.cardview_p1));
        assertTrue(weight(activity, R.id.cardview_p2) > weight(activity, R.id.cardview_p1));
        Host.idleFor(1000);
        activity.findViewById(R.id.cardview_p2).performClick();
        assertEquals("1", text(activity, R.id.clicknumber_txt2));
        // One click sound per card press, so two in all.
        assertEquals(2, host.played(R.raw.click));
        Host.idleFor(1000);
        play.performClick();
        assertEquals(R.drawable.play, Host.drawableId(play));
        Host.idleFor(1000);
        play.performClick();
        Host.idleFor(1000);
        // Trace: p2's clock runs 1 s to 04:59, then p1's runs 1 s to 04:59; the paused second
        // counts nothing, and 1 s after resuming p1 reaches 04:58.
        assertEquals("04:58", text(activity, R.id.txt1));
        assertEquals("04:59", text(activity, R.id.txt2));

        // Touch down only swaps in the pressed icon; touch up starts the screen again, and idling
        // lets the controller's activity be replaced.
        repeat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.stop_clicked, Host.drawableId(repeat));
        repeat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idleFor(0);
        assertNotEquals(activity, controller.get());
        String left = text(activity, R.id.txt1);
        Host.idleFor(1000);
        // The old activity's clock is stopped: a further second changes nothing there.
        assertEquals(left, text(activity, R.id.txt1));
        assertEquals("05:00", text(controller.get(), R.id.txt1));
    }

    @Test
    public void remoteConfigAdShowsOnPauseAndOpensItsUrl() throws Exception {
        // A file URI to a drawable in the source tree, so the test must run from the module root.
        serveConfig(new File("src/main/res/drawable/nordvpn_ad_gaming.png").toURI().toString(), AD_URL);
        TimeActivity activity = start().get();
        assertTrue(adShownOnPause(activity));
        ImageView image = activity.findViewById(R.id.imageview_ad);
        Host.awaitImage(image);
        assertNotNull(image.getDrawable());
        image.performClick();
        assertEquals(AD_URL, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.ad_close_button).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_constraintLayout).getVisibility());

        // Going offline after the ad is wired must stop the image click from starting anything.
        Host.setOnline(false);
        image.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static boolean adShownOnPause(TimeActivity activity) {
        // The ad appears only on pausing a running clock, so a move and a second of play come
        // first.
        activity.findViewById(R.id.cardview_p1).performClick();
        Host.idleFor(1000);
        activity.findViewById(R.id.play).performClick();
        return activity.findViewById(R.id.ad_constraintLayout).getVisibility() == View.VISIBLE;
    }

    @Test
    public void noAdOnPauseWhenAValueIsNullOrTheFetchFails() throws Exception {
        // The ad link is the literal text "null", and no ad may be shown for it.
        serveConfig("android.resource://com.alrito.chessclock1/drawable/nordvpn_ad_gaming", "null");
        assertFalse(adShownOnPause(start().get()));

        // Resets the config singleton and sounds again, so the next start fetches afresh.
        newProcess();
        // The named file does not exist, so the stub's fetch fails with an IOException.
        System.setProperty("firebase.remoteconfig.file", new File(folder.getRoot(), "missing.properties").getPath());
        assertFalse(adShownOnPause(start().get()));
    }
}
