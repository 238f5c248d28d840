/*
 * Plays one raw sound resource on the music stream through a MediaPlayer built from the activity
 * bound in KApp, so KApp.setActivity must have run first.
 */
package cn.seldevan.lib.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

import kitchen.KLog;

public class KAudioPlayer {
    
    private String _key;
    private int _resourceId;
    private MediaPlayer _mediaPlayer;

    public KAudioPlayer(String key, int resourceId) {
        this._key = key;
        this._resourceId = resourceId;
        
        _mediaPlayer = MediaPlayer.create(KApp.defaultApp().getActivity(), this._resourceId);
        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * After stop(), the MediaPlayer must be prepared again before play() can start it.
     */
    public void prepare() {
        try {
            _mediaPlayer.prepare();
        } catch (IOException e) {
            KLog.e(e);
        }
    }
    
    public void play() {
        _mediaPlayer.start();
    }
    
    public void stop() {
        _mediaPlayer.stop();
    }
    
    /**
     * Sets the device-wide music stream volume, not just this player's; valid values run from 0 to
     * AudioManager.getStreamMaxVolume, and flags 0 shows no volume UI.
     */
    public void setVolume(int volume) {
        AudioManager audioManager = (AudioManager)KApp.defaultApp().getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }
}
