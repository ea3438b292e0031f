/*
 * Builds a tappable card tied to one Answer, inflated from carousel_button_layout, with a main and
 * a sub line of HTML text and two optional logos. The static create method builds the view, fills
 * each text and logo and attaches the click listener. An empty text or a logo id of -1 hides that
 * part. The isAnswer flag picks either a red selector background with white text or the plain
 * selector with black text. Backgrounds go to the inner container rather than to this view.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.Answer;
import com.dordavia.sling.ui.utils.FontLoader;
import com.dordavia.sling.util.StringUtils;

public class CarouselButton extends LinearLayout {

    private static String TAG = "c";

    LinearLayout container;
    TextView mainText;
    TextView subText;
    ImageView mainLogo;
    ImageView subLogo;
    Answer answer;
    LayoutInflater inflater;

    public CarouselButton(Context context, Answer answer, boolean isAnswer) {
        super(context);
        this.answer = answer;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.carousel_button_layout, this);
        mainText = (TextView) findViewById(R.id.tvMainText);
        subText = (TextView) findViewById(R.id.tvSubText);
        mainLogo = (ImageView) findViewById(R.id.ivMainLogo);
        subLogo = (ImageView) findViewById(R.id.ivSubLogo);
        container = (LinearLayout) findViewById(R.id.llCarouselButtonContainer);
        if (isAnswer) {
            setBackgroundResource(R.drawable.response_buttons_selector_red);
            mainText.setTextColor(context.getResources().getColor(R.color.white));
            subText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            setBackgroundResource(R.drawable.response_buttons_selector);
            mainText.setTextColor(context.getResources().getColor(R.color.black));
            subText.setTextColor(context.getResources().getColor(R.color.black));
        }
    }

    /**
     * Routes backgrounds to the inner container; the null check covers calls made before the
     * container field is assigned, which then change nothing.
     */
    @Override
    public void setBackgroundResource(int resId) {
        if (container != null) {
            container.setBackgroundResource(resId);
        }
    }

    public void setMainText(String text) {
        // Visibility uses an empty test but the text is set only when non-blank, so a text of only
        // spaces makes the line visible while it keeps whatever text it showed before.
        mainText.setVisibility(StringUtils.isNullOrEmpty(text) ? GONE : VISIBLE);
        if (StringUtils.isNotBlank(text)) {
            mainText.setText(Html.fromHtml(text));
        }
    }

    public void setSubText(String text) {
        subText.setVisibility(StringUtils.isNullOrEmpty(text) ? GONE : VISIBLE);
        if (StringUtils.isNotBlank(text)) {
            subText.setText(Html.fromHtml(text));
        }
    }

    /**
     * @param logDrawableId Pass R.drawable.xxx here
     */
    public void setMainLogo(int logDrawableId) {
        // -1 is the no-logo value: it hides the image and leaves its old drawable in place.
        mainLogo.setVisibility(logDrawableId == -1 ? GONE : VISIBLE);
        if (logDrawableId != -1) {
            mainLogo.setImageResource(logDrawableId);
        }
    }

    /**
     * @param logDrawableId Pass R.drawable.xxx here
     */
    public void setSubLogo(int logDrawableId) {
        subLogo.setVisibility(logDrawableId == -1 ? GONE : VISIBLE);
        if (logDrawableId != -1) {
            subLogo.setImageResource(logDrawableId);
        }
    }

    /**
     * A null argument is ignored and the current params stay; the params apply to this whole view,
     * not to the inner container.
     */
    public void setContainerLayoutParams(LinearLayout.LayoutParams layoutParams) {
        if (layoutParams != null) {
            setLayoutParams(layoutParams);
        }
    }

    public Answer getAnswer() {
        return answer;
    }

    public static CarouselButton create(Context context, Answer answer, int mainLogoId,
                                        int subLogoId, String mainText,
                                        String subText, OnClickListener onClickListener,
                                        boolean isAnswer) {
        // isAnswer is fixed here at construction; this class offers no setter to change the
        // colours it chooses.
        CarouselButton answerLayout = new CarouselButton(context, answer, isAnswer);
        answerLayout.setSubText(subText);
        answerLayout.setSubLogo(subLogoId);
        answerLayout.setMainLogo(mainLogoId);
        answerLayout.setMainText(mainText);
        answerLayout.setOnClickListener(onClickListener);
        return answerLayout;
    }

    public void setMainTextTypeface(String fileName) {
        Typeface typeface = FontLoader.getTypeface(getContext().getAssets(), fileName);
        if (typeface != null)
            mainText.setTypeface(typeface);
    }

}
