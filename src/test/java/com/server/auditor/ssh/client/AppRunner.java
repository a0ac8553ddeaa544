package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.navigation.NavigationView;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.app.DatabaseProvider;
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

/**
 * The app's start for a person (README): launches the launcher under Robolectric, runs the steps
 * given in -Dsteps (open ENTRY; type ID=TEXT; click ID-or-TEXT; longclick TEXT; drag FROM TO; menu ID; back;
 * wait MS; shot NAME; rule LABEL TYPE LOCAL_PORT TO_HOST:TO_PORT SSH_HOST:SSH_PORT), printing the
 * screen's texts after each step and writing screenshots under target/screens. Before that it
 * starts the server replacements on 127.0.0.1 and points the app's settings at them; -Dsshd also
 * starts an SSH server there, whose port the steps name as ${sshd.port}, and -Ds3 an S3 server
 * (S3Proxy) with the S3 keys stored. The default test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditorTestBase.Drags.class, instrumentedPackages = "androidx.core.view")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    private Activity activity;
    private final Deque<Activity> below = new ArrayDeque<>();
    private final Deque<Intent> startedWith = new ArrayDeque<>();
    private int drags;

    @Test
    public void run() throws Exception {
        AccountServer account = new AccountServer();
        account.start();
        account.createAccount("demo@example.com", "demo-password");
        account.createAccount("colleague@example.com", "colleague-password");
        account.addTeamMember("demo", "demo@example.com", "laptop", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIDemoKeyOfDemo demo");
        account.addTeamMember("demo", "colleague@example.com", "desktop", "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIKeyOfColleague colleague");
        AppSettings.getInstance().getPreferences().edit().putString("server_url", account.getUrl())
                .putString("breach_api_url", account.getUrl()).commit();
        System.out.println("[account server] " + account.getUrl());
        if (System.getProperty("pin") != null) {
            // The app has no screen that sets a lock: a run stores one as the tests do.
            AppSettings.getInstance().getPreferences().edit().putString("app_lock_pin", System.getProperty("pin")).commit();
        }
        String steps = System.getProperty("steps", "").trim();
        if (System.getProperty("sshd") != null) {
            SshServer sshd = SshTestServer.start();
            System.out.println("[ssh server] 127.0.0.1:" + sshd.getPort());
            steps = steps.replace("${sshd.port}", String.valueOf(sshd.getPort()));
        }
        if (System.getProperty("s3") != null) {
            // No screen stores the S3 keys: the run stores them, as a person's account would hold them.
            BlobStore store = ContextBuilder.newBuilder("transient").credentials("id", "secret")
                    .build(BlobStoreContext.class).getBlobStore();
            store.createContainerInLocation(null, "bucket");
            S3Proxy s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:0"))
                    .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret").build();
            s3.start();
            while (!"STARTED".equals(s3.getState())) Thread.sleep(20);
            AppSettings.getInstance().getPreferences().edit()
                    .putString("s3_endpoint", "http://127.0.0.1:" + s3.getPort()).commit();
            AppSettings.getInstance().getEncryptedStore().putBytes("6150B9DD15CA7CE6C1BE16FFDD83", "access".getBytes());
            AppSettings.getInstance().getEncryptedStore().putBytes("617F64535997E3A43AE129A5C868", "secret".getBytes());
            System.out.println("[s3 server] 127.0.0.1:" + s3.getPort() + ", bucket \"bucket\"");
        }
        // The storage permission a person grants when the file manager asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
        idle();
        int n = 0;
        for (String step : steps.split("\\s*;\\s*(?=(open|type|click|longclick|drag|menu|back|wait|shot|rule|file)\\b)")) {
            if (step.isEmpty()) continue;
            String verb = step.split(" ", 2)[0];
            String arg = step.length() > verb.length() ? step.substring(verb.length() + 1).trim() : "";
            System.out.println("\n>>> " + step);
            perform(verb, arg);
            idle();
            follow();
            print();
            shot("step" + (++n));
        }
        if (n == 0) {
            print();
            shot("start");
        }
    }

    private void perform(String verb, String arg) throws Exception {
        switch (verb) {
            case "open":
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
                int eq = arg.indexOf('=');
                ((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                return;
            case "click":
                View view = find(arg);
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
                shadowOf(activity).clickMenuItem(id(arg));
                return;
            case "back":
                activity.onBackPressed();
                return;
            case "wait":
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
                file.getParentFile().mkdirs();
                java.nio.file.Files.write(file.toPath(), arg.substring(arg.indexOf('=') + 1).getBytes());
                return;
            case "rule":
                String[] r = arg.split("\\s+");
                String[] to = r[3].split(":"), via = r[4].split(":");
                SshProperties ssh = new SshProperties();
                ssh.setPort(Integer.parseInt(via[1]));
                ContentValues rule = new ContentValues();
                rule.put("host_id", DatabaseProvider.getInstance().getStore().saveHost(null,
                        new Host(via[0], via[0], ssh, null, null, null, null), null, null));
                rule.put("label", r[0]);
                rule.put("type", r[1].substring(0, 1).toUpperCase() + r[1].substring(1) + " Rule");
                rule.put("bound_address", "127.0.0.1");
                rule.put("local_port", Integer.parseInt(r[2]));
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
        for (int at = arg.indexOf(' '); at > 0; at = arg.indexOf(' ', at + 1)) {
            View from, to;
            try {
                from = find(arg.substring(0, at));
                to = find(arg.substring(at + 1));
            } catch (IllegalArgumentException e) {
                continue;
            }
            View.DragShadowBuilder shadow = EditorTestBase.drag(from, to);
            if (shadow == null) {
                System.out.println("[drag] no drag started");
                return;
            }
            Point size = new Point(), touch = new Point();
            shadow.onProvideShadowMetrics(size, touch);
            Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
            shadow.onDrawShadow(new Canvas(bitmap));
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

    /** Starts the activity the current one started, and hands a finished one's result back. */
    private void follow() throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null && started.intent.getComponent() != null) {
            below.push(activity);
            startedWith.push(started.intent);
            activity = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), started.intent).setup().get();
            System.out.println("[activity] " + activity.getClass().getSimpleName());
        } else if (activity.isFinishing() && !below.isEmpty()) {
            ShadowActivity finished = shadowOf(activity);
            activity = below.pop();
            shadowOf(activity).receiveResult(startedWith.pop(), finished.getResultCode(), finished.getResultIntent());
            System.out.println("[back to] " + activity.getClass().getSimpleName() + ", result " + finished.getResultCode());
        } else {
            return;
        }
        idle();
        follow();
    }

    /** A view of the open dialog or the activity, by id name, else by its text. */
    private View find(String key) {
        int id = id(key);
        for (View root : roots()) {
            View view = id != 0 ? firstShown(root, id) : null;
            if (view == null) view = withText(root, key);
            if (view != null) return view;
        }
        throw new IllegalArgumentException("nothing on screen is " + key);
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View[] roots() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View decor = activity.getWindow().getDecorView();
        return dialog != null && dialog.isShowing()
                ? new View[]{dialog.getWindow().getDecorView(), decor} : new View[]{decor};
    }

    private static View firstShown(View view, int id) {
        if (!view.isShown()) return null;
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
        if (!view.isShown()) return null;
        if (view instanceof FloatingActionButton && key.equalsIgnoreCase(((FloatingActionButton) view).getLabelText())) {
            return view;
        }
        if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())) {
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
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                System.out.println((view instanceof EditText ? "[field] " : "") + shown
                        + (view.isEnabled() ? "" : " [disabled]"));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void shot(String name) throws Exception {
        View root = roots()[0];
        if (root.getWidth() == 0) return;
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            // Frame callbacks (the toolbar's menu among them) run once the clock moves on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
