/*
 * Wraps one lazily created MediaPlayer, driven by play, pause, seekTo and stop, and reports
 * everything to a single OnPlayListener. load sets the data source and prepares asynchronously. A
 * pause or seek requested while preparing is held in pendingPause and pendingSeek and applied in
 * onPrepared. While playing, a Runnable on the main looper reports the position every 250 ms.
 * Errors reset the player and are reported through a posted fail, followed by state 4.
 */
package com.dorsabex.callmanager.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * One MediaPlayer reused for every recording. Callbacks run on the main thread. States passed to
 * onChangeState: 1 paused, 2 playing, 3 loading, 4 completed.
 */
public class PlayMedia implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private static final int UPDATE_INTERVAL = 250;
    private Context context;
    private MediaPlayer mediaPlayer = null;
    private OnPlayListener onPlayListener = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Uri uri = null;
    private Map<String, String> headers = null;
    /**
     * preparing and prepared are never both true. Calls made between load and onPrepared see only
     * preparing, which is why pause and seek are deferred then.
     */
    private boolean prepared = false, preparing = false, pendingPause = false;
    /**
     * -1 means no seek is waiting for onPrepared.
     */
    private int pendingSeek = -1;

    private Runnable updatePosition = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
                if (onPlayListener != null)
                    onPlayListener.changePosition(mediaPlayer.getCurrentPosition());
                // Reschedules itself only while the player is playing, so the loop ends on its own
                // after a pause, completion or error.
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    public PlayMedia(Context context) {
        // Only the application context is kept, since the player can outlive the activity that
        // created it.
        this.context = context.getApplicationContext();
    }

    public void setOnPlayListener(OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    public void play(Uri uri) {
        play(uri, null);
    }

    /**
     * headers is for a remote stream (the Drive download with its Authorization header). A uri
     * without scheme is a plain file path.
     */
    public void play(Uri uri, Map<String, String> headers) {
        // clear resets the existing player rather than releasing it, so the same MediaPlayer and
        // its listeners serve the new source.
        clear();
        this.uri = uri;
        this.headers = headers;
        load();
    }

    /**
     * Resumes the current source (from the start after completion) and reports state 2. With
     * nothing prepared, as after an error or stop, the last source is loaded again.
     */
    public void play() {
        pendingPause = false;
        // A completed player is still prepared, so start plays it again from the beginning.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            changeState(2);
            startUpdates();
        } else if (preparing) {
            // While loading, the loading state is reported again and onPrepared starts playback,
            // since pendingPause was just cleared.
            changeState(3);
        } else if (uri != null) {
            load();
        }
    }

    public void pause() {
        handler.removeCallbacks(updatePosition);
        if (preparing) {
            pendingPause = true;
        } else if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // State 1 is reported even when nothing was playing, so the view shows paused in every
        // case.
        changeState(1);
    }

    /**
     * Ends playback and releases the player; a later play() loads the last source again.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // After release, the next load builds a new MediaPlayer and sets its four listeners again.
        prepared = preparing = pendingPause = false;
        pendingSeek = -1;
    }

    /**
     * Drops the source; nothing is reported for it afterwards.
     */
    public void reset() {
        clear();
        uri = null;
        headers = null;
        if (onPlayListener != null)
            onPlayListener.reset();
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(position);
        } else if (preparing) {
            // Outside preparing and prepared, the seek is dropped.
            pendingSeek = position;
        }
    }

    public boolean isPlaying() {
        // A source still loading counts as playing unless a pause is waiting for it.
        return (preparing && !pendingPause) || (mediaPlayer != null && prepared && mediaPlayer.isPlaying());
    }

    private void clear() {
        handler.removeCallbacksAndMessages(null);
        // reset returns the player to idle without releasing it. Every queued callback, including
        // the position updates, was removed just above.
        if (mediaPlayer != null)
            mediaPlayer.reset();
        prepared = preparing = pendingPause = false;
        pendingSeek = -1;
    }

    private void load() {
        // Listeners are attached only when a player is created. reset keeps them, while stop
        // discards the player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnInfoListener(this);
        }
        // Loading is reported before setDataSource, so a failure there is followed by the posted
        // error and state 4.
        changeState(3);
        try {
            // Headers need the context form. A uri without a scheme, such as a bare file path,
            // uses the String form. Any other uri uses the context form.
            if (headers != null)
                mediaPlayer.setDataSource(context, uri, headers);
            else if (uri.getScheme() == null)
                mediaPlayer.setDataSource(uri.toString());
            else
                mediaPlayer.setDataSource(context, uri);
        } catch (Exception e) {
            // The player is reset before the failure is reported, leaving it idle for the next
            // load.
            clear();
            fail(new Exception("setDataSource"));
            return;
        }
        // The flag is set before prepareAsync, so any call arriving before onPrepared is deferred.
        preparing = true;
        mediaPlayer.prepareAsync();
    }

    /**
     * Posted, so the caller of play(...) has finished its own view changes before the error and
     * the completed state arrive.
     */
    private void fail(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onPlayListener != null) {
                    onPlayListener.onError(e);
                    onPlayListener.onChangeState(4);
                }
            }
        });
    }

    private void changeState(int state) {
        if (onPlayListener != null)
            onPlayListener.onChangeState(state);
    }

    private void startUpdates() {
        handler.removeCallbacks(updatePosition);
        handler.post(updatePosition);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration reaches the listener before the pending seek, start or pause is applied.
        preparing = false;
        prepared = true;
        if (onPlayListener != null)
            onPlayListener.start(mp.getDuration());
        if (pendingSeek >= 0) {
            mp.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        // After a pause requested during loading, the prepared player stays stopped; pause()
        // already reported state 1.
        if (!pendingPause) {
            mp.start();
            changeState(2);
            startUpdates();
        }
        pendingPause = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(updatePosition);
        changeState(4);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only a source played with headers triggers onExceed, which is called at once, before the
        // posted error.
        boolean remote = headers != null;
        clear();
        if (remote && onPlayListener != null)
            onPlayListener.onExceed();
        fail(new Exception("MediaPlayer error " + what + ", " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the start of buffering is reported, as state 3. Returning false leaves the info
        // unhandled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
            changeState(3);
        return false;
    }

    public interface OnPlayListener {
        void onExceed();

        void reset();

        void start(int duration);

        void onChangeState(int state);

        void changePosition(int position);

        void onError(Exception e);
    }
}
