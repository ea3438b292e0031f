// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: the YouTube service is a device's
// app, so here initialize hands over, once the fragment starts, a player that shows a plain black view and
// plays nothing.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener listener;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            YouTubePlayer.OnInitializedListener pending = listener;
            listener = null;
            pending.onInitializationSuccess(this, new YouTubePlayer() {
                public void loadVideo(String videoId, int timeMillis) { }
                public void setFullscreenControlFlags(int controlFlags) { }
                public void setFullscreen(boolean fullscreen) { }
                public void setShowFullscreenButton(boolean show) { }
                public void release() { }
            }, false);
        }
    }
}
