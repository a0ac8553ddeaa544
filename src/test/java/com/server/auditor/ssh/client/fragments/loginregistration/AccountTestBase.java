/*
 * Shared JUnit base for the login and registration tests. Before each test it starts an
 * AccountServer and writes the server's URL into the app preferences as both the account endpoint
 * and the breach-check endpoint. After each test it destroys every activity it launched, drains
 * the main looper, signs out of Firebase and Google, and stops the server. Subclasses open screens
 * through launch, which records each controller for teardown, and wait for asynchronous server
 * answers with waitFor, which alternates short sleeps with main-looper idling.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.server.auditor.ssh.client.app.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.account.AccountServer;

/** Starts the account server replacement on 127.0.0.1 and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestBase {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server.
     */
    protected final AccountServer server = new AccountServer();
    /**
     * Every activity started through launch, kept in start order so stopServer can destroy those
     * still alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server.start();
        // apply() updates the in-memory preferences at once, so screens launched afterwards
        // already read the local server's URL.
        AppSettings.getInstance().getPreferences().edit().putString("server_url", server.getUrl())
                .putString("breach_api_url", server.getUrl()).apply();
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) destroy(controller);
        // An account answer the bus has queued for the main thread must be delivered now: were its message
        // dropped with the looper's queue at the test's end, the bus would queue every later answer behind it.
        idle();
        FirebaseAuth.getInstance().signOut();
        // Clears any account a test picked with pickAccount, so no later test inherits it.
        GoogleSignIn.pickAccount(null);
        server.stop();
    }

    /**
     * Already-destroyed activities are skipped. The others are walked through pause, stop and
     * destroy in device order.
     */
    private static void destroy(ActivityController<?> controller) {
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // As on a device, a finished screen is gone before the next one starts, and answers no longer reach it.
        for (ActivityController<?> controller : controllers) if (controller.get().isFinishing()) destroy(controller);
        // setup() runs the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // Lets work posted during start-up run before the test reads views.
        idle();
        return controller.get();
    }

    protected LoginActivity launchLogin(String action) {
        return launch(LoginActivity.class, new Intent().setAction(action));
    }

    /**
     * Runs every task queued on the main looper. Callbacks that background requests post there
     * only run when this is called.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the server calls answer until the condition holds (30 s at most). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1500 rounds of 20 ms, which is 30 s. The condition is checked before each sleep,
        // so a condition that already holds returns at once. The final assert evaluates it once
        // more, so a condition that turns true on the last idle still passes.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that handlers the click posts have run when the caller continues.
     */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * The error text set on the field, or null when it shows none.
     */
    protected static CharSequence error(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getError();
    }
}
