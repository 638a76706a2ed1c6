/*
 * Wraps one MediaPlayer with a volatile state that mirrors the player's own. start, pause, seek
 * and position queries are made only in states the player accepts; in other states MediaPlayer
 * throws IllegalStateException. The player's prepared, completion and error callbacks advance the
 * state and are forwarded to the AudioService only from the expected state.
 */
package com.mivorio.dev936288.app1071765;

import android.media.MediaPlayer;

/**
 * One MediaPlayer for one track, with the player's state, so that only the calls the player
 * accepts in that state are made. Its callbacks go to the AudioService.
 */
class PlaybackControls implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    enum ChangeAction { SEEK_TO }

    private enum State { PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, RELEASED }

    /**
     * The player's source and preparation are set outside this class through this field; the state
     * leaves PREPARING only through onPrepared.
     */
    final MediaPlayer player = new MediaPlayer();
    private final AudioService service;
    /** A live stream has no duration and cannot seek. */
    private final boolean liveStream;
    private volatile State state = State.PREPARING;

    PlaybackControls(AudioService service, boolean liveStream) {
        this.service = service;
        this.liveStream = liveStream;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    boolean isPrepared() {
        final State s = state;
        return s == State.PREPARED || s == State.STARTED || s == State.PAUSED || s == State.COMPLETED;
    }

    boolean isActionSupported(ChangeAction action) {
        return action == ChangeAction.SEEK_TO && isPrepared() && !liveStream && player.getDuration() > 0;
    }

    void seekTo(int ms) {
        if (isActionSupported(ChangeAction.SEEK_TO)) {
            player.seekTo(ms);
        }
    }

    void start() {
        if (isPrepared()) {
            player.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (state == State.STARTED) {
            player.pause();
            state = State.PAUSED;
        }
    }

    void release() {
        // Set before release, so callbacks that arrive afterwards see RELEASED and are dropped.
        state = State.RELEASED;
        player.release();
    }

    /** In ms; -1 when unknown. */
    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when unknown, as for a live stream. */
    int getDuration() {
        final int duration = isPrepared() && !liveStream ? player.getDuration() : -1;
        // A duration of 0 or below from the player also gives -1.
        return duration > 0 ? duration : -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (state == State.PREPARING) {
            state = State.PREPARED;
            service.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion counts only after start. COMPLETED is still a prepared state, so start() can
        // play the track again.
        if (state == State.STARTED) {
            state = State.COMPLETED;
            service.onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (state != State.RELEASED) {
            state = State.ERROR;
            service.onError(this, "Playback error " + what + " (" + extra + ")");
        }
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }
}
