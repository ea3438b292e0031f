/*
 * Caches the audio bubble's controls, found once by id when the holder is created, so each bind
 * only updates them. The fields are package-private and read directly by AudioBubble. An id
 * missing from the inflated layout leaves its field null, and a view of another type makes its
 * cast throw.
 */
package com.dordavia.sling.model.viewmodel.livechat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dordavia.sling.expert.R;

public class AudioBubbleViewHolder extends BubbleViewHolder {

    ImageView ivPlayPause;
    ImageView ivAudioRetry;
    ImageView ivDownload;
    ProgressBar pbAudioLoading;
    SeekBar sbAudioProgress;
    TextView tvAudioTimeElapsed;

    public AudioBubbleViewHolder(View itemView) {
        super(itemView);
        ivPlayPause = (ImageView) itemView.findViewById(R.id.ivPlayPause);
        ivAudioRetry = (ImageView) itemView.findViewById(R.id.ivAudioRetry);
        ivDownload = (ImageView) itemView.findViewById(R.id.ivDownload);
        pbAudioLoading = (ProgressBar) itemView.findViewById(R.id.pbAudioLoading);
        sbAudioProgress = (SeekBar) itemView.findViewById(R.id.sbAudioProgress);
        tvAudioTimeElapsed = (TextView) itemView.findViewById(R.id.tvAudioTimeElapsed);
    }
}
