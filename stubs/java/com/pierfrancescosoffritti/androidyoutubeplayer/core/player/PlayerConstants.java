// Stand-in for android-youtube-player's PlayerConstants: player states and errors.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public class PlayerConstants {

    public enum PlayerState { PLAYING, PAUSED }

    public enum PlayerError { UNKNOWN }
}
