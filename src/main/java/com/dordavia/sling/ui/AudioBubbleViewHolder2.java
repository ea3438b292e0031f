/*
 * Caches the views of an audio chat bubble on top of what ConversationViewHolder holds: the bubble
 * layout, play button, elapsed-time label, playback progress bar, loading spinner and retry
 * button. It sets no listeners or visibility, so the binding code decides which of loader,
 * progress bar and retry button are shown.
 */
package com.dordavia.sling.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class AudioBubbleViewHolder2 extends ConversationViewHolder {

    LinearLayout audioBubble;
    ImageView playButton;
    TextView elapsedTime;
    ProgressBar progressBar;
    ProgressBar loader;
    ImageView retryButton;

    public AudioBubbleViewHolder2(View itemView) {
        super(itemView);
        audioBubble = (LinearLayout) itemView.findViewById(R.id.llAudioBubble);
        playButton = (ImageView) itemView.findViewById(R.id.ivPlayBtn);
        elapsedTime = (TextView) itemView.findViewById(R.id.tvAudioTimeElapsed);
        progressBar = (ProgressBar) itemView.findViewById(R.id.pbAudioProgress);
        loader = (ProgressBar) itemView.findViewById(R.id.pbAudioLoader);
        retryButton = (ImageView) itemView.findViewById(R.id.ivAudioRetry);
    }

}
