/*
 * Process-wide registry of KAudioPlayer instances, looked up by string key.
 */
package cn.seldevan.lib.utils;

import java.util.HashMap;
import java.util.Map;

public class KAudioBox {
    
    private static KAudioBox _instance = null;
    
    private Map<String, KAudioPlayer> _players = new HashMap<String, KAudioPlayer>();
    
    public static KAudioBox defaultAudioBox() {
        if (_instance == null) {
            _instance = new KAudioBox();
        }
        
        return _instance;
    }

    public KAudioPlayer addAudio(String key, int resourceId) {
        KAudioPlayer audioPlayer = new KAudioPlayer(key, resourceId);
        // A repeated key replaces the earlier player in the map.
        _players.put(key, audioPlayer);
        
        return audioPlayer;
    }
    
    /**
     * Unlike Map.get, an unknown key throws KAudioPlayerNotFoundException instead of returning
     * null.
     */
    public KAudioPlayer getPlayer(String key) throws KAudioPlayerNotFoundException {
        if (!_players.containsKey(key))
            throw new KAudioPlayerNotFoundException();
        
        return _players.get(key);
    }
}
