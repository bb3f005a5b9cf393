package com.vellelor.westlifefullalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it for its state and start it with
 * commands; it reports through local broadcasts and keeps playing in the foreground after the
 * screen is gone.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Names go out in STATE_CHANGED broadcasts as the STATE extra.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String ACTION_PREFIX = "com.vellelor.westlifefullalbum.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.vellelor.westlifefullalbum.extra.";
    private static final String BROADCAST_PREFIX = "com.vellelor.westlifefullalbum.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' worker threads hand loaded lists to. */
    private static volatile AudioService running;

    /** Where playback starts in the next track, in milliseconds. */
    public int startPosition;

    /**
     * Main-thread handler. Loaded playlists are posted here, so pending PLAY state is only touched
     * on that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;
    private MediaPlayer player;
    /** A PLAY that waits for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * Used only while pendingPlaylistId is set. A newer deferred PLAY overwrites both.
     */
    private int pendingTrackIndex;

    /** A manager loaded a playlist; a PLAY that waits for it starts now. */
    public static void onPlaylistLoaded(final Playlist p) {
        // Read once, so the null check and the use see the same service.
        final AudioService service = running;
        if (p != null && service != null) {
            // Posted to the main thread, where onStartCommand also runs and sets
            // pendingPlaylistId.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(p);
                }
            });
        }
    }

    /** A manager expanded the playlist p; the screen hands the service the expanded one. */
    public static void onPlaylistExpanded(Playlist p) {
        Log.d(TAG, "Expanded playlist " + (p != null ? p.id : null));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent; it is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        // Read once, since playlist is volatile and may be replaced between the checks below.
        Playlist p = playlist;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && p != null) {
            // PREVIOUS always plays again at the current index. NEXT plays only when advance()
            // returns true.
            p.previous();
            play(p.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && p != null && p.advance(Playlist.AdvanceReason.MANUAL)) {
            play(p.getCurrentIndex());
        }
        // The system does not restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points to this instance, so a newer service stays registered.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX. A PLAY for a playlist that is not held here first loads it through its
     * PLAYLIST_LOAD_INTENT; the paused current track resumes.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        Playlist p = playlist;
        // A PLAY defers only when it carries both an id and a load intent for a playlist not held
        // here. Otherwise it plays from the list that is held.
        if (playlistId != null && loadIntent != null && (p == null || !playlistId.equals(p.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // The title shows while the playlist loads.
            setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                sendError(e.toString());
            }
        } else if (state == PlaybackState.Paused && p != null && p.getItem(index) == currentItem) {
            // Identity comparison: resumes only when the requested track is the very item in the
            // player.
            resume();
        } else {
            play(index);
        }
    }

    private void playLoadedPlaylist(Playlist p) {
        // A list loaded for an older or different request is ignored.
        if (p.id != null && p.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = p;
            play(pendingTrackIndex);
        }
    }

    private void play(int index) {
        Playlist p = playlist;
        // An out-of-range index falls back to the first track.
        if (p != null && !p.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = p != null ? p.getItem(index) : null;
        // Also reached when no playlist is held.
        if (item == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        p.setCurrentIndex(index);
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = p.folder;
                // Asset tracks live under the playlist's folder. With no folder the uri is the
                // whole asset path: folder "album1" and uri "01.mp3" open "album1/01.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Foreground starts before the asynchronous prepare, so the service keeps running
            // while a stream buffers.
            setState(PlaybackState.Preparing);
            startForeground(NOTIFICATION_ID, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches the IllegalStateException and IllegalArgumentException
            // that setDataSource can throw.
            Log.w(TAG, "Cannot play " + item.uri, e);
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition applies to one track only and is reset after use.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // The playlist decides from its repeat mode whether to go on. When it does not, stop()
        // ends the service.
        if (p != null && p.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(p.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Unlike stop(), this keeps the service and the now-playing text and does not call stopSelf.
     */
    private void fail(String message) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendError(message);
        stopForeground(true);
    }

    private void pause() {
        // Ignored unless playing, so a preparing track cannot be paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void resume() {
        // Callers reach this only in the Paused state, where player is set.
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText(null);
        stopForeground(true);
        // Ends the service; a later command starts a fresh one.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. This runs on every notification build.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent();
        Playlist p = playlist;
        if (p != null && p.id != null) {
            // The playlist id doubles as the class name of the screen the notification opens. With
            // no id, the intent names no screen.
            open.setClassName(this, p.id);
            open.putExtra("fromNotification", true);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .setOngoing(true)
                .build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // Always STREAM's ordinal, whatever the track type.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Null when no playlist was handed over. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-resume on, a paused track resumes once a playlist is handed over. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // autoResume starts off, so until it is set, handing over a list does not restart a paused
        // track.
        if (autoResume && state == PlaybackState.Paused) {
            resume();
        }
    }

    /** Whether a paused track resumes when a playlist is handed over; the screens keep it off. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** A track is loaded in the player. */
    public boolean hasTrack() {
        // Preparing counts as no track, so position, duration and seeking stay unavailable until
        // playback starts.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current track comes from a URL rather than the app's assets. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return item != null && !item.isAsset();
    }

    /** In milliseconds; -1 before a track is loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            // Reported only when a track is loaded; a seek during preparation is dropped.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /** Also applies to the playlist being played. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            // Applies to the playlist held now. One handed over later keeps its own mode.
            p.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // SEQUENTIAL when no playlist is held.
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
