package com.dordavia.sling.ui;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordavia.sling.util.BitmapUtils;

import java.util.ArrayList;

/**
 * Full-screen pager over the local images of EXTRA_IMAGES_PATHS_LIST, opened at EXTRA_POSITION.
 */
public class ScrImagePreview extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> paths = getIntent().getStringArrayListExtra("EXTRA_IMAGES_PATHS_LIST");
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(0xFF000000);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths == null ? 0 : paths.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(ScrImagePreview.this);
                imageView.setImageBitmap(BitmapUtils.decodeScaledBitmap(paths.get(position), metrics.widthPixels, metrics.heightPixels));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
        pager.setCurrentItem(getIntent().getIntExtra("EXTRA_POSITION", 0));
    }
}
