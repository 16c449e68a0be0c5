package br.com.alratec.octopus;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.alratec.octopus.backend.Backend;
import br.com.alratec.octopus.backend.User;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import br.com.alratec.octopus.fragments.MenuFragment;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.Preference;
import org.holoeverywhere.widget.ListView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share: waiting on the main looper, the login, dialogs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private static final List<ActivityController<?>> sScreens = new ArrayList<ActivityController<?>>();

    private static <T extends android.app.Activity> T started(ActivityController<T> controller) {
        sScreens.add(controller);
        return controller.setup().get();
    }

    /** Ends a test: closes the screens it started (their loaders with them), then stops the backend. */
    public static void end(Backend backend) {
        for (ActivityController<?> screen : sScreens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyClosed) {
                // finished by the app itself
            }
        }
        sScreens.clear();
        backend.stop();
    }

    /**
     * Opens a screen with the backend holding its request for that path, leaves the app while it is in flight
     * (the top screen stops), lets it answer, then comes back to the screen.
     */
    public static void leaveWhileLoading(Backend backend, String path, Runnable open) throws Exception {
        backend.hold = new CountDownLatch(1);
        backend.holdPath = path;
        open.run();
        waitFor("a request at the backend", () -> backend.held.get() > 0);
        ActivityController<?> screen = sScreens.get(sScreens.size() - 1);
        screen.pause().stop();
        // the fragments' loaders stop on a message the stop posts
        shadowOf(Looper.getMainLooper()).idle();
        backend.hold.countDown();
        waitFor("the held request answered", () -> backend.held.get() == 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        screen.restart().start().resume();
    }

    /** LoginActivity as the launcher starts it. */
    public static LoginActivity startLogin() throws Exception {
        // LocalBroadcastManager is a static singleton: receivers of an earlier test's screens leave with it
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The Application context gets the manifest's theme too (HoloEverywhere rows inflated with it need it)
        RuntimeEnvironment.getApplication().setTheme(R.style.Holo_Theme_Light_DarkActionBar);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return started(Robolectric.buildActivity(LoginActivity.class, launch));
    }

    /** Waits for the activity to start the given activity and starts it as the system would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, final Class<T> type)
            throws Exception {
        final Intent[] started = new Intent[1];
        final org.robolectric.shadows.ShadowActivity shadow = shadowOf(from);
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadow.getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return started(Robolectric.buildActivity(type, started[0]));
    }

    /** Logs in through the login dialog and gives the MainActivity it opens. */
    public static MainActivity login(String email, String password) throws Exception {
        LoginActivity login = startLogin();
        login.findViewById(R.id.login).performClick();
        AlertDialog dialog = latestDialog();
        type(dialog, R.id.email, email);
        type(dialog, R.id.password, password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return next(login, MainActivity.class);
    }

    /** The screen shown in MainActivity's content area. */
    public static android.support.v4.app.Fragment content(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the content area shows a screen of that class and gives it. */
    @SuppressWarnings("unchecked")
    public static <T> T waitForContent(final MainActivity main, final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(content(main));
            }
        });
        return (T) content(main);
    }

    /** Clicks the side menu's row with that key, as a finger would. */
    public static void clickMenu(MainActivity main, String key) {
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu row " + key);
    }

    /** A call to the backend as that user's own app would make it (a form body, or null); gives the body. */
    public static String api(Backend backend, User user, String method, String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url(path)).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Token " + backend.newToken(user));
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(method + " " + path, connection.getResponseCode() < 300);
        return connection.getResponseCode() == 204 ? ""
                : new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The first view of that type in the tree, or null. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Waits for an alert with that message, checks it and closes it. */
    public static void assertAlert(final String message) throws Exception {
        waitFor("alert " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && message.equals(messageOf(dialog));
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, messageOf(dialog));
        dialog.dismiss();
    }

    static String messageOf(Dialog dialog) {
        View view = dialog.findViewById(R.id.message);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
