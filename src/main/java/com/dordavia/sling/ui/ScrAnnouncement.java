/*
 * Shows an announcement screen with an animated aeroplane and a sound button, and records that it
 * was seen when the user leaves. On creation the change text is made bold and a posted runnable
 * slides the aeroplane into view. Both the Got it button and the back key go through
 * dismissAnnouncement, which stores IS_ANNOUNCEMENT_SHOWN as true before finishing.
 */
package com.dordavia.sling.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.util.SettingsManager;
import com.dordavia.sling.util.UiUtils;

public class ScrAnnouncement extends AppCompatActivity implements View.OnClickListener {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scr_announcement);
        findViewById(R.id.btnGotIt).setOnClickListener(this);
        findViewById(R.id.ivSound).setOnClickListener(this);
        TextView tvChange = (TextView) findViewById(R.id.tvChange);
        Spannable spannable = new SpannableString(tvChange.getText());
        // Bolds the whole text, then the last five characters again; the text must be at least
        // five characters long or the second start index is negative.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), spannable.length() - 5, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvChange.setText(spannable);
        final View aeroplane = findViewById(R.id.ivAeroplane);
        // Posting runs the animation after onCreate returns, once the view is attached.
        aeroplane.post(new Runnable() {
            @Override
            public void run() {

                // A 1 ms jump to a Y of minus 72 dp places the view above the top edge; only when
                // it ends does the listener make the view visible.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(aeroplane, "Y", new float[]{-UiUtils.dpToPx(ScrAnnouncement.this, 72f)});
                objectAnimator.setDuration(1);
                objectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        aeroplane.setVisibility(View.VISIBLE);
                    }
                });
                // The view then eases down to a Y of 72 dp over one second, a travel of 144 dp in
                // all.
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(aeroplane, "Y", UiUtils.dpToPx(ScrAnnouncement.this, 72f));
                objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
                objectAnimator2.setDuration(1000);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(objectAnimator).before(objectAnimator2);
                // The descent waits for both the 1 ms jump and a 300 ms delay counted from the
                // set's start, so it begins about 300 ms in.
                animatorSet.play(objectAnimator2).after(300);
                animatorSet.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnGotIt:
                dismissAnnouncement();
                break;
            case R.id.ivSound:
                try {
                    // Any exception from playback or the pulse animation becomes a short toast.
                    UiUtils.playSound(this, R.raw.say_utter, false);
                    // Pulses the icon to 1.2 times its size and back on both axes over one second.
                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.2f, 1f);
                    scaleX.setDuration(1000);
                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.2f, 1f);
                    scaleY.setDuration(1000);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(scaleX).with(scaleY);
                    animatorSet.start();
                } catch (Exception e) {
                    UiUtils.showToast("error playing sound", Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the same path as the button, so the flag is stored when the screen is left
        // that way too.
        dismissAnnouncement();
    }

    private void dismissAnnouncement() {
        SettingsManager.getInstance().putBoolean("IS_ANNOUNCEMENT_SHOWN", true);
        finish();
    }
}
