package com.welvorix.dpsiplib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class MediaPlayerUtil {
    /**
     * There is only one shared player, so starting a new sound stops the previous one.
     */
    private static MediaPlayer player;

    public static boolean setVolume(AudioManager audio, int type, float value) {
        int maxVolume = audio.getStreamMaxVolume(type);
        // value is a fraction of the stream maximum and the result is truncated, so max 15 and 0.5
        // give 7. Flag 0 changes the volume without showing any UI.
        int volume = (int) (maxVolume * value);
        audio.setStreamVolume(type, volume, 0);
        return true;
    }

    public static float getVolume(AudioManager audio, int type) {
        int currentVolume = audio.getStreamVolume(type);
        int maxVolume = audio.getStreamMaxVolume(type);
        // Float division gives a fraction from 0 to 1, so 7 out of 15 gives about 0.47.
        return (float) currentVolume / maxVolume;
    }

    public static boolean setVolume(AudioManager audio, int type, int volume) {
        audio.setStreamVolume(type, volume, 0);
        return true;
    }

    public static int getStreamVolume(AudioManager audio, int type) {
        int currentVolume = audio.getStreamVolume(type);
        return currentVolume;
    }

    public static boolean play(Context context, final int id, boolean isLoop) {
        stop();
        player = MediaPlayer.create(context, id);
        if (player != null) {
            player.setLooping(isLoop);
            player.start();
        }
        // Returns true even when MediaPlayer.create fails and nothing plays.
        return true;
    }

    public static boolean stop() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        player = null;
        return true;
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }
}
