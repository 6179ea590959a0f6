/*
 * Drives the app from standard input. run() binds the services, points the server setting at the
 * backend, adds the device commands and opens the first activity, then reads one command per line
 * until quit, end of input or an empty stack. The stack of Entry records is the shared state:
 * open() pushes, settle() pops finished activities and pushes the ones the app started, and
 * activity(), find() and show() read its top. A command that changes the screen is followed by
 * settle(1000), and each line that is not blank, a # comment or quit ends with show(), even when
 * the command throws.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start, not app code: inside Robolectric's sandbox it plays the device's
 * launcher and window manager. It starts the manifest's LAUNCHER activity (or the one that
 * -Dstart.activity names, with -Dstart.extras "key=value,key=value"), binds the app's declared
 * services, runs the {@link Backend} stand-in with the app's server setting pointing at it,
 * starts the activities the app starts and hands results back, reads commands from standard
 * input and prints the screen and saves a PNG of it after each step. Run by
 * {@link Start}; its name keeps surefire from taking it for a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraStandIn.class)
public class Screen {

    /** Commands that device stand-ins add: name, then the rest of the line. */
    public interface Command {
        void run(Screen screen, String argument) throws Exception;
    }

    public static final Map<String, Command> DEVICE_COMMANDS = new LinkedHashMap<>();

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private int shots;
    private CharSequence lastToast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        bindDeclaredServices(app);
        // The backend stand-in on a free port, and the server setting pointing at it (not with
        // -Dstart.backend=off, which leaves the app's own hosts, out of reach here).
        if (!System.getProperty("start.backend", "").equals("off")) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ServerUrl", Backend.start(0).url()).commit();
        }
        DEVICE_COMMANDS.put("qr", (screen, text) -> CameraStandIn.show(text));
        UsbProbeStandIn.install();
        BlueThermProbe.install();
        open(intent(System.getProperty("start.activity", ""), System.getProperty("start.extras", "")), -1);
        settle(1000);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                if (command(line)) {
                    settle(1000);
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            show();
        }
        System.out.flush();
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    /** Binds the app's declared services as Android would: Robolectric hands a ServiceConnection a null binder otherwise. */
    public static void bindDeclaredServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        if (info.services == null) {
            return;
        }
        for (ServiceInfo serviceInfo : info.services) {
            Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
            // Every declared service is built and created here, before any activity starts, unlike
            // Android, which creates a service only when something binds to it or starts it;
            // onBind runs once per service, with an intent naming it, so the app's own bind intent
            // never reaches onBind.
            Service service = Robolectric.buildService(type).create().get();
            IBinder binder = service.onBind(new Intent(app, type));
            // Keyed to an intent naming the service, so each bind gets its own service; a bind by
            // action alone (the Chroma service's) gets the last one declared.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), binder);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        }
    }

    /** The intent `am start` would send: the activity (the launcher's with no name) and its string extras. */
    private static Intent intent(String name, String extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (name.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            intent = new Intent().setClassName(app, name.startsWith(".") ? app.getPackageName() + name : name);
        }
        for (String extra : extras.split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                intent.putExtra(extra.substring(0, eq).trim(), extra.substring(eq + 1));
            }
        }
        return intent;
    }

    private void open(Intent intent, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (Exception e) {
            // An intent that resolves to no loadable activity is only reported here, and the app
            // carries on, while on Android the app's own startActivity call would already have
            // thrown ActivityNotFoundException.
            System.out.println("(the app asked for an activity this host does not have: " + intent + ")");
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (!stack.isEmpty()) {
            // The old top is paused and stopped before the new activity is set up, unlike Android,
            // which pauses the old one, then creates, starts and resumes the new one, and only
            // then stops the old one, so code that depends on that order sees a different one
            // here.
            stack.peek().controller.pause().stop();
        }
        stack.push(new Entry(controller, intent, requestCode));
        controller.setup();
    }

    /** Runs the main looper for a while, starting the activities the app starts and closing finished ones. */
    public void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            boolean changed = true;
            while (changed && !stack.isEmpty()) {
                changed = false;
                Activity top = activity();
                ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
                if (next != null) {
                    open(next.intent, next.requestCode);
                    changed = true;
                } else if (top.isFinishing()) {
                    Entry done = stack.pop();
                    int resultCode = shadowOf(top).getResultCode();
                    Intent data = shadowOf(top).getResultIntent();
                    // The finished activity is destroyed before the one beneath it restarts and
                    // resumes, unlike Android, which resumes the one beneath first and stops and
                    // destroys the finished one afterwards.
                    done.controller.pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        Entry back = stack.peek();
                        if (done.requestCode >= 0) {
                            shadowOf(back.controller.get()).receiveResult(done.intent, resultCode, data);
                        }
                        back.controller.restart().resume();
                    }
                    changed = true;
                }
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    private boolean command(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String verb = parts[0];
        String argument = parts.length > 1 ? parts[1] : "";
        Activity activity = activity();
        Dialog dialog = dialog();
        switch (verb) {
            case "click":
                click(find(argument));
                return true;
            case "longclick":
                find(argument).performLongClick();
                return true;
            case "text": {
                String[] idValue = argument.split(" ", 2);
                View view = find(idValue[0]);
                view.requestFocus();
                ((EditText) view).setText(idValue.length > 1 ? idValue[1] : "");
                return true;
            }
            case "item": {
                String[] idIndex = argument.split(" ");
                AdapterView<?> list = (AdapterView<?>) find(idIndex[0]);
                int position = Integer.parseInt(idIndex[1]);
                View row = list.getAdapter().getView(position, null, list);
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                return true;
            }
            case "check":
                View checkable = find(argument);
                if (checkable instanceof CompoundButton) {
                    checkable.performClick();
                } else {
                    ((Checkable) checkable).toggle();
                }
                return true;
            case "tab":
                tab(Integer.parseInt(argument));
                return true;
            case "back":
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    activity.onBackPressed();
                }
                return true;
            case "up":
                shadowOf(activity).clickMenuItem(android.R.id.home);
                return true;
            case "key":
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + argument.toUpperCase());
                Activity target = activity;
                if (dialog != null) {
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else {
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                }
                return true;
            case "start": {
                // `am start` while the app runs: the activity on top of the app's own.
                String[] nameExtras = argument.split(" ", 2);
                open(intent(nameExtras[0], nameExtras.length > 1 ? nameExtras[1] : ""), -1);
                return true;
            }
            case "wait":
                settle(Long.parseLong(argument));
                return false;
            case "tree":
                return false;
            case "shot":
                return false;
            default:
                Command device = DEVICE_COMMANDS.get(verb);
                if (device == null) {
                    throw new IllegalArgumentException("unknown command " + verb);
                }
                device.run(this, argument);
                return true;
        }
    }

    private void click(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
            if (spans.length > 0) {
                // Only the first clickable span is run, wherever it lies in the text, whereas a
                // real tap runs the span under the finger, or none when the finger misses every
                // span.
                spans[0].onClick(view);
                return;
            }
        }
        if (!view.performClick() && view.getParent() instanceof View) {
            // A label inside a clickable row: the tap lands on the row.
            View parent = (View) view.getParent();
            while (parent != null && !parent.isClickable()) {
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
            if (parent != null) {
                parent.performClick();
            }
        }
    }

    private void tab(int index) {
        View root = activity().getWindow().getDecorView();
        TabLayout tabs = first(root, TabLayout.class);
        if (tabs != null) {
            tabs.getTabAt(index).select();
            return;
        }
        TabHost host = first(root, TabHost.class);
        if (host != null) {
            host.setCurrentTab(index);
            return;
        }
        first(root, ViewPager.class).setCurrentItem(index);
    }

    private static <T> T first(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = first(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by id name, the text it shows or its class name, in the dialog first; among siblings the topmost, as a touch finds it. */
    public View find(String key) {
        Dialog dialog = dialog();
        View found = null;
        if (dialog != null) {
            found = find(dialog.getWindow().getDecorView(), key);
        }
        if (found == null) {
            found = find(activity().getWindow().getDecorView(), key);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return found;
    }

    private static View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(view.getClass().getSimpleName())
                || (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }

    public void show() throws Exception {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app has closed) ==");
            return;
        }
        Activity activity = activity();
        sb.append("== ").append(activity.getClass().getSimpleName());
        if (activity.getTitle() != null) {
            sb.append(" \"").append(activity.getTitle()).append('"');
        }
        sb.append(" ==\n");
        tree(activity.getWindow().getDecorView(), 0, sb);
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog --\n");
            tree(dialog.getWindow().getDecorView(), 0, sb);
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            sb.append("-- toast: ").append(toast).append('\n');
            lastToast = toast;
        }
        System.out.print(sb);
        saveShot(activity, dialog);
    }

    private static void tree(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        String id = idName(view);
        boolean plain = id == null && !(view instanceof TextView) && view instanceof ViewGroup;
        int childDepth = depth;
        if (!plain) {
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(view.getClass().getSimpleName());
            if (id != null) {
                sb.append(" #").append(id);
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text.length() > 0) {
                    sb.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                } else if (((TextView) view).getHint() != null) {
                    sb.append(" hint \"").append(((TextView) view).getHint()).append('"');
                }
            }
            if (view instanceof Checkable) {
                sb.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (!view.isEnabled()) {
                sb.append(" [disabled]");
            }
            if (view.getVisibility() == View.INVISIBLE) {
                sb.append(" [invisible]");
            }
            sb.append('\n');
            childDepth = depth + 1;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // A pager keeps its neighbouring pages laid out beside the screen: only the shown one counts.
                if (!(view instanceof ViewPager) || group.getChildAt(i).getGlobalVisibleRect(new Rect())) {
                    tree(group.getChildAt(i), childDepth, sb);
                }
            }
        }
    }

    private void saveShot(Activity activity, Dialog dialog) {
        try {
            View decor = activity.getWindow().getDecorView();
            int width = Math.max(decor.getWidth(), 1);
            int height = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            decor.draw(canvas);
            if (dialog != null) {
                View dialogView = dialog.getWindow().getDecorView();
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate(Math.max(0, (width - dialogView.getWidth()) / 2f),
                        Math.max(0, (height - dialogView.getHeight()) / 2f));
                dialogView.draw(canvas);
                canvas.restore();
            }
            File dir = new File(System.getProperty("start.shots", "target/screens"));
            dir.mkdirs();
            File file = new File(dir, String.format("screen-%03d.png", ++shots));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screen saved: " + file.getPath() + ")");
        } catch (Throwable e) {
            System.out.println("(no picture of the screen: " + e + ")");
        }
    }
}
