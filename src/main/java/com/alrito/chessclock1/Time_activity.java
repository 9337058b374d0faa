/*
 * Runs a two-player chess clock screen: each player taps their own card to end their turn, which
 * stops their countdown and starts the opponent's. The starting time, its unit and a per-move
 * increment come from the launching intent in onCreate. CountDownTimer ticks copy the remaining
 * milliseconds into shared fields, and the pause button and later presses use those fields to
 * rebuild and resume a clock. The first press from each side starts the opposing clock from the
 * full configured time, and a clock reaching zero marks that player as the loser and locks both
 * cards. Separately, on each resume with a network connection, a randomly chosen ad image is
 * loaded that opens an external page when tapped.
 */
package com.alrito.chessclock1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import java.util.Objects;
import java.util.Random;

public class Time_activity extends Activity {

    private TextView player1Text, player2Text;
    /**
     * Move counts per player, raised by one on each press of that player's card and shown in the
     * click counter views.
     */
    private int player1Clicks = 0, player2Clicks = 0;
    private CountDownTimer timer1, timer2;
    private CardView cardPlayer1, cardPlayer2;
    private ConstraintLayout adLayout;
    private boolean isPlaying;
    /**
     * Configured starting time per player, in minutes or in seconds depending on useSeconds; used
     * only until that player's clock first runs.
     */
    private int player1Time, player2Time;
    /**
     * Remaining time per player in milliseconds, copied from each timer tick; pause and later
     * turns rebuild a timer from these values, because a CountDownTimer has no way to continue
     * after cancel.
     */
    private long player1Millis, player2Millis;
    private MediaPlayer clickSound, finishSound;
    /**
     * Becomes true on the first card press and stays true; until then the pause button does
     * nothing.
     */
    private boolean gameStarted;

    private boolean useSeconds;

    /**
     * Each stays true until that player presses their card once; that first press starts the
     * opponent's clock from the full configured time, and the increment is withheld until the
     * opponent has also pressed.
     */
    private boolean firstTurnPlayer1;
    private boolean firstTurnPlayer2;


    /**
     * Shows both starting times before play, formatted from player1Time and player2Time rather
     * than from the millisecond fields.
     */
    @SuppressLint("SetTextI18n")
    private void updateTimeTexts() {
        if (useSeconds) {
            // In seconds mode the time fields hold a total in seconds, shown as mm:ss. The
            // leading zero is dropped from 600 s upward, so 125 gives "02:05" and 754 gives
            // "12:34".
            player1Text.setText((player1Time % 60 < 10 ? (player1Time >= 600 ? "" : "0") + (player1Time / 60) + ":0" : (player1Time >= 600 ? "" : "0") + (player1Time / 60) + ":") + (player1Time % 60));
            // Same mm:ss rule as player 1, written with the sub-600 test inverted; 45 gives
            // "00:45".
            player2Text.setText((player2Time % 60 < 10 ? (player2Time < 600 ? "0" + player2Time / 60 + ":0" + player2Time % 60 : player2Time / 60 + ":0" + player2Time % 60) : (player2Time < 600 ? "0" + player2Time / 60 + ":" + player2Time % 60 : player2Time / 60 + ":" + player2Time % 60)));
        } else {
            // In minutes mode only whole minutes are shown, padded to two digits, so 5 gives
            // "05:00" and 15 gives "15:00".
            player1Text.setText((player1Time > 9 ? "" : "0") + player1Time + ":00");
            player2Text.setText(player2Time > 9 ? player2Time + ":00" : "0" + player2Time + ":00");
        }
    }

    /**
     * Wires the ad panel's close and info controls and loads a random image into it, only when
     * isNetworkAvailable reports a connection; it does not change the panel's visibility, which
     * togglePause and hideAd control.
     */
    private void showAd() {
        if (isNetworkAvailable(this)) {

            CardView closeAdButton = findViewById(R.id.ad_close_button);
            ImageButton ad_info_button = findViewById(R.id.ad_info_button);
            TextView ad_info_text = findViewById(R.id.ad_info_textview);
            closeAdButton.setOnClickListener(this::hideAd);
            // The info button and info text swap places: tapping either one hides it and shows the
            // other.
            ad_info_button.setOnClickListener(v -> showInfoText(ad_info_text, ad_info_button, v));
            ad_info_text.setOnClickListener(v -> showInfoButton(ad_info_button, ad_info_text, v));
            int[] adImages = new int[]{
                    R.drawable.nordvpn_ad_gaming_2,
                    R.drawable.nordvpn_ad_online_data_protection,
                    R.drawable.nordvpn_ad_safeaccess
            };

            Random random = new Random();
            int selectedID = 0;
            // nextInt(adImages.length) yields an index from 0 to 2, which the switch maps to the
            // drawable in the same array slot.
            int index = random.nextInt(adImages.length);

            switch (index) {
                case 0:
                    selectedID = R.drawable.nordvpn_ad_gaming_2;
                    break;
                case 1:
                    selectedID = R.drawable.nordvpn_ad_online_data_protection;
                    break;
                case 2:
                    selectedID = R.drawable.nordvpn_ad_safeaccess;
                    break;
            }
            ImageView imageView = findViewById(R.id.imageview_ad);
            // Glide loads the chosen drawable into the ad image view, tied to this activity
            // through with(this).
            Glide.with(this).load(selectedID).into(imageView);
            imageView.setOnClickListener(this::openAffiliateLink);
        }
    }

    /**
     * Formats player1Millis for the player 1 text: above 5 seconds as minutes:seconds, e.g. 125000
     * ms gives "02:05"; at 5 seconds or less as seconds:hundredths, so the last seconds count down
     * visibly with the 10 ms tick.
     */
    private void updatePlayer1Timer() {
        int seconds, minutes;
        String currentSeconds, currentMinutes;
        String timeLeft = "";

        if (player1Millis > 5000) {
            minutes = 0;
            if (player1Millis >= 60000)
                minutes = (int) player1Millis / 60000;
            seconds = (int) player1Millis % 60000 / 1000;

            currentMinutes = minutes < 10 ? "0" + minutes : minutes + "";
            currentSeconds = (seconds < 10) ? "0" + seconds : seconds + "";

            timeLeft = currentMinutes + ":" + currentSeconds;
        } else {
            // Example: 3456 ms gives seconds 3 and hundredths 45, shown as "03:45"; at 1000 ms or
            // less seconds stays 0, so 780 ms shows "00:78".
            seconds = 0;
            if (player1Millis > 1000)
                seconds = (int) player1Millis % 60000 / 1000;
            int millis = (int) player1Millis % 1000 / 10;

            currentMinutes = seconds < 5 ? "0" + seconds : seconds + "";
            currentSeconds = (millis < 10) ? "0" + millis : millis + "";

            timeLeft = currentMinutes + ":" + currentSeconds;
        }


        player1Text.setText(timeLeft);
    }

    /**
     * Same formatting as updatePlayer1Timer, applied to player2Millis and the player 2 text.
     */
    private void updatePlayer2Timer() {
        int seconds, minutes;
        String currentSeconds, currentMinutes;
        String timeLeft = "";

        if (player2Millis > 5000) {
            minutes = 0;
            if (player2Millis >= 60000)
                minutes = (int) player2Millis / 60000;
            seconds = (int) player2Millis % 60000 / 1000;

            currentMinutes = minutes < 10 ? "0" + minutes : minutes + "";
            currentSeconds = (seconds < 10) ? "0" + seconds : seconds + "";

            timeLeft = currentMinutes + ":" + currentSeconds;
        } else {
            seconds = 0;
            if (player2Millis > 1000)
                seconds = (int) player2Millis % 60000 / 1000;
            int millis = (int) player2Millis % 1000 / 10;

            currentMinutes = seconds < 5 ? "0" + seconds : seconds + "";
            currentSeconds = (millis < 10) ? "0" + millis : millis + "";

            timeLeft = currentMinutes + ":" + currentSeconds;
        }


        player2Text.setText(timeLeft);
    }

    /**
     * Builds player 1's countdown with a 10 ms tick interval and stores it in timer1 so other
     * methods can cancel it; the caller decides whether to start it.
     */
    private CountDownTimer createPlayer1Timer(long timeInMillis) {
        timer1 = new CountDownTimer(timeInMillis, 10) {

            // Reaching zero marks player 1 as the loser, plays the finish sound and disables both
            // cards so no further turns can be taken.
            public void onFinish() {
                player1Text.setText("Loser");
                finishSound.start();
                cardPlayer1.setClickable(false);
                cardPlayer2.setClickable(false);


            }

            // Each tick saves the remaining time so a pause or turn switch can rebuild the timer
            // from the same point.
            public void onTick(long millisUntilFinished) {
                player1Millis = millisUntilFinished;
                updatePlayer1Timer();
            }
        };
        return timer1;
    }

    /**
     * Mirror of createPlayer1Timer for player 2, storing the timer in timer2.
     */
    private CountDownTimer createPlayer2Timer(long timeInMillis) {
        timer2 = new CountDownTimer(timeInMillis, 10) {
            public void onFinish() {
                player2Text.setText("Loser");
                finishSound.start();
                cardPlayer1.setClickable(false);
                cardPlayer2.setClickable(false);

            }

            public void onTick(long millisUntilFinished) {
                player2Millis = millisUntilFinished;
                updatePlayer2Timer();
            }
        };
        return timer2;
    }

    /**
     * On Android 6.0 (API 23) and later, returns true only if the active network has Wi-Fi or
     * cellular transport, so other transports count as unavailable; on older versions, true if the
     * active network info reports connected. A missing connectivity service, capability set or
     * network info gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = false;
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = true;
                    }
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * Pauses or resumes the running clock from the play button, doing nothing before the first
     * card press because no clock has run yet. Pausing shows the ad panel when online, cancels
     * both timers and locks both cards.
     */
    private void togglePause(ImageView play, View v) {
        if (!gameStarted)
            return;
        if (isPlaying) {
            if (isNetworkAvailable(this))
                adLayout.setVisibility(View.VISIBLE);
            play.setImageResource(R.drawable.play);
            cardPlayer1.setClickable(false);
            cardPlayer2.setClickable(false);
            timer2.cancel();
            timer1.cancel();

            isPlaying = false;
        } else {
            if (isNetworkAvailable(this))
                adLayout.setVisibility(View.GONE);
            play.setImageResource(R.drawable.pause);
            // A highlighted player 1 card means player 1 just moved, so player 2's clock resumes
            if (cardPlayer1.getCardBackgroundColor().getDefaultColor() == 0xff3f51b5) {
                // Resuming builds a fresh timer from the saved milliseconds, since calling start
                // on a cancelled CountDownTimer would restart it from its original length.
                createPlayer2Timer(player2Millis).start();
                cardPlayer2.setClickable(true);
            } else {
                createPlayer1Timer(player1Millis).start();
                cardPlayer1.setClickable(true);
            }
            isPlaying = true;
        }
    }

    /**
     * Swaps the repeat icon for its pressed image while touched and back to the normal image on
     * release.
     */
    private boolean onRepeatTouch(ImageView repeat, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                repeat.setImageResource(R.drawable.repeatonclick);
                break;
            }
            case MotionEvent.ACTION_UP: {
                repeat.setImageResource(R.drawable.repeat);
                // The activity restarts, and all clocks reset, when the touch is released.
                recreate();
                break;
            }
        }
        // Returning false leaves the event unconsumed; the layout makes the view clickable, so it
        // still receives the release.
        return false;
    }

    /**
     * Ends player 1's turn: counts the move, gives player 2's card the larger layout weight and
     * player 1's card the highlight, stops player 1's clock and starts player 2's, then applies
     * the increment and locks player 1's card until player 2 moves.
     */
    private void onPlayer1Pressed(ImageView play, TextView clicks1, int time2add, View v) {
        gameStarted = true;
        isPlaying = true;
        play.setImageResource(R.drawable.pause);

        player1Clicks += 1;
        clicks1.setText(String.valueOf(player1Clicks));

        cardPlayer2.setClickable(true);
        clickSound.start();
        ((LinearLayout.LayoutParams) cardPlayer2.getLayoutParams()).weight = 5;
        ((LinearLayout.LayoutParams) cardPlayer1.getLayoutParams()).weight = 2;
        // On player 1's first press player2Millis has never been set by a tick, so player 2's
        // clock starts from the configured time converted to milliseconds, e.g. 5 minutes gives
        // 300000.
        if (firstTurnPlayer1) {
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            createPlayer2Timer((useSeconds ? player2Time : player2Time * 60) * 1000).start();
            // If player 2 pressed first, player 1's clock is running and this stops it; otherwise
            // it cancels the timer built in onCreate, which never started.
            timer1.cancel();
            firstTurnPlayer1 = false;
        } else {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#ffffff"));
            timer1.cancel();
            createPlayer2Timer(player2Millis).start();
        }
        // The increment is added to the already stopped clock, so it takes effect when player 1's
        // clock next starts; e.g. 3 s turns 42000 ms into 45000 ms. It is skipped while player 2
        // has not yet pressed.
        if (!firstTurnPlayer2)
            if (time2add != 0) {
                player1Millis += time2add * 1000;
                updatePlayer1Timer();
            }
        cardPlayer1.setClickable(false);
    }

    /**
     * Mirror of onPlayer1Pressed with the roles swapped: stops player 2's clock, starts player
     * 1's, and credits the increment to player 2.
     */
    private void onPlayer2Pressed(ImageView play, TextView clicks2, int time2add, View v) {
        gameStarted = true;
        isPlaying = true;
        play.setImageResource(R.drawable.pause);

        player2Clicks += 1;
        clicks2.setText(String.valueOf(player2Clicks));
        cardPlayer1.setClickable(true);
        clickSound.start();
        ((LinearLayout.LayoutParams) cardPlayer1.getLayoutParams()).weight = 5;
        ((LinearLayout.LayoutParams) cardPlayer2.getLayoutParams()).weight = 2;

        if (firstTurnPlayer2) {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            // Player 1's clock starts from the full configured time on player 2's first press, for
            // the same reason as in onPlayer1Pressed.
            createPlayer1Timer((useSeconds ? player1Time : player1Time * 60) * 1000).start();
            timer2.cancel();
            firstTurnPlayer2 = false;
        } else {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            timer2.cancel();
            createPlayer1Timer(player1Millis).start();
        }
        if (!firstTurnPlayer1)
            if (time2add != 0) {
                player2Millis += time2add * 1000;
                updatePlayer2Timer();
            }
        cardPlayer2.setClickable(false);
    }

    /**
     * Hides the ad panel from its close button; the next pause shows it again when online.
     */
    private void hideAd(View v) {
        adLayout.setVisibility(View.GONE);
    }


    private static void showInfoText(TextView ad_info_text, ImageButton ad_info_button, View v) {
        ad_info_text.setVisibility(View.VISIBLE);
        ad_info_button.setVisibility(View.GONE);
    }

    private static void showInfoButton(ImageButton ad_info_button, TextView ad_info_text, View v) {
        ad_info_button.setVisibility(View.VISIBLE);
        ad_info_text.setVisibility(View.GONE);
    }

    /**
     * Opens the external page in a browser only when online. NO_HISTORY keeps the opened activity
     * off the back stack, and MULTIPLE_TASK, with NEW_DOCUMENT on API 21 and later, lets it open
     * as its own task; if no app handles the link, the ActivityNotFoundException is caught and the
     * clock screen keeps running.
     */
    private void openAffiliateLink(View v) {
        if (isNetworkAvailable(this)) {
            Uri uri = Uri.parse("https://go.nordvpn.net/aff_c?offer_id=525&aff_id=AFFILIATE_ID");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK : Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Defers to the default back handling, which finishes this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the views and the launch extras, then builds both timers without starting them, so
     * timer1 and timer2 are never null when pause, presses or onDestroy cancel them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_activity);

        player1Text = findViewById(R.id.txt1);
        player2Text = findViewById(R.id.txt2);
        TextView clicks1Text = findViewById(R.id.clicknumber_txt1);
        TextView clicks2Text = findViewById(R.id.clicknumber_txt2);

        cardPlayer1 = findViewById(R.id.cardview_p1);
        cardPlayer2 = findViewById(R.id.cardview_p2);

        adLayout = findViewById(R.id.ad_constraintLayout);

        ImageView play = findViewById(R.id.play);
        play.setClickable(false);
        ImageView repeat = findViewById(R.id.repeat);

        Intent receivingIntent = getIntent();
        // The extras bundle must be present; a missing increment reads as 0, which disables it.
        int timeToAddition = receivingIntent.getExtras().getInt("timeToAddition");

        // Any time_unit other than "min" selects seconds mode and the time_sec keys; a missing
        // unit defaults to minutes.
        if (receivingIntent.getExtras().getString("time_unit", "min").equals("min")) {
            player1Time = Objects.requireNonNull(receivingIntent.getExtras()).getInt("time", 0);
            player2Time = receivingIntent.getExtras().getInt("time2", 0);
            useSeconds = false;
        } else {
            player1Time = Objects.requireNonNull(receivingIntent.getExtras()).getInt("time_sec", 0);
            player2Time = receivingIntent.getExtras().getInt("time2_sec", 0);
            useSeconds = true;
        }
        play.setImageResource(R.drawable.play);
        repeat.setImageResource(R.drawable.repeat);

        // Both sound players are created once here and released in onDestroy.
        clickSound = MediaPlayer.create(this, R.raw.click);
        finishSound = MediaPlayer.create(this, R.raw.finish);

        firstTurnPlayer1 = true;
        firstTurnPlayer2 = true;

        play.setOnClickListener(v -> togglePause(play, v));
        repeat.setOnTouchListener((v, event) -> onRepeatTouch(repeat, v, event));


        updateTimeTexts();
        // Timers are first built from minutes; in seconds mode they are rebuilt from the second
        // counts, replacing timer1 and timer2. For example, 3 minutes gives 180000 ms, while 90
        // seconds gives 90000 ms.
        createPlayer1Timer(player1Time * 60 * 1000);
        createPlayer2Timer(player2Time * 60 * 1000);
        if (useSeconds) {
            createPlayer1Timer(player1Time * 1000);
            createPlayer2Timer(player2Time * 1000);
        }


        // Each card ends its own player's turn, passing the increment in seconds.
        cardPlayer1.setOnClickListener(v -> onPlayer1Pressed(play, clicks1Text, timeToAddition, v));
        cardPlayer2.setOnClickListener(v -> onPlayer2Pressed(play, clicks2Text, timeToAddition, v));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops both clocks and releases both sound players once the activity is destroyed.
        timer1.cancel();
        timer2.cancel();
        clickSound.release();
        finishSound.release();
    }

    /**
     * Refreshes the ad image on every resume, including the first one right after onCreate, so
     * each return to the activity may show a different image.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showAd();
    }
}
