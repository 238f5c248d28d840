/*
 * Thrown by KAudioBox.getPlayer when no player is registered under the key.
 */
package cn.seldevan.lib.utils;

@SuppressWarnings("serial")
public class KAudioPlayerNotFoundException extends Exception { }
