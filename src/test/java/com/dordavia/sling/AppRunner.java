package com.dordavia.sling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavia.sling.server.SlingServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does and follows a script (one step a line):
 * {@code type <idName> <text>} ($OTP stands for the last code the server sent by SMS), {@code click <idName>|"<text>"}, {@code wait <ms>}, {@code back}.
 * After each step it prints the visible screen's texts and writes a screenshot to target/runner/.
 * Run: mvn test -Dtest=AppRunner -Drunner.script=scripts/runner/signin.txt
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRunner {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File out = new File(System.getProperty("runner.out", "target/runner"));

    /** As on a device, the platform's handler (here: print it) is in place before the app installs its own. */
    @BeforeClass
    public static void platformCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("runner.script");
        if (script == null) return;
        if (Boolean.getBoolean("runner.log")) ShadowLog.stream = System.out;
        SlingServer.start();
        try {
            run(Files.readAllLines(new File(script).toPath()));
        } finally {
            SlingServer.stop();
        }
    }

    /** Runs the steps from the launcher activity on; returns the activity on top at the end. */
    public Activity run(List<String> steps) throws Exception {
        out.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        settle(500);
        show(0, "start");
        int n = 0;
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split(" ", 3);
            switch (p[0]) {
                case "type":
                    String text = p.length > 2 ? p[2] : "";
                    ((TextView) find(p[1])).setText(text.contains("$OTP") ? text.replace("$OTP", lastCode()) : text);
                    break;
                case "click": find(p.length > 2 ? p[1] + " " + p[2] : p[1]).performClick(); break;
                case "wait": settle(Long.parseLong(p[1])); break;
                case "back":
                    Dialog d = ShadowDialog.getLatestDialog();
                    if (d != null && d.isShowing()) d.dismiss(); else top().onBackPressed();
                    break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            settle(200);
            show(++n, line);
        }
        return top();
    }

    /** The code in the last line of the replacement server's SMS outbox. */
    static String lastCode() throws Exception {
        List<String> sms = Files.readAllLines(new File(System.getProperty("sling.server.outbox",
                "stubs/server-data/sms-outbox.txt")).toPath());
        return sms.get(sms.size() - 1).replaceAll(".*?(\\d+)$", "$1");
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
    }

    /** Lets background work and the main looper run for ms, following started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && !stack.isEmpty()) next = shadowOf(top()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) start(next);
            while (stack.size() > 1 && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().start().resume();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** A view by id name, or by its text in quotes, in the showing dialog first, then in the activity. */
    private View find(String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? find(d.getWindow().getDecorView(), name) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        return v;
    }

    private View find(View root, String name) {
        if (name.startsWith("\"")) {
            String text = name.replace("\"", "");
            if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return root;
            if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    View v = find(((ViewGroup) root).getChildAt(i), name);
                    if (v != null) return v;
                }
            }
            return null;
        }
        int id = root.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    private void show(int n, String step) throws Exception {
        Activity a = top();
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("\n  [dialog]");
            texts(d.getWindow().getDecorView(), sb);
        }
        System.out.println("== " + n + " " + step + " -> " + a.getClass().getSimpleName() + sb);
        View v = a.getWindow().getDecorView();
        if (v.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(new File(out, String.format("%02d.png", n)))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
