/*
 * Shows one line of text with a bullet character in front of it, using this package's own TextView
 * subclass from the bullet_text_view layout. The text, bullet and colour are kept in fields and
 * pushed to the two child views at construction and after inflation. Each setter also pushes its
 * value at once, so a later setter replaces the defaults.
 */
package com.dordavia.sling.ui.utils.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.dordavia.sling.expert.R;

public class BulletTextView extends LinearLayout {

    String pointText = "";
    String bulletText = "\u2022";
    /**
     * A colour resource id, not a packed colour value; it is resolved through getColor each time
     * it is applied.
     */
    int color = R.color.grey_4;

    private TextView bulletView;
    private TextView textView;

    public BulletTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bullet_text_view, this);
        bulletView = (TextView) findViewById(R.id.tvBullet);
        textView = (TextView) findViewById(R.id.tvText);
        textView.setText(pointText);
        bulletView.setText(bulletText);
        textView.setTextColor(getContext().getResources().getColor(color));
        bulletView.setTextColor(getContext().getResources().getColor(color));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView.setText(pointText);
        bulletView.setText(bulletText);
        textView.setTextColor(getContext().getResources().getColor(color));
        bulletView.setTextColor(getContext().getResources().getColor(color));
    }

    public void setBulletText(String bulletText) {
        this.bulletText = bulletText;
        bulletView.setText(bulletText);
    }

    public void setPointText(String pointText) {
        this.pointText = pointText;
        textView.setText(pointText);
    }

    /**
     * Expects a colour resource id such as R.color.grey_4; an already resolved colour int would be
     * looked up by getColor as if it were an id.
     */
    public void setColor(int color) {
        this.color = color;
        textView.setTextColor(getContext().getResources().getColor(color));
        bulletView.setTextColor(getContext().getResources().getColor(color));
    }

}
