/*
 * Tests PlayMedia on Robolectric's ShadowMediaPlayer. Every OnPlayListener callback is written
 * into events as a short string, so a test can compare the exact order of calls. setUp registers
 * FILE with a 3000 ms duration and a 100 ms preparation delay. runFor advances the main looper
 * clock, which is where preparation, progress and completion callbacks are delivered.
 */
package com.dorsabex.callmanager;

import android.net.Uri;
import android.os.Looper;

import com.dorsabex.callmanager.media.PlayMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's rules as FragmentRecording reads them: the order of its callbacks (3 loading, start(duration), 2
 * playing, positions, 4 completed, 1 paused), errors with a message, and silence about a source after reset.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaTest {
    private static final String FILE = "/sdcard/CallRecords/call #1.mp3";
    private final List<String> events = new ArrayList<>();
    private PlayMedia player;

    @Before
    public void setUp() {
        // MediaInfo(3000, 100) gives the shadow player a 3000 ms track that takes 100 ms to
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILE), new ShadowMediaPlayer.MediaInfo(3000, 100));
        player = new PlayMedia(RuntimeEnvironment.getApplication());
        player.setOnPlayListener(new PlayMedia.OnPlayListener() {
            public void onExceed() { events.add("exceed"); }
            public void reset() { events.add("reset"); }
            public void start(int duration) { events.add("start " + duration); }
            public void onChangeState(int state) { events.add("state " + state); }
            public void changePosition(int position) { events.add("position"); }
            public void onError(Exception e) { events.add("error " + e.getMessage()); }
        });
    }

    /**
     * The looper clock is advanced without waiting in real time.
     */
    private void runFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pauseWhileLoadingHoldsThePlayerUntilResumed() {
        player.play(Uri.parse(FILE));
        // The pause and seek are requested before the 100 ms preparation ends. After preparation,
        // start(3000) is the last event and playback stays paused.
        player.pause();
        player.seekTo(1200);
        runFor(500);
        assertEquals("start 3000", events.get(events.size() - 1));
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
        // Playing resumes at 1200 ms, so the remaining 1800 ms fits in the 2000 ms run. Completion
        // (state 4) here shows that the earlier seek was applied.
        runFor(1000);
        runFor(1000);
        assertEquals("state 4", events.get(events.size() - 1));
    }

    @Test
    public void unreadableSourceGivesSetDataSourceErrorAfterTheCall() {
        String other = "/sdcard/CallRecords/locked.amr";
        // addException makes setDataSource throw for that source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(other), new IOException("Permission denied"));
        player.play(Uri.parse(other));
        // Only the loading state is reported during the call. The error, with the message
        // "setDataSource" and not the IOException's text, comes on the next looper turn and is
        // followed by state 4.
        assertEquals(Collections.singletonList("state 3"), events);
        runFor(10);
        assertEquals(java.util.Arrays.asList("state 3", "error setDataSource", "state 4"), events);
    }

    @Test
    public void resetSilencesTheOldSource() {
        player.play(Uri.parse(FILE));
        // After reset no start, position or completion callback arrives for the old source, even
        // 5000 ms later.
        player.reset();
        runFor(5000);
        assertEquals(java.util.Arrays.asList("state 3", "reset"), events);
        assertFalse(player.isPlaying());
    }

    @Test
    public void streamErrorReportsExceedAndError() {
        String url = "http://127.0.0.1:9/drive/v3/files/abc?alt=media";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
        // The shadow raises error what=1, extra=-1004 500 ms into playback of this 60000 ms
        // stream, played with an Authorization header.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        player.play(Uri.parse(url), Collections.singletonMap("Authorization", "Bearer t"));
        runFor(1000);
        int exceed = events.indexOf("exceed");
        // "exceed" has to come after earlier events and be followed directly by the error and then
        // state 4.
        assertTrue(exceed > 0);
        assertEquals("error MediaPlayer error 1, -1004", events.get(exceed + 1));
        assertEquals("state 4", events.get(exceed + 2));
    }
}
