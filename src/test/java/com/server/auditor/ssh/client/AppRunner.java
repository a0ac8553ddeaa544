/*
 * Robolectric test that drives the app from a step script. run starts a local account server,
 * stores settings, optionally starts SSH and S3 servers and builds the launcher activity, then
 * calls perform, idle, follow, print and shot for each step, in that order. The current activity
 * and its controller, the stack of controllers below it with the intents that started them, and a
 * pending outside intent form shared state, which follow, close and answerOutside keep in step.
 * find locates views by id name or by shown text in the current dialog and activity, retrying
 * while the looper runs.
 */
package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
import com.server.auditor.ssh.client.app.changepassword.LockChecker;
import com.server.auditor.ssh.client.database.SAOpenHelper;
import com.server.auditor.ssh.client.fragments.editors.EditorTestBase;
import com.server.auditor.ssh.client.fragments.quickconnect.SshTestServer;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

import org.apache.sshd.server.SshServer;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import server.account.AccountServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

/**
 * The app's start for a person (README): launches the launcher under Robolectric, runs the steps
 * given in -Dsteps (the verbs in VERBS, README tells each), printing the screen's texts after each
 * step and writing screenshots under target/screens. Before that it starts the server replacements
 * on 127.0.0.1 and points the app's settings at them; -Dsshd also starts an SSH server there, whose
 * port the steps name as ${sshd.port}, and -Ds3 an S3 server (S3Proxy) with the S3 keys stored.
 * -Dpin, -Dpattern, -Dtwofactor and the two variant options store what only the device settings or
 * the server hold. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorTestBase.Drags.class, instrumentedPackages = "androidx.core.view")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /** The step verbs: a step starts at a `;` followed by one of them. */
    private static final String VERBS = "open|type|click|longclick|drag|menu|back|wait|shot|file|rule|select|seek|swipe|tap|pick|pattern";

    /**
     * The current activity, always equal to controller.get(); follow and close replace the two
     * together.
     */
    private Activity activity;
    private ActivityController<? extends Activity> controller;
    /**
     * Controllers under the current one, pushed and popped together with startedWith. startedWith
     * is a LinkedList because it holds nulls, which an ArrayDeque rejects.
     */
    private final Deque<ActivityController<? extends Activity>> below = new ArrayDeque<>();
    /** The intent each one below the current was started with; null where no one awaits its result. */
    private final Deque<Intent> startedWith = new LinkedList<>();
    /** An activity outside the app (a viewer, the system file picker) that the current one started. */
    private Intent outside;
    /**
     * Numbers the drag screenshots: drag1.png, drag2.png and so on.
     */
    private int drags;

    /**
     * The whole run is a single test with no assertions, so it fails only when a step throws.
     */
    @Test
    public void run() throws Exception {
        AccountServer account = new AccountServer();
        // The app talks to this server instead of a remote one; the two accounts and team members
        // created next exist only on it.
        account.start();
        account.createAccount("demo@example.com", "demo-password");
        account.createAccount("colleague@example.com", "colleague-password");
        // Both accounts join team demo, each with a device name and a public key string.
        account.addTeamMember("demo", "demo@example.com", "laptop", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIDemoKeyOfDemo demo");
        account.addTeamMember("demo", "colleague@example.com", "desktop", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIKeyOfColleague colleague");
        // Login and the password breach check both go to this one local server; the preferences
        // are committed before the launcher is built below.
        AppSettings.getInstance().getPreferences().edit().putString("server_url", account.getUrl())
                .putString("breach_api_url", account.getUrl()).commit();
        System.out.println("[account server] " + account.getUrl());
        // The PIN is stored exactly as written, unlike the pattern below.
        if (System.getProperty("pin") != null) {
            // The app has no screen that sets a lock: a run stores one as the tests do.
            AppSettings.getInstance().getPreferences().edit().putString(LockChecker.PIN_KEY, System.getProperty("pin")).commit();
        }
        if (System.getProperty("pattern") != null) {
            // Cells are numbered 1 to 9 row by row; the app keeps their indexes 0 to 8.
            StringBuilder cells = new StringBuilder();
            // c - '1' is an int, so each cell is appended as one digit: -Dpattern=1235 stores
            // 0124.
            for (char c : System.getProperty("pattern").toCharArray()) cells.append(c - '1');
            AppSettings.getInstance().getPreferences().edit().putString(LockChecker.PATTERN_KEY, cells.toString()).commit();
        }
        // Each variant option is copied into the preference of the same name, and only when it is
        // given.
        for (String variant : new String[]{"registration_variant", "welcome_screen_variant"}) {
            if (System.getProperty(variant) != null) {
                AppSettings.getInstance().getPreferences().edit().putString(variant, System.getProperty(variant)).commit();
            }
        }
        if (System.getProperty("twofactor") != null) {
            // Two-factor is enabled for the first account only, using the option's value.
            account.enableTwoFactor("demo@example.com", System.getProperty("twofactor"));
        }
        // Without -Dsteps the script is empty, so the loop below runs no step and only the start
        // screen is printed and captured.
        String steps = System.getProperty("steps", "").trim();
        if (System.getProperty("sshd") != null) {
            SshServer sshd = SshTestServer.start();
            System.out.println("[ssh server] 127.0.0.1:" + sshd.getPort());
            // The port is put into the whole script before the script is split into steps.
            steps = steps.replace("${sshd.port}", String.valueOf(sshd.getPort()));
        }
        if (System.getProperty("s3") != null) {
            // No screen stores the S3 keys: the run stores them, as a person's account would hold them.
            BlobStore store = ContextBuilder.newBuilder("transient").credentials("id", "secret")
                    .build(BlobStoreContext.class).getBlobStore();
            store.createContainerInLocation(null, "bucket");
            // Port 0 lets the system pick a free port, which getPort reads back once the proxy has
            // started; the access and secret pair here is the one the app's stored keys must
            // match.
            S3Proxy s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
            // start returns before the proxy is up, so the next line polls its state every 20 ms,
            // and the port is read only after that.
            s3.start();
            while (!"STARTED".equals(s3.getState())) Thread.sleep(20);
            // The endpoint is built from the real port chosen above.
            AppSettings.getInstance().getPreferences().edit()
                    .putString("s3_endpoint", "http://127.0.0.1:" + s3.getPort()).commit();
            // The access and secret values go into the encrypted store under two fixed entry
            // names, matching the pair the proxy accepts.
            AppSettings.getInstance().getEncryptedStore().putBytes("6150B9DD15CA7CE6C1BE16FFDD83", "access".getBytes());
            AppSettings.getInstance().getEncryptedStore().putBytes("61CEEB4A59130A82D768BC147474", "secret".getBytes());
            System.out.println("[s3 server] 127.0.0.1:" + s3.getPort() + ", bucket \"bucket\"");
        }
        // The storage permission a person grants when the file manager asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume, so it is visible before any
        // step runs.
        controller = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup();
        activity = controller.get();
        idle();
        int n = 0;
        // Splits only at a semicolon followed by a verb, and keeps the verb in the next piece:
        // "type note=x;y; click save" gives "type note=x;y" and "click save". A leading semicolon
        // leaves an empty first piece, which is skipped below.
        for (String step : steps.split("\\s*;\\s*(?=(" + VERBS + ")\\b)")) {
            if (step.isEmpty()) continue;
            String verb = step.split(" ", 2)[0];
            // "click save" gives verb click and arg save; a bare "back" gives an empty arg.
            String arg = step.length() > verb.length() ? step.substring(verb.length() + 1).trim() : "";
            System.out.println("\n>>> " + step);
            perform(verb, arg);
            // idle lets posted work finish before follow looks for started or finished activities;
            // print and the numbered shot (step1.png, step2.png and so on) then show the screen
            // the step led to.
            idle();
            follow();
            print();
            shot("step" + (++n));
        }
        // With no steps, the start screen is still printed and saved as start.png.
        if (n == 0) {
            print();
            shot("start");
        }
    }

    /**
     * Runs one step on the current activity, its dialog or an outside activity. Every case
     * returns, and an unknown verb or a missing target throws, which ends the run.
     */
    private void perform(String verb, String arg) throws Exception {
        switch (verb) {
            case "open":
                // Matches a top-level drawer entry by title, ignoring case; an entry with a
                // submenu only prints its children's titles and selects nothing.
                Menu menu = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (arg.equalsIgnoreCase(String.valueOf(menu.getItem(i).getTitle()))) {
                        if (menu.getItem(i).hasSubMenu()) {
                            Menu sub = menu.getItem(i).getSubMenu();
                            for (int j = 0; j < sub.size(); j++) {
                                System.out.println("[" + arg + "] " + sub.getItem(j).getTitle());
                            }
                            return;
                        }
                        ((SshNavigationDrawerActivity) activity).onNavigationItemSelected(menu.getItem(i));
                        return;
                    }
                }
                throw new IllegalArgumentException("no drawer entry " + arg);
            case "type":
                // Splits at the first =, so the text may itself contain one: "type note=a=b" sets
                // field note to a=b.
                int eq = arg.indexOf('=');
                ((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                return;
            case "click":
                View view = find(arg);
                // The floating menu toggles without animation. A row of an AdapterView is clicked
                // through the list so that its item click listener runs, and any other view gets a
                // plain click.
                if (view instanceof FloatingActionMenu) {
                    ((FloatingActionMenu) view).toggle(false);
                } else if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else {
                    view.performClick();
                }
                return;
            case "longclick":
                find(arg).performLongClick();
                return;
            case "drag":
                drag(arg);
                return;
            case "menu":
                // Clicks an options-menu item by its id name, the same name printed in the menu
                // lines.
                shadowOf(activity).clickMenuItem(id(arg));
                return;
            case "back":
                // When an outside activity is pending, back cancels it with no data, as leaving a
                // picker would.
                if (outside != null) {
                    answerOutside(Activity.RESULT_CANCELED, null);
                } else {
                    activity.onBackPressed();
                }
                return;
            case "pick":
                if (outside == null) throw new IllegalStateException("no file picker is open");
                // The picker's answer is a file URI built from the absolute path of the argument.
                answerOutside(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())));
                return;
            case "select":
                eq = arg.indexOf('=');
                Spinner spinner = (Spinner) find(arg.substring(0, eq));
                for (int i = 0; i < spinner.getCount(); i++) {
                    // Items are matched by their string form, ignoring case.
                    if (arg.substring(eq + 1).equalsIgnoreCase(String.valueOf(spinner.getItemAtPosition(i)))) {
                        spinner.setSelection(i);
                        return;
                    }
                }
                throw new IllegalArgumentException("no item " + arg);
            case "seek":
                // seek ID=N sets the bar's progress to N.
                eq = arg.indexOf('=');
                ((SeekBar) find(arg.substring(0, eq))).setProgress(Integer.parseInt(arg.substring(eq + 1)));
                return;
            case "swipe":
                // A finger's drag of 500 pixels to the left, from near the row's right edge.
                View row = row(find(arg));
                // Events are sent at the row's vertical middle: down at right-10, a move every 50
                // pixels, and up at right-510, eleven events in all.
                float y = row.getTop() + row.getHeight() / 2f;
                for (int dx = 0; dx <= 500; dx += 50) {
                    touch(row, dx == 0 ? MotionEvent.ACTION_DOWN : dx < 500 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, row.getRight() - 10 - dx, y);
                }
                return;
            case "tap":
                // TEXT DX: a touch on the list row with that text, DX pixels left of its right edge.
                int cut = arg.lastIndexOf(' ');
                View tapped = row(find(arg.substring(0, cut)));
                // The offset is split off at the last space, so the row text may contain spaces:
                // "tap web server 40" touches the web server row 40 pixels from its right edge.
                float x = tapped.getRight() - Float.parseFloat(arg.substring(cut + 1));
                touch(tapped, MotionEvent.ACTION_DOWN, x, tapped.getTop() + tapped.getHeight() / 2f);
                touch(tapped, MotionEvent.ACTION_UP, x, tapped.getTop() + tapped.getHeight() / 2f);
                return;
            case "pattern":
                ViewGroup grid = (ViewGroup) find("pattern_grid");
                // Digits 1 to 9 click grid children 0 to 8, the same numbering that -Dpattern
                // uses.
                for (char c : arg.toCharArray()) grid.getChildAt(c - '1').performClick();
                return;
            case "wait":
                // The argument is milliseconds of real time; every 50 ms the looper is also idled,
                // so posted and timed work keeps running.
                for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    idle();
                }
                return;
            case "shot":
                shot(arg);
                return;
            case "file":
                // A file in the device's storage (PATH=TEXT), which the app has no screen to make.
                File file = new File(android.os.Environment.getExternalStorageDirectory(), arg.substring(0, arg.indexOf('=')));
                // The path, relative to external storage, ends at the first =; its folders are
                // created first, and the text is written as its bytes.
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), arg.substring(arg.indexOf('=') + 1).getBytes());
                return;
            case "rule":
                // rule LABEL TYPE LOCAL TARGET:PORT VIA:PORT, for example "rule web local 8080
                // db:80 jump:22": a new host built from jump with SSH port 22 is saved, and a rule
                // labelled web of type "Local Rule" forwards local port 8080, bound to the
                // loopback address, to db:80 through that host.
                String[] words = arg.split("\\s+");
                String[] to = words[3].split(":"), via = words[4].split(":");
                SshProperties ssh = new SshProperties();
                ssh.setPort(Integer.parseInt(via[1]));
                ContentValues rule = new ContentValues();
                rule.put("host_id", DatabaseProvider.getInstance().getStore().saveHost(null,
                        new Host(via[0], via[0], ssh, null, null, null, null), null, null));
                rule.put("label", words[0]);
                rule.put("type", words[1].substring(0, 1).toUpperCase() + words[1].substring(1) + " Rule");
                rule.put("bound_address", "127.0.0.1");
                rule.put("local_port", Integer.parseInt(words[2]));
                rule.put("remote_host", to[0]);
                rule.put("remote_port", Integer.parseInt(to[1]));
                DatabaseProvider.getInstance().getStore().insert(SAOpenHelper.PF_RULES, rule);
                return;
            default:
                throw new IllegalArgumentException("unknown step " + verb);
        }
    }

    /**
     * drag FROM TO: drags the row showing FROM onto the row showing TO (either text may hold spaces)
     * as the system would, and writes the drag shadow that the app built to a screenshot.
     */
    private void drag(String arg) throws Exception {
        // Tries each space as the split point in turn, and moves on when find throws for either
        // half. "web 1 db" tries web | 1 db, then web 1 | db. Each failed find waits about 10 s,
        // so a split that misses costs that much time.
        for (int at = arg.indexOf(' '); at > 0; at = arg.indexOf(' ', at + 1)) {
            View from, to;
            try {
                from = find(arg.substring(0, at));
                to = find(arg.substring(at + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            View.DragShadowBuilder shadow = EditorTestBase.drag(from, to);
            // A null shadow means the app started no drag for these rows; the run prints this
            // instead of throwing.
            if (shadow == null) {
                System.out.println("[drag] no drag started");
                return;
            }
            Point size = new Point(), touch = new Point();
            // The shadow reports its size and touch point, and the bitmap is created at that size.
            shadow.onProvideShadowMetrics(size, touch);
            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            shadow.onDrawShadow(new Canvas(bitmap));
            // Each drag takes the next number, so earlier drag images are kept.
            File file = new File("target/screens/drag" + (++drags) + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[drag shadow] " + file.getAbsolutePath());
            return;
        }
        throw new IllegalArgumentException("drag FROM TO: no two rows show " + arg);
    }

    /**
     * Starts the activity the current one started, and hands a finished one's result back once it is
     * destroyed, as a device does. An activity outside the app is only printed; back or pick answers it.
     */
    private void follow() throws Exception {
        // While an outside activity is pending, no newly started activity is looked for; the
        // current one can still finish below.
        ShadowActivity.IntentForResult started = outside != null ? null : shadowOf(activity).getNextStartedActivityForResult();
        // An intent without a component is implicit and is served outside the app: it is recorded
        // and printed, and the step ends without starting anything.
        if (started != null && started.intent.getComponent() == null) {
            outside = started.intent;
            System.out.println("[outside activity] " + outside.getAction() + " " + outside.getData() + " " + outside.getType());
            return;
        } else if (started != null) {
            Intent with = started.intent;
            if (activity.isFinishing() && !below.isEmpty()) {
                // It finished as it started this one: it is gone first, and its caller gets its
                // result, or with FLAG_ACTIVITY_FORWARD_RESULT the new one's.
                with = startedWith.pop();
                ShadowActivity finished = close();
                // Example: A started B for a result, and B finishes while starting C. B is closed
                // first. Without the forward flag, A gets B's result now and C is pushed with no
                // awaited result. With the flag, C keeps B's request intent, so C's result later
                // reaches A.
                if ((started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) == 0) {
                    handBack(with, finished);
                    with = null;
                }
            }
            // The caller goes under the new activity, paired with the intent whose result it
            // awaits, or with null.
            below.push(controller);
            startedWith.push(with);
            // The started activity is built from its class name with the same intent it was
            // started with, then taken through setup.
            controller = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup();
            activity = controller.get();
            System.out.println("[activity] " + activity.getClass().getSimpleName());
        } else if (activity.isFinishing() && !below.isEmpty()) {
            // An activity finishing with nothing new started is closed, and its result goes to the
            // one below. A finishing activity with nothing below is left as it is.
            Intent with = startedWith.pop();
            ShadowActivity finished = close();
            handBack(with, finished);
            System.out.println("[back to] " + activity.getClass().getSimpleName() + ", result " + finished.getResultCode());
        } else {
            return;
        }
        idle();
        // Repeats until nothing changes, so a chain such as an activity that finishes right after
        // starting another settles within one step.
        follow();
    }

    /** Destroys the finished activity on top and goes back to the one below. */
    private ShadowActivity close() {
        // The shadow is taken before destroy so that its result code and data stay readable for
        // handBack; below must not be empty here.
        ShadowActivity finished = shadowOf(activity);
        controller.pause().stop().destroy();
        controller = below.pop();
        activity = controller.get();
        return finished;
    }

    private void handBack(Intent startedWith, ShadowActivity finished) {
        // With a null intent nothing is delivered.
        if (startedWith != null) shadowOf(activity).receiveResult(startedWith, finished.getResultCode(), finished.getResultIntent());
    }

    private void answerOutside(int resultCode, Intent data) {
        Intent request = outside;
        // outside is cleared before delivery, so if the result handler starts another outside
        // activity, the next follow records it.
        outside = null;
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    /** The list row (a RecyclerView's child) that holds the view. */
    private static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static void touch(View row, int action, float x, float y) throws InterruptedException {
        // The event goes to the RecyclerView, not to the row, so handlers attached to the list see
        // the gesture.
        RecyclerView list = (RecyclerView) row.getParent();
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Swiped rows are moved while the list draws.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    /** A view of the open dialog or the activity, by id name, else by its text; waits 10 s at most for it. */
    private View find(String key) throws InterruptedException {
        // An unknown id name gives 0, and then only the text is searched.
        int id = id(key);
        // 100 tries, each followed by idle with about 100 ms of real sleep, make up the roughly 10
        // s limit. The dialog root comes first, so a dialog's view wins over one behind it.
        for (int tries = 0; tries < 100; tries++) {
            for (View root : roots()) {
                View view = id != 0 ? firstShown(root, id) : null;
                if (view == null) view = withText(root, key);
                if (view != null) return view;
            }
            idle();
        }
        throw new IllegalArgumentException("nothing on screen is " + key);
    }

    private int id(String name) {
        // Looks the name up among the app's id resources and returns 0 when none has it.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View[] roots() {
        // Only the most recent dialog is considered.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = activity.getWindow().getDecorView();
        // The loop after this unwraps ContextWrappers, a themed context for instance, until it
        // reaches the Activity that owns the dialog or can go no further.
        Context owner = dialog != null ? dialog.getContext() : null;
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // A dialog of an activity below the current one is hidden behind it.
        return dialog != null && dialog.isShowing() && owner == activity
                ? new View[]{dialog.getWindow().getDecorView(), decor} : new View[]{decor};
    }

    /** Shown, and not a pager's page that is off screen. */
    private static boolean shown(View view) {
        // Pager pages sit side by side, and only the page whose left edge equals the pager's
        // scroll counts. With pages 1080 wide, the second page, at left 1080, is shown when
        // scrollX is 1080.
        return view.isShown() && !(view.getParent() instanceof ViewPager
                && view.getLeft() != ((ViewPager) view.getParent()).getScrollX());
    }

    private static View firstShown(View view, int id) {
        // A hidden view hides its whole subtree, so the search skips it; otherwise the tree is
        // searched depth first and the first match is returned.
        if (!shown(view)) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = firstShown(group.getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The clickable view holding a shown text equal to the key (a button, or a list row). */
    private static View withText(View view, String key) {
        if (!shown(view)) return null;
        // A floating action button matches by its label text.
        if (view instanceof FloatingActionButton && key.equalsIgnoreCase(((FloatingActionButton) view).getLabelText())) {
            return view;
        }
        if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())) {
            // The climb stops at the first clickable ancestor or just below an AdapterView, so a
            // list row is returned and click can use the list's item click; if neither applies,
            // the text view itself is returned.
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View
                    && !(target.getParent() instanceof AdapterView)) {
                target = (View) target.getParent();
            }
            return target.isClickable() || target.getParent() instanceof AdapterView ? target : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        // Prints the title, then the toolbar's menu items by resource entry name (the names the
        // menu step takes), then every shown text of each root.
        System.out.println("[title] " + activity.getTitle());
        View toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar) {
            Menu menu = ((Toolbar) toolbar).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("[menu " + activity.getResources().getResourceEntryName(menu.getItem(i).getItemId())
                        + "] " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " [disabled]"));
            }
        }
        for (View root : roots()) {
            printTexts(root);
        }
    }

    private static void printTexts(View view) {
        if (!shown(view)) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints its hint in parentheses, or nothing; masked text prints one * per
            // character, so secret prints as ******.
            String shown = text.getText().length() == 0 ? text.getHint() != null ? "(" + text.getHint() + ")" : ""
                    : text.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? text.getText().toString().replaceAll(".", "*") : text.getText().toString();
            // Fields get a [field] prefix, and disabled views and errors are marked after the
            // text.
            if (!shown.isEmpty()) {
                System.out.println((view instanceof EditText ? "[field] " : "") + shown
                        + (view.isEnabled() ? "" : " [disabled]") + (text.getError() != null ? " [error] " + text.getError() : ""));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void shot(String name) throws Exception {
        // The first root is the dialog when one is open, so the shot then shows the dialog alone.
        View root = roots()[0];
        // A root that is not yet laid out has width 0, and no file is written.
        if (root.getWidth() == 0) return;
        // Measuring and laying out at the current size applies changes made since the last frame
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Reusing a name overwrites the earlier file.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }

    private static void idle() throws InterruptedException {
        // Five rounds of 20 ms on the looper's clock and 20 ms of real sleep, about 100 ms of
        // each; the sleep gives other threads time between rounds.
        for (int i = 0; i < 5; i++) {
            // Frame callbacks (the toolbar's menu among them) run once the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
