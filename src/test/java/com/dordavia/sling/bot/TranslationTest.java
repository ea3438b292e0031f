package com.dordavia.sling.bot;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dordavia.sling.AppRunner;
import com.dordavia.sling.server.SlingServer;
import com.dordavia.sling.ui.ScrBotChatConversation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TranslationTest {

    @After
    public void stop() {
        SlingServer.stop();
    }

    static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void tapWord(TextView view, String word) {
        int offset = view.getText().toString().indexOf(word) + 1;
        android.text.Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void translateBubble() throws Exception {
        Lesson.upload();
        SlingServer.start();
        AppRunner runner = new AppRunner();
        ScrBotChatConversation lesson = (ScrBotChatConversation) runner.run(Lesson.OPEN);
        TextView first = text(lesson.getWindow().getDecorView(), "What do you say when you meet someone in the morning?");
        tapWord(first, "morning");
        runner.then(java.util.List.of("wait 500"));
        System.out.println("SEL " + first.getSelectionStart() + " " + first.getSelectionEnd());
        androidx.recyclerview.widget.RecyclerView list = lesson.findViewById(com.dordavia.sling.expert.R.id.rvBotChat);
        Object holder = list.findContainingViewHolder(first);
        java.lang.reflect.Field f = holder.getClass().getDeclaredField("popupMenu");
        f.setAccessible(true);
        androidx.appcompat.widget.PopupMenu menu = (androidx.appcompat.widget.PopupMenu) f.get(holder);
        for (int i = 0; i < menu.getMenu().size(); i++) System.out.println("MENU " + menu.getMenu().getItem(i).getTitle());
    }
}
