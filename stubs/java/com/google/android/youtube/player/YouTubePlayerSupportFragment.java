// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: there is no YouTube service here, so initialize reports SERVICE_MISSING once the fragment starts.
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            YouTubePlayer.OnInitializedListener pending = listener;
            listener = null;
            pending.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }
}
