/*
 * Shows a record button and a skip button for an Answer that expects an audio reply, with a
 * running elapsed-time label while recording. Both buttons send their clicks to the hosting
 * ScrBotChatConversation with the Answer as tag, so the context must be that activity.
 * startRecording starts a Timer that ticks once a second and posts an mm:ss label to the UI
 * thread, and it starts looping colour animations. stopRecording ends the animations and swaps in
 * a new Timer; resetRecording does the same and then restores the idle label and the skip button.
 */
package com.dordavia.sling.ui;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.views.Button;
import com.framework.core.logging.AppLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ResponseRecordView extends LinearLayout {

    private static String TAG = "cd";

    Button recordButton;
    Button skipButton;

    LayoutInflater inflater;
    Context context;
    Answer answer;
    long recordStartTime;

    private ValueAnimator backgroundAnimator;
    private ValueAnimator textAnimator;
    private ValueAnimator resetAnimator;

    Timer timer = new Timer();

    public ResponseRecordView(Context context, Answer answer) {
        super(context);
        this.context = context;
        this.answer = answer;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.response_record_layout, this);
        recordButton = (Button) findViewById(R.id.btResponseRecord);
        // The cast throws for any context other than ScrBotChatConversation; the tag hands the
        // Answer to that activity's click handler.
        recordButton.setOnClickListener((ScrBotChatConversation) context);
        recordButton.setTag(answer);


        skipButton = (Button) findViewById(R.id.btResponseSkip);
        skipButton.setOnClickListener((ScrBotChatConversation) context);
        skipButton.setTag(answer);
    }


    @Override
    public void setBackgroundResource(int resid) {
        // Backgrounds go to the record button only; the container and the skip button keep theirs.
        if (recordButton != null) {
            recordButton.setBackgroundResource(resid);
        }
    }

    @SuppressLint("StringFormatInvalid")
    public void startRecording() {
        String start = context.getResources().getString(R.string.lbl_audio_progress_start);
        // This label, built with the start text, shows until the first timer tick, which is
        // scheduled with no delay.
        recordButton.setText(String.format(context.getResources().getString(R.string.str_btn_record_audio), start));
        skipButton.setVisibility(GONE);
        startTimer();
        AppLogger.log(Log.ERROR, "TIMER STARTED");
    }

    public void setContainerLayoutParams(LayoutParams params) {

        if (params != null)
            setLayoutParams(params);
    }

    public void resetRecording() {
        stopRecording();
        recordButton.setText(R.string.str_btn_record_audio_reset);
        skipButton.setVisibility(VISIBLE);
    }


    public Answer getAnswer() {
        return answer;
    }

    /**
     * Ticks every 1000 ms, with the first tick at once. A java.util.Timer cannot schedule again
     * after cancel(), so stopRecording replaces the cancelled timer with a fresh one.
     */
    public void startTimer() {

        animateButtons(true, this, recordButton);
        recordStartTime = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // recordStartTime is set just before scheduling, so the first tick shows 00:00.
                // For example, 125000 ms gives 02:05, and because whole hours are subtracted,
                // 3725000 ms also gives 02:05.
                long elapsedTime = System.currentTimeMillis() - recordStartTime;

                // mm:ss of the time elapsed since recording started
                String time = String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedTime)
                                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(elapsedTime)),
                        (TimeUnit.MILLISECONDS.toSeconds(elapsedTime)
                                - TimeUnit.MINUTES.toSeconds(
                                TimeUnit.MILLISECONDS.toMinutes(elapsedTime))));

                // The tick runs on the Timer's own thread, so showElapsed posts the label change
                // to the UI thread.
                showElapsed(time);


            }
        }, 0, 1000);


    }


    /**
     * The context has to be the ScrBotChatConversation activity, whose runOnUiThread is needed
     * because views may only be changed on the UI thread.
     */
    private void showElapsed(final String elapsed) {

        ((ScrBotChatConversation) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                recordButton.setText(String.format(context.getResources().getString(R.string.str_btn_record_audio), elapsed));
            }
        });


    }

    public void stopRecording() {

        animateButtons(false, this, recordButton);

        // cancel() discards the scheduled ticks, while a tick that is already running still
        // finishes.
        timer.cancel();
        timer = new Timer();

    }


    public Button getButton() {
        return recordButton;
    }


    private void animateButtons(boolean isRecording, LinearLayout container, Button recordBtn) {
        // The background loops from primary_light to primary and back. All three text colours are
        // white, so the text animator keeps the text white throughout.
        int[] recordAnimationColors = {getResources().getColor(R.color.primary_light), getResources().getColor(R.color.primary), getResources().getColor(R.color.primary_light)};
        int[] textAnimationColors = {getResources().getColor(R.color.white), getResources().getColor(R.color.white), getResources().getColor(R.color.white)};

        if (isRecording) {
            // Each start builds new animators and replaces the references to the earlier ones.
            backgroundAnimator = createColorAnimator(recordButton, "backgroundColor", recordAnimationColors);
            textAnimator = createColorAnimator(recordBtn, "textColor", textAnimationColors);
            backgroundAnimator.start();
            textAnimator.start();
        } else {
            // end() rather than cancel() makes each running animator jump to its final value
            // (primary_light for the background) and then stop.
            cancelAnimator(backgroundAnimator);
            cancelAnimator(textAnimator);
            cancelAnimator(resetAnimator);
        }

    }

    private void cancelAnimator(ValueAnimator animator) {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    private ValueAnimator createColorAnimator(Object target, String propertyName, int[] colors) {
        ValueAnimator colorAnimator = ObjectAnimator.ofInt(target, propertyName, colors);
        // Each 3800 ms cycle passes through the colours once, blended by ArgbEvaluator at a steady
        // rate, and repeats until it is ended.
        long duration = 3800;
        colorAnimator.setDuration(duration);
        colorAnimator.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.setInterpolator(new LinearInterpolator());
        return colorAnimator;
    }


}
