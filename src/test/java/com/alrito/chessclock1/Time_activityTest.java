/*
 * Tests Time_activity, the two-player clock: each press stops the presser's clock, starts the
 * other one, plays a click and marks and widens the cards, with minutes or seconds as start times.
 * It also covers the hundredths shown in the last seconds, the loss on a flag fall, the increment,
 * pausing with the play button, restarting with the same settings, and the ad shown on pause. The
 * time runs on the main looper and advances only through Host.idleFor, so each expected display
 * follows from the idled milliseconds; the static helpers here are shared with TimeActivityTest.
 */
package com.alrito.chessclock1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Time_activityTest {

    private Host host;

    @Before
    public void knowSounds() {
        host = new Host();
    }

    /**
     * Minutes game: time, time2 and timeToAddition, and no time_unit extra at all.
     */
    static Intent minutes(Class<? extends Activity> screen, int player1, int player2, int addition) {
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("time", player1).putExtra("time2", player2).putExtra("timeToAddition", addition);
    }

    /**
     * Seconds game: time_unit "sec" with time_sec and time2_sec, and the increment fixed at 0.
     */
    static Intent seconds(Class<? extends Activity> screen, int player1, int player2) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("time_unit", "sec")
                .putExtra("time_sec", player1).putExtra("time2_sec", player2).putExtra("timeToAddition", 0);
    }

    private static Time_activity start(Intent intent) {
        return Robolectric.buildActivity(Time_activity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int color(Activity activity, int card) {
        // Reads the default colour of the card's background list; in these tests 0xff3f51b5 marks
        // the card that was last pressed and 0xffffffff the other one.
        return ((CardView) activity.findViewById(card)).getCardBackgroundColor().getDefaultColor();
    }

    static float weight(Activity activity, int card) {
        // The card must sit in a LinearLayout, or this cast throws ClassCastException.
        return ((LinearLayout.LayoutParams) activity.findViewById(card).getLayoutParams()).weight;
    }

    @Test
    public void pressStartsTheOtherClockAndMarksThePressedCard() {
        Time_activity activity = start(minutes(Time_activity.class, 5, 5, 0));
        activity.findViewById(R.id.cardview_p1).performClick();
        assertEquals(0xff3f51b5, color(activity, R.id.cardview_p1));
        assertEquals(0xffffffff, color(activity, R.id.cardview_p2));
        assertFalse(activity.findViewById(R.id.cardview_p1).isClickable());
        assertTrue(activity.findViewById(R.id.cardview_p2).isClickable());
        assertEquals("1", text(activity, R.id.clicknumber_txt1));
        assertEquals(1, host.played(R.raw.click));
        assertTrue(weight(activity, R.id.cardview_p2) > weight(activity, R.id.cardview_p1));
        // Pressing card 1 starts player 2's clock: 2 s later p2 shows 04:58 while p1 stays at
        // 05:00.
        Host.idleFor(2000);
        assertEquals("05:00", text(activity, R.id.txt1));
        assertEquals("04:58", text(activity, R.id.txt2));

        activity.findViewById(R.id.cardview_p2).performClick();
        assertEquals(0xff3f51b5, color(activity, R.id.cardview_p2));
        assertEquals(0xffffffff, color(activity, R.id.cardview_p1));
        assertEquals("1", text(activity, R.id.clicknumber_txt2));
        assertTrue(weight(activity, R.id.cardview_p1) > weight(activity, R.id.cardview_p2));
        // Now only p1's clock runs: 1 s gives 04:59, and p2 keeps 04:58.
        Host.idleFor(1000);
        assertEquals("04:59", text(activity, R.id.txt1));
        assertEquals("04:58", text(activity, R.id.txt2));
    }

    @Test
    public void startTimesShowMinutesOrSeconds() {
        Time_activity activity = start(minutes(Time_activity.class, 5, 15, 0));
        assertEquals("05:00", text(activity, R.id.txt1));
        assertEquals("15:00", text(activity, R.id.txt2));
        activity = start(seconds(Time_activity.class, 125, 754));
        // 125 s is 2:05 and 754 s is 12×60+34, so "12:34"; 600 s gives "10:00" and 59 s gives
        // "00:59".
        assertEquals("02:05", text(activity, R.id.txt1));
        assertEquals("12:34", text(activity, R.id.txt2));
        activity = start(seconds(Time_activity.class, 600, 59));
        assertEquals("10:00", text(activity, R.id.txt1));
        assertEquals("00:59", text(activity, R.id.txt2));
    }

    @Test
    public void lastSecondsShowHundredthsAndTheFlagFallLocksBothCards() {
        Time_activity activity = start(seconds(Time_activity.class, 6, 6));
        activity.findViewById(R.id.cardview_p1).performClick();
        Host.idleFor(2000);
        // With 6 s and 2 s gone, 4 s remain, shown as seconds:hundredths, so "04:00" here means
        // four seconds, not four minutes.
        assertEquals("04:00", text(activity, R.id.txt2));
        Host.idleFor(1500);
        // 1.5 s later 2.5 s remain, shown as "02:50".
        assertEquals("02:50", text(activity, R.id.txt2));
        Host.idleFor(3000);
        // After 3 s more the time is spent: the text becomes "Loser", the finish sound plays once,
        // and neither card takes clicks.
        assertEquals("Loser", text(activity, R.id.txt2));
        assertEquals(1, host.played(R.raw.finish));
        assertFalse(activity.findViewById(R.id.cardview_p1).isClickable());
        assertFalse(activity.findViewById(R.id.cardview_p2).isClickable());
    }

    @Test
    public void incrementGoesToThePresserOnceBothHaveMoved() {
        Time_activity activity = start(minutes(Time_activity.class, 1, 1, 2));
        activity.findViewById(R.id.cardview_p1).performClick();
        // The first press adds no increment: it stays 01:00.
        assertEquals("01:00", text(activity, R.id.txt1));
        Host.idleFor(1000);
        activity.findViewById(R.id.cardview_p2).performClick();
        // p2 ran 1 s to 00:59 and then gets +2 s on pressing, giving 01:01.
        assertEquals("01:01", text(activity, R.id.txt2));
        Host.idleFor(3000);
        activity.findViewById(R.id.cardview_p1).performClick();
        // p1 ran 3 s to 00:57, then gets +2 s, giving 00:59.
        assertEquals("00:59", text(activity, R.id.txt1));
    }

    @Test
    public void playPausesAndResumesThePlayerOnMove() {
        Time_activity activity = start(minutes(Time_activity.class, 5, 5, 0));
        ImageView play = activity.findViewById(R.id.play);
        // Before any move, play shows the play icon and pausing brings no ad.
        play.performClick();
        assertEquals(R.drawable.play, Host.drawableId(play));
        assertEquals(View.GONE, activity.findViewById(R.id.ad_constraintLayout).getVisibility());

        activity.findViewById(R.id.cardview_p1).performClick();
        assertEquals(R.drawable.pause, Host.drawableId(play));
        Host.idleFor(1000);
        play.performClick();
        assertEquals(R.drawable.play, Host.drawableId(play));
        // While paused, the running player's card takes no clicks and the 2 s idled below change
        // nothing.
        assertFalse(activity.findViewById(R.id.cardview_p2).isClickable());
        Host.idleFor(2000);
        assertEquals("04:59", text(activity, R.id.txt2));
        play.performClick();
        assertEquals(R.drawable.pause, Host.drawableId(play));
        assertTrue(activity.findViewById(R.id.cardview_p2).isClickable());
        Host.idleFor(1000);
        assertEquals("04:58", text(activity, R.id.txt2));

        activity.findViewById(R.id.cardview_p2).performClick();
        Host.idleFor(1000);
        // A pause and resume with no idling in between must not lose or gain time: 1 s later p1 is
        // at 04:58.
        play.performClick();
        play.performClick();
        assertTrue(activity.findViewById(R.id.cardview_p1).isClickable());
        Host.idleFor(1000);
        assertEquals("04:58", text(activity, R.id.txt1));
        assertEquals("04:58", text(activity, R.id.txt2));
    }

    @Test
    public void repeatStartsTheScreenAgainWithTheSameSettings() {
        ActivityController<Time_activity> controller = Robolectric.buildActivity(Time_activity.class, minutes(Time_activity.class, 3, 3, 2)).setup();
        Time_activity first = controller.get();
        first.findViewById(R.id.cardview_p1).performClick();
        Host.idleFor(1000);
        // Touch down then touch up on repeat restarts the screen; idling lets the controller swap
        // in the new activity.
        first.findViewById(R.id.repeat).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        first.findViewById(R.id.repeat).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.idleFor(0);
        Time_activity again = controller.get();
        assertNotEquals(first, again);
        String left = text(first, R.id.txt2);
        Host.idleFor(1000);
        // The first activity's clock no longer runs.
        assertEquals(left, text(first, R.id.txt2));
        // The new screen starts over with the same extras: 03:00, increment 2 and both cards
        // unmarked.
        assertEquals("03:00", text(again, R.id.txt2));
        assertEquals(2, again.getIntent().getIntExtra("timeToAddition", 0));
        assertEquals(0xffffffff, color(again, R.id.cardview_p1));
    }

    @Test
    public void adShowsOnPauseTogglesInfoOpensTheLinkAndHidesOnResume() throws Exception {
        Time_activity activity = start(minutes(Time_activity.class, 5, 5, 0));
        View ad = activity.findViewById(R.id.ad_constraintLayout);
        ImageView image = activity.findViewById(R.id.imageview_ad);
        View play = activity.findViewById(R.id.play);
        activity.findViewById(R.id.cardview_p1).performClick();
        play.performClick();
        assertEquals(View.VISIBLE, ad.getVisibility());
        Host.awaitImage(image);
        assertNotNull(image.getDrawable());
        activity.findViewById(R.id.ad_info_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_info_textview).getVisibility());
        activity.findViewById(R.id.ad_info_textview).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ad_info_button).getVisibility());
        image.performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://go.nordvpn.net/aff_c?offer_id=525"));
        activity.findViewById(R.id.ad_close_button).performClick();
        assertEquals(View.GONE, ad.getVisibility());
        // Closing hides the ad only until the next pause: resume, then pause again, and it is
        // back, and resuming hides it.
        play.performClick();
        play.performClick();
        assertEquals(View.VISIBLE, ad.getVisibility());
        play.performClick();
        assertEquals(View.GONE, ad.getVisibility());
    }

    @Test
    public void offlineTheAdIsNeitherShownNorWired() {
        // Set before start, so the ad is never wired and a pause leaves it hidden.
        Host.setOnline(false);
        Time_activity activity = start(minutes(Time_activity.class, 5, 5, 0));
        activity.findViewById(R.id.cardview_p1).performClick();
        activity.findViewById(R.id.play).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ad_constraintLayout).getVisibility());
        assertFalse(activity.findViewById(R.id.ad_close_button).hasOnClickListeners());
        assertFalse(activity.findViewById(R.id.imageview_ad).hasOnClickListeners());
    }
}
