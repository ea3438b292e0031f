package com.dordavia.sling.ui.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dordavia.sling.ui.ChatConversationFragment;

/**
 * Turns a vertical fling on the chat list into a drawer slide: up gives mode 1, down gives 2.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final ChatConversationFragment fragment;

    public SwipeGestureListener(ChatConversationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null || end == null) {
            return false;
        }
        float distanceY = end.getY() - start.getY();
        float distanceX = end.getX() - start.getX();
        // Mostly sideways or too short and slow flings are left to the list.
        if (Math.abs(distanceY) < Math.abs(distanceX) || Math.abs(distanceY) < MIN_DISTANCE
                || Math.abs(velocityY) < MIN_VELOCITY) {
            return false;
        }
        fragment.slideDrawerMode(distanceY < 0 ? 1 : 2);
        return true;
    }
}
