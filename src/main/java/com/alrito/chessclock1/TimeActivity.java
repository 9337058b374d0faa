/*
 * Runs a two-player chess clock screen. Player settings arrive as intent extras, and each press on
 * a player's card stops that player's countdown, adds any increment once both players have moved,
 * and starts the opponent's. Two CountDownTimer objects are rebuilt from the remaining
 * milliseconds on every switch and resume; they write the shared timeLeft fields and redraw the
 * matching text. The play button pauses or resumes whichever clock is due, and the stop button
 * rebuilds the activity. A banner's image and link come from Firebase Remote Config, fetched on
 * each resume while online, and the banner is shown on pause when a network is available.
 */
package com.alrito.chessclock1;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.Objects;

/**
 * Text is built by string concatenation throughout, which is why the lint warning for set-text
 * concatenation is suppressed for the whole class.
 */
@SuppressLint("SetTextI18n")
public class TimeActivity extends Activity {

    private CardView cardPlayer1, cardPlayer2;
    private TextView timeText1, timeText2;
    private CountDownTimer timer1, timer2;
    /**
     * Milliseconds remaining for each player, written by every tick of that player's timer and
     * raised by increments; a new timer is built from this value on each turn switch or resume.
     */
    private long timeLeft1, timeLeft2;
    /**
     * Starting time per player, counted in minutes or in seconds depending on timeInSeconds.
     */
    private int initialTime1, initialTime2;
    private MediaPlayer clickSound1, clickSound2, finishSound;
    /**
     * hasAd becomes true only when Remote Config supplies an image URL and a link that are both
     * other than the text "null". gameStarted stays false until the first card press, which keeps
     * play/pause inert before then.
     */
    private boolean firstTurn1, firstTurn2, running, timeInSeconds, lastPressedPlayer1, gameStarted ,hasAd = false;
    /**
     * Moves made by each player, shown under that player's time.
     */
    private int clickCount1, clickCount2;
    private ConstraintLayout adLayout;
    private Uri adImageUri ,adUri;

    /**
     * Swaps the info button for its explanatory text; hideInfo does the reverse when the text is
     * tapped.
     */
    private static void showInfo(TextView infoText, ImageButton infoButton, View view) {
        infoText.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.GONE);
    }

    private static void hideInfo(ImageButton infoButton, TextView infoText, View view) {
        infoButton.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.GONE);
    }

    private void openAdUrl(View view) {
        // Taps on the banner while offline do nothing.
        if (!isNetworkAvailable(this)){
           return ;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, adUri);
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older devices get the same
        // launch without it; NO_HISTORY keeps the opened page out of the back stack once the user
        // leaves it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }
        // If no installed app can open the link, the exception is caught and nothing is launched.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.getStackTrace();
        }
    }

    /**
     * Shows each player's starting time before any timer ticks. In minutes mode 5 becomes "05:00";
     * in seconds mode 90 becomes "01:30" and 605 becomes "10:05", with zero padding decided
     * separately for minutes and seconds.
     */
    private void refreshTimeTexts() {
        if (!timeInSeconds) {
            if (initialTime1 > 9) {
                timeText1.setText(initialTime1 + ":00");
            } else {
                timeText1.setText("0" + initialTime1 + ":00");
            }
            if (initialTime2 > 9) {
                timeText2.setText(initialTime2 + ":00");
            } else {
                timeText2.setText("0" + initialTime2 + ":00");
            }
        } else {
            if (initialTime1 % 60 < 10) {
                if (initialTime1 >= 600) {
                    timeText1.setText((initialTime1 / 60) + ":0" + initialTime1 % 60);
                } else {
                    timeText1.setText("0" + (initialTime1 / 60) + ":0" + initialTime1 % 60);
                }

            } else {
                if (initialTime1 >= 600) {
                    timeText1.setText((initialTime1 / 60) + ":" + initialTime1 % 60);
                } else {
                    timeText1.setText("0" + (initialTime1 / 60) + ":" + initialTime1 % 60);
                }
            }
            if (initialTime2 % 60 < 10) {
                if (initialTime2 >= 600) {
                    timeText2.setText((initialTime2 / 60) + ":0" + initialTime2 % 60);
                } else {
                    timeText2.setText("0" + (initialTime2 / 60) + ":0" + initialTime2 % 60);
                }
            } else {
                if (initialTime2 >= 600) {
                    timeText2.setText((initialTime2 / 60) + ":" + initialTime2 % 60);
                } else {
                    timeText2.setText("0" + (initialTime2 / 60) + ":" + initialTime2 % 60);
                }
            }
        }

    }

    /**
     * Runs on every resume; when offline it returns before wiring the banner controls or fetching
     * its config, so the banner keeps whatever state it had.
     */
    private void setupAdViews() {
        if (!isNetworkAvailable(this)){
            return;
        }
        CardView adCloseButton = findViewById(R.id.ad_close_button);
        ImageButton adInfoButton = findViewById(R.id.ad_info_button);
        TextView adInfoTextView = findViewById(R.id.ad_info_textview);
        adCloseButton.setOnClickListener(this::hideAdLayout);
        adInfoButton.setOnClickListener(view -> showInfo(adInfoTextView, adInfoButton, view));
        adInfoTextView.setOnClickListener(view -> hideInfo(adInfoButton, adInfoTextView, view));
        ImageView adImageView = findViewById(R.id.imageview_ad);
        // The fetch completes asynchronously, so the image and link arrive some time after this
        // call returns.
        fetchAdConfig(adImageView);
        adImageView.setOnClickListener(this::openAdUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupAdViews();
    }

    /**
     * Used by the banner's close button; the next pause can show the banner again.
     */
    private void hideAdLayout(View view) {
        adLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_time_activity);
        timeText1 = findViewById(R.id.txt1);
        timeText2 = findViewById(R.id.txt2);
        TextView clickNumberTextView1 = findViewById(R.id.clicknumber_txt1);
        TextView clickNumberTextView2 = findViewById(R.id.clicknumber_txt2);
        cardPlayer1 = findViewById(R.id.cardview_p1);
        cardPlayer2 = findViewById(R.id.cardview_p2);
        adLayout = findViewById(R.id.ad_constraintLayout);
        ImageView play = findViewById(R.id.play);
        play.setClickable(false);
        ImageView repeat = findViewById(R.id.repeat);
        Intent intent = getIntent();

        // Increment in seconds, added to a player's clock after each of their presses once both
        // players have moved; 0 disables it.
        int timeToAddition = intent.getExtras().getInt("timeToAddition");

        // The unit decides both which extras hold the times and how they are scaled to
        // milliseconds.
        String timeUnit = intent.getExtras().getString("time_unit", "min");
        if (timeUnit.equals("min")) {
            initialTime1 = Objects.requireNonNull(intent.getExtras()).getInt("time", 0);
            initialTime2 = intent.getExtras().getInt("time2", 0);
            timeInSeconds = false;
        } else {
            initialTime1 = Objects.requireNonNull(intent.getExtras()).getInt("time_sec", 0);
            initialTime2 = intent.getExtras().getInt("time2_sec", 0);
            timeInSeconds = true;
        }


        play.setImageResource(R.drawable.play);
        repeat.setImageResource(R.drawable.stop);
        clickSound1 = MediaPlayer.create(this, R.raw.click);
        clickSound2 = MediaPlayer.create(this, R.raw.click);
        finishSound = MediaPlayer.create(this, R.raw.finish);

        firstTurn1 = true;
        firstTurn2 = true;
        // Play/pause has no effect until a card is pressed, since togglePlayPause checks
        // gameStarted first.
        play.setOnClickListener(view -> togglePlayPause(play, view));
        repeat.setOnTouchListener((view, motionEvent) -> onRepeatTouch(repeat, view, motionEvent));
        refreshTimeTexts();

        // Both timers are created but not started, so timer1 and timer2 exist before any press,
        // pause or onDestroy; in seconds mode they are replaced just below with seconds scaling.
        // For example, a 5-minute setting gives 300000 ms.
        newTimer1(initialTime1 * 60 * 1000);
        newTimer2(initialTime2 * 60 * 1000);

        if (timeInSeconds) {
            newTimer1(initialTime1 * 1000);
            newTimer2(initialTime2 * 1000);
        }

        // Both cards start clickable, because setting a click listener makes a view clickable;
        // after the first press only the card of the player whose clock runs can be pressed.
        cardPlayer1.setOnClickListener(view -> onPlayer1Pressed(play, clickNumberTextView1, timeToAddition, view));
        cardPlayer2.setOnClickListener(view -> onPlayer2Pressed(play, clickNumberTextView2, timeToAddition, view));

    }

    /**
     * Formats timeLeft1 as minutes:seconds above 5 seconds, e.g. 125000 ms gives "02:05". At 5
     * seconds or less it switches to seconds:hundredths, e.g. 3456 ms gives seconds 3 and
     * hundredths 45, shown as "03:45"; under one second the seconds part is forced to 0.
     */
    private void updatePlayer1Display() {
        int seconds1;
        int minutes1;
        if (timeLeft1 > 5000) {
            if (timeLeft1 >= 60000) {
                minutes1 = (int) timeLeft1 / 60000;
            } else {
                minutes1 = 0;
            }
            // Remainder of the current minute, in whole seconds.
            seconds1 = (int) timeLeft1 % 60000 / 1000;
            String timeLeftText = "";


            if (minutes1 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += minutes1;
            timeLeftText += ":";

            if (seconds1 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += seconds1;
            timeText1.setText(timeLeftText);

        } else {
            // last seconds are shown as seconds:hundredths
            if (timeLeft1 > 1000) {
                seconds1 = (int) timeLeft1 % 60000 / 1000;
            } else {
                seconds1 = 0;
            }
            int milliseconds1 = (int) timeLeft1 % 1000 / 10;

            String timeLeftText = "";


            if (seconds1 < 5) {
                timeLeftText += "0";
            }
            timeLeftText += seconds1;
            timeLeftText += ":";

            if (milliseconds1 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += milliseconds1;
            timeText1.setText(timeLeftText);

        }

    }

    /**
     * Same formatting as updatePlayer1Display, applied to timeLeft2 and written to timeText2.
     */
    private void updatePlayer2Display() {
        int seconds2;
        int minutes2;
        if (timeLeft2 > 5000) {
            if (timeLeft2 >= 60000) {
                minutes2 = (int) timeLeft2 / 60000;
            } else {
                minutes2 = 0;
            }
            seconds2 = (int) timeLeft2 % 60000 / 1000;
            String timeLeftText = "";


            if (minutes2 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += minutes2;
            timeLeftText += ":";

            if (seconds2 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += seconds2;
            timeText2.setText(timeLeftText);

        } else {
            // last seconds are shown as seconds:hundredths
            if (timeLeft2 > 1000) {
                seconds2 = (int) timeLeft2 % 60000 / 1000;
            } else {
                seconds2 = 0;
            }
            int milliseconds2 = (int) timeLeft2 % 1000 / 10;

            String timeLeftText = "";


            if (seconds2 < 5) {
                timeLeftText += "0";
            }
            timeLeftText += seconds2;
            timeLeftText += ":";

            if (milliseconds2 < 10) {
                timeLeftText += "0";
            }
            timeLeftText += milliseconds2;
            timeText2.setText(timeLeftText);

        }

    }

    /**
     * Builds a timer for player 1 from startTime milliseconds, stores it in timer1 and returns it
     * so callers can chain start(). The 1 ms interval makes ticks arrive as fast as the main
     * thread delivers them, which keeps the hundredths readout moving. On finish it marks player 1
     * as the loser, plays the end sound and disables both cards so no further moves can be made.
     */
    private CountDownTimer newTimer1(long startTime) {
        timer1 = new CountDownTimer(startTime, 1) {

            public void onTick(long millisUntilFinished) {
                timeLeft1 = millisUntilFinished;
                updatePlayer1Display();
            }

            public void onFinish() {
                timeText1.setText("Loser");
                finishSound.start();
                cardPlayer1.setClickable(false);
                cardPlayer2.setClickable(false);
            }

        };
        return timer1;
    }

    /**
     * Mirror of newTimer1 for player 2, writing timeLeft2 and timeText2.
     */
    private CountDownTimer newTimer2(long startTime) {
        timer2 = new CountDownTimer(startTime, 1) {

            public void onTick(long millisUntilFinished) {
                timeLeft2 = millisUntilFinished;
                updatePlayer2Display();
            }

            public void onFinish() {
                timeText2.setText("Loser");
                finishSound.start();
                cardPlayer1.setClickable(false);
                cardPlayer2.setClickable(false);
            }

        };
        return timer2;
    }

    /**
     * Sets a 60-second minimum fetch interval, then fetches and activates; the completion callback
     * is scoped to this activity and hands the result to applyAdConfig.
     */
    private void fetchAdConfig(ImageView adImageView) {
        FirebaseRemoteConfig adConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60).build();
        adConfig.setConfigSettingsAsync(configSettings);
        adConfig.fetchAndActivate().addOnCompleteListener(this, task -> applyAdConfig(adConfig, adImageView, task));

    }

    /**
     * From Android M it counts the device as online only when the active network uses Wi-Fi or
     * cellular transport, so other transports count as offline; before M it relies on
     * NetworkInfo.isConnected. With no connectivity service or no capabilities it returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Only a successful fetch changes anything. The image is loaded with Glide whenever the fetch
     * succeeds, but hasAd, which gates showing the banner on pause, is set only when neither value
     * is the text "null".
     */
    private void applyAdConfig(FirebaseRemoteConfig adConfig, ImageView adImageView, Task<Boolean> task) {
        if (task.isSuccessful()) {
            String adImageUrl = adConfig.getString("time_activity_ad_image_url");
            String adUriString = adConfig.getString("time_activity_ad_url");
            if (!adImageUrl.equals("null") && !adUriString.equals("null")) {
                hasAd = true;
            }
            adImageUri = Uri.parse(adImageUrl);
            adUri = Uri.parse(adUriString);
            Glide.with(this)
                    .load(adImageUri)
                    .into(adImageView);
        }
    }

    /**
     * Pausing cancels both timers and disables both cards, leaving timeLeft1 and timeLeft2 at
     * their last tick. Resuming builds a fresh timer from the stored remainder for the player
     * whose turn it is and re-enables only that player's card.
     */
    private void togglePlayPause(ImageView play, View view) {
        if (gameStarted) {
            if (running) {
                // The banner appears on pause only when online and a complete ad was configured.
                if (isNetworkAvailable(this)) {
                    if (hasAd){
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
                play.setImageResource(R.drawable.play);
                cardPlayer1.setClickable(false);
                cardPlayer2.setClickable(false);
                timer2.cancel();
                timer1.cancel();
                running = false;
            } else {
                if (isNetworkAvailable(this)) {
                    adLayout.setVisibility(View.GONE);
                }
                play.setImageResource(R.drawable.pause);

                // player 1's card is blue (#3f51b5) while player 2's clock runs
                if (cardPlayer1.getCardBackgroundColor().getDefaultColor() == 0xff3f51b5) {
                    // newTimer2 returns the fresh timer, so it is started in the same expression,
                    // and the cancelled one is simply replaced.
                    newTimer2(timeLeft2).start();
                    cardPlayer2.setClickable(true);
                } else {
                    newTimer1(timeLeft1).start();
                    cardPlayer1.setClickable(true);
                }
                running = true;
            }
        }
    }

    private boolean onRepeatTouch(ImageView repeat, View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Swaps in the pressed image while the finger is down.
            case MotionEvent.ACTION_DOWN:
                repeat.setImageResource(R.drawable.stop_clicked);
                break;
            case MotionEvent.ACTION_UP:
                repeat.setImageResource(R.drawable.stop);
                // recreate() runs when the touch is released. This rebuilds the activity and
                // discards all clock state, timers and counters.
                recreate();
        }
        // Returning false does not consume the event; the layout makes the view clickable, so it
        // still receives the release.
        return false;
    }

    /**
     * Ends player 1's turn: counts the move, enlarges player 2's card (weight 5 against 2) and
     * colors player 1's card blue, then stops timer1 and starts timer2. On player 1's opening
     * press timer2 starts from the full initial time, since timeLeft2 has never been written;
     * later presses resume from timeLeft2.
     */
    private void onPlayer1Pressed(ImageView play, TextView clickNumberTextView1, int timeToAddition, View view) {
        gameStarted = true;
        running = true;
        play.setImageResource(R.drawable.pause);
        clickCount1++;
        clickNumberTextView1.setText(String.valueOf(clickCount1));
        cardPlayer2.setClickable(true);
        lastPressedPlayer1 = true;
        clickSound1.start();
        LinearLayout.LayoutParams cardPlayer2Params = (LinearLayout.LayoutParams) cardPlayer2.getLayoutParams();
        cardPlayer2Params.weight = 5;

        LinearLayout.LayoutParams cardPlayer1Params = (LinearLayout.LayoutParams) cardPlayer1.getLayoutParams();
        cardPlayer1Params.weight = 2;


        if (firstTurn1) {
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            if (!timeInSeconds) {
                newTimer2(initialTime2 * 60 * 1000).start();
            } else {
                newTimer2(initialTime2 * 1000).start();
            }
            timer1.cancel();
            firstTurn1 = false;
        } else {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#ffffff"));
            timer1.cancel();
            newTimer2(timeLeft2).start();
        }
        // The increment is added only after player 2 has also moved, so an opening press by player
        // 1 earns nothing. With timeToAddition 3 and timeLeft1 at 42000 ms, timeLeft1 becomes
        // 45000 and shows "00:45"; the new value takes effect when player 2's press rebuilds
        // timer1 from timeLeft1.
        if (!firstTurn2) {
            if (timeToAddition != 0) {
                timeLeft1 = timeLeft1 + timeToAddition * 1000;
                updatePlayer1Display();
            }
        }
        // Player 1 cannot press again until player 2 has pressed, which re-enables this card.
        cardPlayer1.setClickable(false);
    }

    /**
     * Mirror of onPlayer1Pressed for player 2: starts timer1, enlarges player 1's card, colors
     * player 2's card blue, and adds the increment to timeLeft2 once player 1 has moved.
     */
    private void onPlayer2Pressed(ImageView play, TextView clickNumberTextView2, int timeToAddition, View view) {
        gameStarted = true;
        running = true;
        play.setImageResource(R.drawable.pause);
        clickCount2++;
        clickNumberTextView2.setText(String.valueOf(clickCount2));
        cardPlayer1.setClickable(true);
        lastPressedPlayer1 = false;
        clickSound2.start();
        LinearLayout.LayoutParams cardPlayer1Params = (LinearLayout.LayoutParams) cardPlayer1.getLayoutParams();
        cardPlayer1Params.weight = 5;

        LinearLayout.LayoutParams cardPlayer2Params = (LinearLayout.LayoutParams) cardPlayer2.getLayoutParams();
        cardPlayer2Params.weight = 2;


        // If player 2 presses first, player 1's clock starts from the full initial time.
        if (firstTurn2) {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            if (!timeInSeconds) {
                newTimer1(initialTime1 * 60 * 1000).start();
            } else {
                newTimer1(initialTime1 * 1000).start();
            }
            timer2.cancel();
            firstTurn2 = false;
        } else {
            cardPlayer1.setCardBackgroundColor(Color.parseColor("#ffffff"));
            cardPlayer2.setCardBackgroundColor(Color.parseColor("#3f51b5"));
            timer2.cancel();
            newTimer1(timeLeft1).start();
        }
        if (!firstTurn1) {
            if (timeToAddition != 0) {
                timeLeft2 = timeLeft2 + timeToAddition * 1000;
                updatePlayer2Display();
            }
        }
        // Player 2 cannot press again until player 1 has pressed, which re-enables this card.
        cardPlayer2.setClickable(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The clocks are stopped and the sound players released on destroy, including on each
        // recreate() from the stop button.
        timer1.cancel();
        timer2.cancel();
        clickSound1.release();
        clickSound2.release();
        finishSound.release();
    }
}
