/*
 * Registers the app's two raw sounds with Robolectric's media player shadow and records every
 * player made afterwards, so tests can count which sounds started. Its static helpers switch the
 * emulated network, advance the main looper's clock and wait for images that load on other
 * threads. A test builds a Host before starting an activity that plays sounds; players made
 * earlier are neither recorded nor given media info.
 */
package com.alrito.chessclock1;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the tests set on the host, as a device would have it. */
final class Host {

    /**
     * Holds the exact MediaInfo instance registered for each raw id, because played() matches
     * players against it by identity, not by equality.
     */
    private final Map<Integer, MediaInfo> sounds = new HashMap<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Lets ShadowMediaPlayer know the raw sounds, as a device's decoder would, and keeps each player made. */
    Host() {
        // MediaInfo(100, 0) is a 100 ms sound with no preparation delay, so a started player
        // reaches PLAYBACK_COMPLETED after 100 ms of looper time.
        for (int id : new int[]{R.raw.click, R.raw.finish}) {
            sounds.put(id, new MediaInfo(100, 0));
            // A player whose data source differs from this android.resource URI finds no MediaInfo
            // here and is never counted by played().
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.alrito.chessclock1/" + id), sounds.get(id));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** How many players of the raw sound id have been started. */
    int played(int id) {
        // Counts PLAYBACK_COMPLETED as well as STARTED, because a click idled past 100 ms has
        // already finished playing; a player started twice still counts once.
        return (int) players.stream().filter(p -> p.getMediaInfo() == sounds.get(id)
                && (p.getState() == ShadowMediaPlayer.State.STARTED || p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)).count();
    }

    /** The host is online (cellular) until a test says otherwise. */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means capabilities with no transport at all, not missing capabilities; either
        // way they are set on the current active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * Runs the main-looper tasks that fall due within millis of emulated time; 0 runs only what is
     * already due, such as work posted by a click.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Glide loads on threads of its own: idles the main looper until the image is there, or five seconds have passed. */
    static void awaitImage(ImageView image) throws InterruptedException {
        // 250 tries of 20 ms make the five seconds; on timeout it returns quietly and leaves the
        // failure to the caller's assertion.
        for (int i = 0; i < 250 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The image must already hold a drawable; gives the resource id that the drawable was inflated
     * from.
     */
    static int drawableId(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
