/*
 * Holds the response buttons in a NestedScrollView with a bottom shadow. When toggling is enabled,
 * the shadow disappears once the content is scrolled to its end and reappears when it is scrolled
 * back to the top.
 */
package com.dordavia.sling.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.dordavia.sling.expert.R;

public class ResponseButtonsFragment extends Fragment {

    View responseView;
    View shadowBottom;
    NestedScrollView scrollContainer;
    /**
     * Off by default, so the shadow keeps its layout visibility until setCanToggleShadow(true) is
     * called.
     */
    boolean canToggleShadow = false;

    public void setCanToggleShadow(boolean canToggleShadow) {
        this.canToggleShadow = canToggleShadow;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        responseView = inflater.inflate(R.layout.frg_response_buttons, container, false);
        shadowBottom = responseView.findViewById(R.id.shadowBottom);
        scrollContainer = (NestedScrollView) responseView.findViewById(R.id.svContainer);
        scrollContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child's bottom marks the content end, and height plus scrollY is the
                // viewport bottom. With a child bottom of 1200, a height of 800 and scrollY of
                // 400, the difference is 0 and the shadow hides. Positions between the top and the
                // end change nothing.
                int endOfScroll = scrollContainer.getChildAt(scrollContainer.getChildCount() - 1).getBottom();
                int currentPosition = scrollContainer.getHeight() + scrollContainer.getScrollY();
                int difference = endOfScroll - currentPosition;
                if (canToggleShadow) {
                    if (difference == 0) {
                        hideShadow();
                    } else if (scrollY == 0) {
                        showShadow();
                    }
                }
            }
        });
        return responseView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requests a redraw of the newly created view.
        view.invalidate();
    }

    public void showShadow() {
        shadowBottom.setVisibility(View.VISIBLE);
    }

    public void hideShadow() {
        shadowBottom.setVisibility(View.GONE);
    }
}
