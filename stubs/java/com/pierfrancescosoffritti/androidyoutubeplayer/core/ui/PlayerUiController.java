// Stand-in for android-youtube-player's PlayerUiController: the player's controls.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

public class PlayerUiController {

    private boolean liveVideoUi;

    public PlayerUiController enableLiveVideoUi(boolean enable) {
        liveVideoUi = enable;
        return this;
    }
}
