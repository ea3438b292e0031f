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
import org.robolectric.shadows.ShadowActivity;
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
 * {@code type <idName> <text>} ($OTP stands for the last code the server sent by SMS), {@code click <idName>|"<text>"}, {@code wait <ms>}, {@code swipe <idName>|"<text>"} (rightwards), {@code scroll <idName>} (a list, down by its height), {@code drawer} (opens the navigation drawer), {@code home} (leave the app), {@code notification ["<title>"]} (tap the latest), {@code allow} (the permissions the screen asked for), {@code pick <file>} (from the gallery the screen opened), {@code open <link>} (a notification's deep link), {@code menu <idName>} (an options menu item, while no dialog or popup covers it), {@code outside} (a tap beside the dialog on top), {@code back}.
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
    private int n;
    private final java.util.Set<Activity> forResult = new java.util.HashSet<>();
    private Intent outside;
    private static android.app.Application providersOf;
    /** The person left the app for the home screen: the top activity is stopped already. */
    private boolean home;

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
        // as on a device, the app's content providers are created when its process starts (ProcessLifecycleOwner's tells it whether it is in front)
        if (providersOf != RuntimeEnvironment.getApplication()) {
            providersOf = RuntimeEnvironment.getApplication();
            for (android.content.pm.ProviderInfo provider : providersOf.getPackageManager().getPackageInfo(providersOf.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class)).create(provider);
            }
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        settle(500);
        show(0, "start");
        return then(steps);
    }

    /** Follows more steps from the screen on top, e.g. after a test has put input data in place. */
    public Activity then(List<String> steps) throws Exception {
        for (String line : steps) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split(" ", 3);
            switch (p[0]) {
                case "type":
                    String text = p.length > 2 ? p[2] : "";
                    TextView field = (TextView) find(p[1]);
                    if (!field.isEnabled() || !field.onCheckIsTextEditor()) throw new IllegalStateException("no field to type in: " + field);
                    field.setText(text.contains("$OTP") ? text.replace("$OTP", lastCode()) : text);
                    break;
                case "click": tap(find(p.length > 2 ? p[1] + " " + p[2] : p[1])); break;
                case "pick": // the person picks this file in the app that the screen opened (a gallery)
                    shadowOf(top()).receiveResult(outside, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new File(p[1]))));
                    break;
                case "wait": settle(Long.parseLong(p[1])); break;
                case "swipe": swipe(find(line.substring(6))); break;
                case "drawer": // the person opens the navigation drawer with the toolbar's button
                    ((androidx.drawerlayout.widget.DrawerLayout) find("drawer_layout")).openDrawer(android.view.Gravity.START, false); break;
                case "scroll": View list = find(p[1]); list.scrollBy(0, list.getHeight()); break;
                case "home": stack.peek().pause().stop(); home = true; break;
                case "notification": // the person taps the latest notification, or the latest with the title given in quotes
                    android.app.NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
                    List<android.app.Notification> all = new java.util.ArrayList<>(shadowOf(manager).getAllNotifications());
                    String title = line.substring(12).trim();
                    if (!title.isEmpty()) all.removeIf(shown -> !title.equals("\"" + shadowOf(shown).getContentTitle() + "\""));
                    Intent tapped = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
                    start(tapped.getComponent() != null ? tapped : resolved(tapped));
                    break;
                case "open": open(line.substring(5)); break;
                case "menu":
                    if (!over().isEmpty()) throw new IllegalStateException("a dialog or popup covers the menu");
                    shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(p[1], "id", top().getPackageName())); break;
                case "allow": // the person allows what the screen asked for, in the platform's dialog over it
                    ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
                    stack.peek().pause();
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
                    top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
                    stack.peek().resume();
                    break;
                case "outside": // the person taps beside the dialog on top (its theme may close it then)
                    View beside = dialog().getWindow().getDecorView();
                    long t = android.os.SystemClock.uptimeMillis();
                    for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
                        beside.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, -100, -100, 0));
                    }
                    break;
                case "back":
                    Dialog d = dialog();
                    if (d != null) d.onBackPressed(); else top().onBackPressed();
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

    /** A tap on a notification's deep link: the app's screen that the manifest maps to the link. */
    private void open(String link) throws Exception {
        start(resolved(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link))
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** The intent for the app's screen that the manifest maps to it. */
    private static Intent resolved(Intent intent) {
        android.content.pm.ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) throw new IllegalArgumentException("no screen for " + intent.getData());
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws Exception {
        start(intent, -1);
    }

    /** Starts the activity; one started for a result (requestCode >= 0) hands it back when it finishes. */
    private void start(Intent intent, int requestCode) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        // as on a device, an activity that finishes in onCreate is not started (its result still reaches its starter)
        if (c.get().isFinishing()) {
            if (requestCode >= 0 && !stack.isEmpty()) shadowOf(top()).receiveResult(intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            c.destroy();
            return;
        }
        if (!stack.isEmpty() && !home) stack.peek().pause().stop();
        home = false;
        // CLEAR_TASK (as ScrSplash.launch sets it) ends every activity of the task
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) stack.pop().destroy();
        stack.push(c.start().postCreate(null).resume().visible());
        if (requestCode >= 0) forResult.add(c.get());
    }

    /** Lets background work and the main looper run for ms, following started and finished activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // the list gives the latest start first; starts made together (a screen that opens two) go oldest first, as on a device
            Deque<Intent> started = new ArrayDeque<>();
            Deque<Integer> requestCodes = new ArrayDeque<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.push(next);
                // the same start in the list with request codes, kept in step
                // (the list is the instrumentation's: any activity reads it, also when the launcher finished in onCreate)
                requestCodes.push(shadowOf(stack.isEmpty() ? Robolectric.buildActivity(Activity.class).get() : top())
                        .getNextStartedActivityForResult().requestCode);
            }
            while (!started.isEmpty()) {
                Intent next = started.pop();
                int requestCode = requestCodes.pop();
                if (next.getComponent() != null) start(next, requestCode);
                else outside = next;
            }
            // the app's services that it starts (the task scheduler's runs) run as the system runs them
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (!service.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
                        .create().startCommand(0, 1);
            }
            while (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop().pause().stop().destroy();
                stack.peek().restart().start();
                if (forResult.remove(done.get())) {
                    shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                stack.peek().resume();
            }
            for (java.util.Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                // a screen that finished under the top one ends too, as on a device
                if (c != stack.peek() && c.get().isFinishing()) { c.destroy(); it.remove(); }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The last intent for an app outside this one (mail, share, browser, gallery chooser). */
    public Intent outside() {
        return outside;
    }

    /** A tap; on a list row's text it is the list's item click. */
    private static void tap(View v) {
        for (View row = v; !v.isClickable() && row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                if (!list.isEnabled()) throw new IllegalStateException("disabled: " + list);
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // a tap on a row's text reaches the row that takes clicks (a RecyclerView item)
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        if (!v.isEnabled()) throw new IllegalStateException("disabled: " + v);
        v.performClick();
    }

    /** A finger drawn rightwards from the view's left edge, the screen drawn at each move (list rows swiped as they follow it). */
    private void swipe(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View root = v.getRootView();
        float x = at[0] + 10, y = at[1] + v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x + 200, y, 0));
    }

    /** A shown view by id name, or by its text in quotes, in the popups and dialogs over the screen on top first (the latest on top), else, while none of its dialogs shows, in the screen. */
    private View find(String name) {
        View v = null;
        for (java.util.Iterator<View> w = over().iterator(); v == null && w.hasNext(); ) v = find(w.next(), name);
        if (v == null && dialog() == null) v = find(top().getWindow().getDecorView(), name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on " + top().getClass().getSimpleName());
        return v;
    }

    /** The screen that the context belongs to, or null. */
    private static Activity screenOf(android.content.Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    /** The shown popups and dialogs of the screen on top, the latest first (toasts take no touch; a covered screen's windows are not on top). */
    private List<View> over() {
        List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews(), over = new java.util.ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View w = windows.get(i);
            if (w != top().getWindow().getDecorView() && w.isShown() && screenOf(w.getContext()) == top()
                    && ((android.view.WindowManager.LayoutParams) w.getLayoutParams()).type != android.view.WindowManager.LayoutParams.TYPE_TOAST) over.add(w);
        }
        return over;
    }

    /** The latest showing dialog of the screen on top, or null. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && screenOf(shown.get(i).getContext()) == top()) return shown.get(i);
        }
        return null;
    }

    private View find(View root, String name) {
        if (name.startsWith("\"")) return text(root, name.replace("\"", ""));
        int id = root.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        View v = id == 0 ? null : root.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /** The shown text view with this text under root, or null. */
    public static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Steps that sign in the seed learner with this number (stubs/server-data/users.json) and open the learner home by its link. */
    public static List<String> learnerHome(String number) {
        return List.of("wait 2000", "type etMobileNo " + number, "click btnGetOtp", "wait 3000",
                "type etVerificationCode $OTP", "click btnNext", "wait 4000", "open helpshift://app.example/home", "wait 3000");
    }

    private void show(int n, String step) throws Exception {
        Activity a = top();
        View v = a.getWindow().getDecorView();
        Bitmap b = v.getWidth() == 0 ? null : Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // the screen is drawn frame by frame until it rests (a closing drawer moves only when it is drawn)
        for (int frame = 0; b != null && (frame == 0 || v.isDirty()) && frame < 40; frame++) {
            v.draw(new Canvas(b));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        Dialog d = dialog();
        if (d != null) {
            sb.append("\n  [dialog]");
            texts(d.getWindow().getDecorView(), sb);
        }
        System.out.println("== " + n + " " + step + " -> " + a.getClass().getSimpleName() + sb);
        if (b == null) return;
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
