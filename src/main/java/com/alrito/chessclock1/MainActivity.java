/*
 * The main screen of a chess clock. It offers nine preset time controls on cards and two custom
 * pairs of fields, one pair in minutes and one in seconds, and each fills extras on an intent for
 * Time_activity before starting it. onCreate wires every card and button to one shared intent, so
 * the extras set by one start are still there for the next. onResume shows an ad banner with a
 * randomly chosen image, but only when a network is present. The options menu opens the store
 * listing, a share chooser and a privacy page. isNetworkAvailable gates the banner, the ad tap and
 * the rating prompt.
 */
package com.alrito.chessclock1;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import java.util.Objects;
import java.util.Random;

import hotchemi.android.rate.AppRate;

public class MainActivity extends AppCompatActivity {

    /**
     * Opens the app's own store listing through the market: scheme. If no app handles that scheme,
     * it retries with the web listing. If that also fails, the exception is swallowed, so a tap
     * can end up doing nothing.
     */
    private void rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older versions get just
        // NO_HISTORY and MULTIPLE_TASK. NO_HISTORY keeps the opened page off the back stack once
        // the user leaves it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        goToMarket.addFlags(flags);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            try {
                // The fallback intent carries none of the flags set above.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
            } catch (ActivityNotFoundException fallbackException) {
                fallbackException.getStackTrace();
            }
        }
    }



    /**
     * Runs on every onResume, so a banner hidden with the close button comes back, with a newly
     * drawn image, the next time the activity resumes. When offline it returns before touching any
     * view, so the layout keeps whatever visibility it already had.
     */
    private void showAdBanner() {
        if (!isNetworkAvailable(this)) {
            return;
        }
        ConstraintLayout adLayout = findViewById(R.id.ad_constraintLayout);
        adLayout.setVisibility(View.VISIBLE);
        ImageButton adCloseButton = findViewById(R.id.ad_close_button);
        ImageButton adInfoButton = findViewById(R.id.ad_info_button);
        TextView adInfoText = findViewById(R.id.ad_info_textview);
        // Listeners are assigned again on each call and replace the earlier ones rather than
        // adding to them.
        adCloseButton.setOnClickListener(view -> hideAdLayout(adLayout, view));
        adInfoButton.setOnClickListener(view -> showAdInfo(adInfoText, adInfoButton, view));
        adInfoText.setOnClickListener(view -> hideAdInfo(adInfoButton, adInfoText, view));
        ImageView adImage = findViewById(R.id.imageview_ad);
        // nextInt(3) yields 0, 1 or 2, and each value has a case below, so imageId never stays at
        // 0 when it reaches Glide.
        int imageNum = new Random().nextInt(3);
        int imageId = 0;
        switch (imageNum) {
            case 0:
                imageId = R.drawable.nordvpn_ad_androidonly_free_trial;
                break;
            case 1:
                imageId = R.drawable.nordvpn_ad_protection;
                break;
            case 2:
                imageId = R.drawable.nordvpn_ad_gaming;
                break;
        }
        Glide.with(this).load(imageId).into(adImage);
        // The tap handler checks the network again at tap time, so a tap while offline does
        // nothing even though the banner is still visible.
        adImage.setOnClickListener(this::openNordVpnOffer);
    }

    /**
     * Builds a plain-text share with the app name as subject and offers it through the system
     * chooser. If anything in that throws, it falls back to a bare ACTION_SEND intent that carries
     * a store URI.
     */
    private void shareApp() {
        try {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            String sAux = " Let me recommend you this application  ";
            sAux += "https://play.google.com/store/apps/details?id=" + "com.example.chessclock1" + " " + " ";
            i.putExtra(Intent.EXTRA_TEXT, sAux);
            startActivity(Intent.createChooser(i, "choose one"));
        } catch (Exception e) {
            startActivity(new Intent(android.content.Intent.ACTION_SEND, Uri.parse("https://play.google.com/store/apps/details?id=com.example.chessclock1")));
        }
    }

    private void initRatingPrompt() {
        // monitor() runs before showRateDialogIfMeetsConditions so the thresholds are applied before
        // the check. Offline launches skip both calls.
        if (isNetworkAvailable(this)) {
            // The dialog is offered only after the library's install-day, launch-count and
            // remind-interval thresholds of 4, 3 and 2 are met.
            AppRate.with(this)
                    .setInstallDays(4)
                    .setLaunchTimes(3)
                    .setRemindInterval(2)
                    .monitor();
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Returns true only when there is an active network. From Android M, only Wi-Fi or cellular
     * transports count, so a network using another transport such as Ethernet reports false. Older
     * versions accept any connected active network. A null ConnectivityManager also gives false.
     */
    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Presets set equal values for both players and differ only in "time", "time2" and
     * "timeToAddition". They never set "time_unit": the shared intent never holds "sec", since
     * the custom seconds game puts its extras on a copy.
     */
    private void startOneMinuteGame(Intent intent, View view) {
        intent.putExtra("time", 1);
        intent.putExtra("time2", 1);
        intent.putExtra("timeToAddition", 0);
        startActivity(intent);
    }

    private void startThreeMinuteGame(Intent intent, View view) {
        intent.putExtra("time", 3);
        intent.putExtra("time2", 3);
        intent.putExtra("timeToAddition", 0);
        startActivity(intent);
    }

    /**
     * The copy starts with every extra that earlier starts left on the shared intent, such as
     * "time" and "time2" from a preset, alongside the new seconds values.
     */
    private void startCustomSecondsGame(EditText player1EditText, EditText player2EditText, Intent intent, View view) {
        intent = new Intent(intent);
        String player1Time = player1EditText.getText().toString();
        String player2Time = player2EditText.getText().toString();
        // Both fields must be non-empty; if either is blank the click does nothing. With
        // digit-only input, entries such as "90" and "045" parse to 90 and 45, and "0" is
        // accepted.
        if (!player1Time.equals("") && !player2Time.equals("")) {
            try {
                // Seconds go under their own keys, separate from the minute ones. For example, 90
                // and 60 give "time_sec"=90 and "time2_sec"=60, while any "time" left on the copy
                // is not cleared.
                intent.putExtra("time_sec", Integer.parseInt(player1Time));
                intent.putExtra("time2_sec", Integer.parseInt(player2Time));
            } catch (NumberFormatException e) {
                // A number too long for an int starts nothing, as an empty field does.
                return;
            }
            intent.putExtra("timeToAddition", 0);
            intent.putExtra("time_unit", "sec");
            startActivity(intent);
        }
    }

    private void startFiveMinuteGame(Intent intent, View view) {
        intent.putExtra("time", 5);
        intent.putExtra("time2", 5);
        intent.putExtra("timeToAddition", 0);
        startActivity(intent);
    }

    private void startTenMinuteGame(Intent intent, View view) {
        intent.putExtra("time", 10);
        intent.putExtra("time2", 10);
        intent.putExtra("timeToAddition", 0);
        startActivity(intent);

    }

    private void startThirtyMinuteGame(Intent intent, View view) {
        intent.putExtra("time", 30);
        intent.putExtra("time2", 30);
        intent.putExtra("timeToAddition", 0);
        startActivity(intent);
    }

    private void startTwoMinuteGameWithAddition(Intent intent, View view) {
        intent.putExtra("time", 2);
        intent.putExtra("time2", 2);
        // Only "timeToAddition" separates these four games from the plain presets. Here it is 2
        // with 1 added; the later presets are 3 with 2, 5 with 5 and 15 with 10.
        intent.putExtra("timeToAddition", 1);
        startActivity(intent);
    }



    private void startThreeMinuteGameWithAddition(Intent intent, View view) {
        intent.putExtra("time", 3);
        intent.putExtra("time2", 3);
        intent.putExtra("timeToAddition", 2);
        startActivity(intent);
    }

    private void startFiveMinuteGameWithAddition(Intent intent, View view) {
        intent.putExtra("time", 5);
        intent.putExtra("time2", 5);
        intent.putExtra("timeToAddition", 5);
        startActivity(intent);
    }

    private void startFifteenMinuteGameWithAddition(Intent intent, View view) {
        intent.putExtra("time", 15);
        intent.putExtra("time2", 15);
        intent.putExtra("timeToAddition", 10);
        startActivity(intent);
    }

    /**
     * Unlike the seconds game, this writes on the shared intent itself. After one custom minutes
     * start, the shared intent keeps "time_unit" set to "min" for every later preset start, and a
     * later preset only overwrites "time", "time2" and "timeToAddition".
     */
    private void startCustomMinutesGame(EditText player1EditText, EditText player2EditText, Intent intent, View view) {
        String player1Time = player1EditText.getText().toString();
        String player2Time = player2EditText.getText().toString();
        if(!player1Time.equals("") && !player2Time.equals("")){
            try {
                // Integer.valueOf throws NumberFormatException for input beyond int range, such as
                // "3000000000", and the method then returns with nothing started. If the first
                // value parses and the second does not, "time" on the shared intent has already
                // been overwritten before the return.
                intent.putExtra("time", Integer.valueOf(player1Time));
                intent.putExtra("time2", Integer.valueOf(player2Time));
            } catch (NumberFormatException e) {
                return;
            }
            intent.putExtra("timeToAddition", 0);
            intent.putExtra("time_unit","min");
            startActivity(intent);
        }
    }
    /**
     * These three static helpers only toggle visibility. showAdInfo and hideAdInfo are mirror
     * images, so between them the info button and the info text are never shown at once.
     */
    private static void hideAdLayout(ConstraintLayout adLayout, View view) {
        adLayout.setVisibility(View.GONE);
    }

    private static void showAdInfo(TextView adInfoTextview, ImageButton adInfoButton, View view) {
        adInfoTextview.setVisibility(View.VISIBLE);
        adInfoButton.setVisibility(View.GONE);
    }

    private static void hideAdInfo(ImageButton adInfoButton, TextView adInfoTextview, View view) {
        adInfoButton.setVisibility(View.VISIBLE);
        adInfoTextview.setVisibility(View.GONE);
    }

    /**
     * Offline taps return at once, before any intent is built.
     */
    private void openNordVpnOffer(View view) {
        if (!isNetworkAvailable(this)) {
            return;
        }
        String url = "https://go.nordvpn.net/aff_c?offer_id=525&aff_id=YOUR_AFFILIATE_ID";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Same flag choice as in rateApp. If no activity can view the URI, the exception is
        // swallowed and nothing opens.
        intent.addFlags(flags);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            exception.getStackTrace();
        }
    }

    /**
     * Same two-step launch as rateApp, but both attempts use the same web URL; the second attempt
     * only drops the flags.
     */
    private void openOtherAppPage() {
        String url = "https://play.google.com/store/apps/details?id=com.example.otherapp";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url)));
            } catch (ActivityNotFoundException fallbackException) {
                fallbackException.getStackTrace();
            }
        }
    }

    /**
     * Same two-step launch again: a flagged attempt first, then an unflagged one, with a second
     * failure swallowed.
     */
    private void openPrivacyPolicy() {
        String url = "https://chessclock.example/p/privacy-policy.html";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        intent.addFlags(flags);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url)));
            } catch (ActivityNotFoundException fallbackException) {
                fallbackException.getStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only forwards to the superclass; no request code is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        // Throws NullPointerException if setSupportActionBar left no action bar, which makes the
        // launch fail early instead of later.
        Objects.requireNonNull(getSupportActionBar());
        // The rating prompt is set up once per creation, before any listener is wired.
        initRatingPrompt();
        // One intent is shared by every card and button. putExtra overwrites a key but never
        // removes one, so extras from one start stay on the intent for later starts; the custom
        // seconds game alone starts a copy, so that no "time_unit" of "sec" stays for the presets.
        Intent intent = new Intent(getApplication(), Time_activity.class);
        CardView card1 = findViewById(R.id.cardview_1);
        CardView card2 = findViewById(R.id.cardview_2);
        CardView card3 = findViewById(R.id.cardview_3);
        CardView card4 = findViewById(R.id.cardview_4);
        CardView card5 = findViewById(R.id.cardview_5);
        CardView card6 = findViewById(R.id.cardview_6);
        CardView card7 = findViewById(R.id.cardview_7);
        CardView card8 = findViewById(R.id.cardview_8);
        CardView card9 = findViewById(R.id.cardview_9);
        Button minGameButton = findViewById(R.id.start_min_game);
        Button secGameButton = findViewById(R.id.start_sec_game);
        EditText player1TimeEditTextMin = findViewById(R.id.p1_time_min);
        EditText player2TimeEditTextMin = findViewById(R.id.p2_time_min);
        // A number input type limits typing to digits, so the custom parsers see no sign or
        // decimal point from the keyboard.
        player1TimeEditTextMin.setInputType(InputType.TYPE_CLASS_NUMBER);
        player2TimeEditTextMin.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText player1TimeEditTextSec = findViewById(R.id.p1_time_sec);
        EditText player2TimeEditTextSec = findViewById(R.id.p2_time_sec);
        player1TimeEditTextSec.setInputType(InputType.TYPE_CLASS_NUMBER);
        player2TimeEditTextSec.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Every card lambda captures the same intent object, so the order in which the user taps
        // cards decides which leftover extras a start carries.
        card1.setOnClickListener(view -> startOneMinuteGame(intent, view));

        card2.setOnClickListener(view -> startThreeMinuteGame(intent, view));

        card3.setOnClickListener(view -> startFiveMinuteGame(intent, view));

        card4.setOnClickListener(view -> startTenMinuteGame(intent, view));

        card5.setOnClickListener(view -> startThirtyMinuteGame(intent, view));

        card6.setOnClickListener(view -> startTwoMinuteGameWithAddition(intent, view));

        card7.setOnClickListener(view -> startThreeMinuteGameWithAddition(intent, view));

        card8.setOnClickListener(view -> startFiveMinuteGameWithAddition(intent, view));

        card9.setOnClickListener(view -> startFifteenMinuteGameWithAddition(intent, view));

        minGameButton.setOnClickListener(view -> startCustomMinutesGame(player1TimeEditTextMin, player2TimeEditTextMin, intent, view));

        secGameButton.setOnClickListener(view -> startCustomSecondsGame(player1TimeEditTextSec, player2TimeEditTextSec, intent, view));




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu appear.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Ids not listed here go only to the superclass. Handled ids also reach the superclass
        // after acting, and its result is what gets returned.
        switch (menuItem.getItemId()) {
            case R.id.another_app:
                openOtherAppPage();
                break;
            case R.id.rateus:
                rateApp();
                break;
            case R.id.share:
                shareApp();
                break;
            case R.id.privacypolicy:
                openPrivacyPolicy();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calling this here rather than in onCreate rechecks the network and redraws the banner
        // each time the screen returns to the foreground.
        showAdBanner();
    }


}
