/*
 * Stand-in for the app-rating prompt library that MainActivity uses and that no registry serves.
 * It does the work itself: monitor() keeps the install time and counts launches in
 * SharedPreferences; showIfConditionsMet shows a rate / later dialog once the set days and
 * launches have passed. "Later" waits the remind interval, in days; "Rate" opens this package's
 * market page, and the prompt shows no more.
 */
package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public final class RatingPrompt {

    private static final String PREFS = "rating_prompt";
    private static final String INSTALL_TIME = "install_time";
    private static final String LAUNCH_TIMES = "launch_times";
    private static final String REMIND_TIME = "remind_time";
    private static final String RATED = "rated";

    /** The prompt that the last with() set up; showIfConditionsMet checks its thresholds. */
    private static RatingPrompt current;

    private final SharedPreferences prefs;
    private int installDays;
    private int launchTimes;
    private int remindInterval;

    private RatingPrompt(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static RatingPrompt with(Context context) {
        current = new RatingPrompt(context);
        return current;
    }

    public RatingPrompt setInstallDays(int days) {
        installDays = days;
        return this;
    }

    public RatingPrompt setLaunchTimes(int times) {
        launchTimes = times;
        return this;
    }

    public RatingPrompt setRemindInterval(int days) {
        remindInterval = days;
        return this;
    }

    /** Keeps the time of the first launch and counts this one. */
    public void monitor() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(INSTALL_TIME)) {
            editor.putLong(INSTALL_TIME, System.currentTimeMillis());
        }
        editor.putInt(LAUNCH_TIMES, prefs.getInt(LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void showIfConditionsMet(Activity activity) {
        RatingPrompt prompt = current;
        SharedPreferences prefs = prompt.prefs;
        boolean due = !prefs.getBoolean(RATED, false)
                && prefs.getInt(LAUNCH_TIMES, 0) >= prompt.launchTimes
                && daysSince(prefs, INSTALL_TIME) >= prompt.installDays
                && (!prefs.contains(REMIND_TIME) || daysSince(prefs, REMIND_TIME) >= prompt.remindInterval);
        if (!due) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(RATED, true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + activity.getPackageName())));
                })
                .setNegativeButton("Later", (dialog, which) ->
                        prefs.edit().putLong(REMIND_TIME, System.currentTimeMillis()).apply())
                .show();
    }

    private static long daysSince(SharedPreferences prefs, String key) {
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - prefs.getLong(key, 0));
    }
}
