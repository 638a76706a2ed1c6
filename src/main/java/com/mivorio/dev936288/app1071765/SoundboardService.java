/*
 * Plays soundboard sounds through AudioService, tagged as media usage with music content.
 * onStartCommand maps action strings to the base class's playback methods, and noisyReceiver feeds
 * pause requests back into it. Audio focus uses a cached AudioFocusRequest on Android O and later,
 * and STREAM_MUSIC on earlier versions. focusState keeps repeated requests or releases from
 * reaching focusHandler twice. The noisy receiver is registered on the application context in
 * onCreate and unregistered in onDestroy.
 */
package com.mivorio.dev936288.app1071765;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onSourceChanged(String newTitle) {
    }

    @Override
    protected final void onTimedEvent(String mediaId, long currentPosition) {

    }

    @Override
    public final String getPlayAction() {
        // Each action string returned by these getters is one of the strings that onStartCommand
        // matches.
        return "com.mivorio.dev936288.app1071765.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev936288.app1071765.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev936288.app1071765.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev936288.app1071765.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev936288.app1071765.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // A sound that is already playing is restarted from the beginning
        if (playbackState == AudioService.PlaybackState.Playing && mediaControls != null &&
                mediaControls.isActionSupported(PlaybackControls.ChangeAction.SEEK_TO)) {
            // Seeking to 0 before super.play means pressing a sound that is playing restarts it,
            // instead of leaving it to continue.
            mediaControls.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        // The request is built on first use and then kept, so releaseFocus abandons the same
        // instance that requestFocus used.
        if (audioFocusRequest == null) {
            // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK asks for short focus that lets other apps keep
            // playing quietly. With setWillPauseWhenDucked(true), the system does not duck this
            // app; it reports the loss to focusHandler instead.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHandler)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the request fails, focusState stays unchanged, so the next call tries again.
            if (focusState != FocusState.FOCUSED && focusHandler != null && focusHandler.requestFocus(buildFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        }
        else {
            if (focusState != FocusState.FOCUSED && focusHandler != null && focusHandler.requestFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    @Override
    final void releaseFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // buildFocusRequest returns the cached request here instead of building a new one.
            if (focusState == AudioService.FocusState.FOCUSED && focusHandler != null && focusHandler.abandonFocus(buildFocusRequest())) {
                focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
        else {
            if (focusState == AudioService.FocusState.FOCUSED && focusHandler != null && focusHandler.abandonFocus()) {
                focusState = AudioService.FocusState.NO_FOCUS;
            }
        }
    }

    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification text and the onPlaybackStarted hook.
        setPlaybackState(AudioService.PlaybackState.Playing);

        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        onPlaybackStarted();
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onCreate holds only this action, but the check stays in
            // case other intents reach the receiver.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // pause audio
                Intent commandIntent = new Intent("com.mivorio.dev936288.app1071765.soundboard.action.PAUSE", null, context, AudioService.class);
                commandIntent.putExtra("com.mivorio.dev936288.app1071765.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // The intent is passed straight to this instance's onStartCommand, not through
                // startService, so the pause happens at once on the receiver's thread.
                onStartCommand(commandIntent, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder that wraps this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action that matches none of the branches is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev936288.app1071765.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.SKIP".equals(action)) {
                skipNext();
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev936288.app1071765.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    public void onCreate() {
        super.onCreate();
        try {
            // Any exception from registration is swallowed, so playback still works without the
            // noisy-audio pause.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(
                    AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        } catch (Exception ignored) {
        }
    }

    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering uses the same application context as registration. The exception
            // thrown when the receiver was never registered is caught here.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {
        }
    }

}
