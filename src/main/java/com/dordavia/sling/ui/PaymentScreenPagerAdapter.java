/*
 * PagerAdapter that builds each upgrade-screen page by inflating a layout and filling its
 * illustration, main text and sub text from the matching UpgradeScreenViewPagerItem. The page view
 * itself is the key object ViewPager tracks: instantiateItem adds it to the container and returns
 * it, isViewFromObject compares by identity, and destroyItem removes it.
 */
package com.dordavia.sling.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.dordavia.sling.expert.R;
import com.dordavia.sling.model.UpgradeScreenViewPagerItem;
import com.dordavia.sling.ui.utils.views.TextView;

import java.util.ArrayList;

public class PaymentScreenPagerAdapter extends PagerAdapter {

    private ArrayList<UpgradeScreenViewPagerItem> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;

    /**
     * Keeps a reference to the given list in place of the empty default; getCount and page
     * building read it directly.
     */
    public PaymentScreenPagerAdapter(Context c,
                                     ArrayList<UpgradeScreenViewPagerItem> items) {
        context = c;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return createPageView(container, position);
    }

    public View createPageView(ViewGroup container, int position) {
        // With a null parent, the layout_ attributes on the layout's root are not applied; the
        // view is attached by the addView call below. The position must be within 0 to getCount()
        // - 1, or items.get throws.
        View pageView = inflater.inflate(R.layout.layout_payment_screen_vp_item, null);
        UpgradeScreenViewPagerItem currentItem = items.get(position);

        ImageView ivContent = pageView.findViewById(R.id.ivIllustration);
        ivContent.setImageResource(currentItem.getImageResource());

        TextView tvMainText = pageView.findViewById(R.id.tvMainText);
        tvMainText.setText(currentItem.getMainText());

        TextView tvSubText = pageView.findViewById(R.id.tvSubText);
        tvSubText.setText(currentItem.getSubText());
        container.addView(pageView);
        return pageView;
    }
}
