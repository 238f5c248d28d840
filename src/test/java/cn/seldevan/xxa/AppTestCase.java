/*
 * Base of the app's Robolectric tests. resetApp runs before each test and clears, through
 * reflection, the static singletons, the activity stack, the request cache and the open databases,
 * deletes the document directory, copies the sample data into a fresh temp file and starts
 * ApiServer on it. Subclasses replace that server with stopServer and startServer after changing
 * dataFile, or with answerAlways. The helpers drive the UI as a user and Android would: launch and
 * next follow each started intent, click finds a view by its android:onClick handler, and waitFor
 * runs the main looper while background requests finish.
 */
package cn.seldevan.xxa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.seldevan.lib.utils.KApiRequest;
import cn.seldevan.lib.utils.KApp;
import cn.seldevan.lib.utils.KAudioBox;
import cn.seldevan.lib.utils.KNotificationCenter;
import cn.seldevan.lib.utils.KSettings;
import cn.seldevan.xxa.activities.IndexActivity;

import com.almerel.config.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kitchen.KActivity;
import kitchen.db.KDb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.ApiServer;

/**
 * Runs each test on a fresh app: the statics that live as long as the JVM are reset, the document
 * path is emptied, and the API stand-in answers on Constants.API_HOST from this test's data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * A per-test copy, so edits through writeData never change the sample; startServer reads
     * whatever path it holds at that moment.
     */
    protected Path dataFile;
    private HttpServer _server;

    @Before
    public void resetApp() throws Exception {
        reset(KSettings.class, "_instance", null);
        reset(KApp.class, "_instance", null);
        reset(KApp.class, "_activity", null);
        reset(KNotificationCenter.class, "_instance", null);
        reset(KAudioBox.class, "_instance", null);
        ((List<?>) get(KActivity.class, "_stack")).clear();
        ((Map<?, ?>) get(KApiRequest.class, "_cache")).clear();
        // Each open database is closed before the map is emptied and the document directory is
        // deleted.
        Map<?, ?> dbs = (Map<?, ?>) get(KDb.class, "_dbs");
        for (Object db : dbs.values()) {
            ((KDb) db).close();
        }
        dbs.clear();
        deleteAll(new File(Constants.DOCUMENT_PATH));
        dataFile = Files.createTempFile("xxa-data", ".properties");
        Files.copy(Path.of("stubs/sample-data.properties"), dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Started last, after the data file exists.
        startServer();
    }

    @After
    public void stopServer() {
        // The null check lets this run more than once, as it does when a subclass stops the server
        // early and @After stops it again.
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    protected void startServer() throws Exception {
        _server = ApiServer.start(URI.create(Constants.API_HOST).getPort(), dataFile);
    }

    /** In the stand-in's place, a server that answers every request with this body. */
    protected void answerAlways(String body) throws Exception {
        // The port must be free first; binding a second server to it would fail.
        stopServer();
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Constants.API_HOST).getPort()), 0);
        _server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        _server.start();
    }

    protected String data() throws Exception {
        return Files.readString(dataFile);
    }

    protected void writeData(String properties) throws Exception {
        Files.writeString(dataFile, properties, StandardCharsets.UTF_8);
    }

    /** Starts the app as Android does: RootActivity, then the index screen it asks for. */
    protected IndexActivity launch() {
        return next(Robolectric.buildActivity(RootActivity.class).setup().get());
    }

    /** Launches the app and waits for the index's first sync to show today's weather. */
    protected IndexActivity launchSynced() {
        IndexActivity index = launch();
        // A non-empty weather text is the sign that the first sync has finished.
        waitFor(() -> text(index, R.id.weatherText).length() > 0);
        return index;
    }

    /** The preferences that KSettings keeps, those of RootActivity, before or after the launch. */
    protected static SharedPreferences prefs() {
        // Activity.getPreferences names its file after the activity's class name, so this is the
        // same file RootActivity writes, even before any activity exists.
        return RuntimeEnvironment.getApplication().getSharedPreferences("RootActivity", Context.MODE_PRIVATE);
    }

    /** Taps the view that the layout wires to the handler through android:onClick. */
    protected static void click(Activity activity, String handler) {
        View view = findHandler(activity.getWindow().getDecorView(), handler);
        assertTrue("no visible view calls " + handler, view != null);
        view.performClick();
        // Idles so that work the handler posted runs before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findHandler(View view, String handler) {
        // Hidden views and their whole subtrees are skipped, so only a view the user could tap is
        // found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.hasOnClickListeners()) {
            // An android:onClick attribute installs a DeclaredOnClickListener that holds the
            // method name; it is read from the view's private listener info.
            Object listener = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(view, "getListenerInfo"), "mOnClickListener");
            if (listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                    && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
                return view;
            }
        }
        // Depth-first, so the first match in child order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The activity that the given one asked for last, created as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        // The started intent is consumed, so the next call sees the one after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // Built with the intent, so its extras reach the new activity.
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource that an ImageView shows, or a view's background. */
    protected static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    protected static int backgroundOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The weekday key of the stand-in's data for the day so many days from today. */
    protected static String weekday(int daysFromToday) {
        // For example, a Monday gives "mon".
        return LocalDate.now().plusDays(daysFromToday).getDayOfWeek().name().substring(0, 3).toLowerCase();
    }

    /** Runs the action, which must end the process; the test JVM is kept from ending. */
    @SuppressWarnings("removal")
    protected static void assertExits(Runnable action) {
        // The replacement throws on exit, so the JVM keeps running; checkPermission allows
        // everything else so the rest of the action runs normally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // The exit may arrive wrapped in other exceptions, so the whole cause chain is
            // searched; only status 0 counts, and any other exception is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if ("exit 0".equals(t.getMessage())) {
                    return;
                }
            }
            throw e;
        } finally {
            // The earlier manager comes back whether the action exited, threw or returned.
            System.setSecurityManager(before);
        }
        // Reached only when the action returned without trying to exit.
        throw new AssertionError("the process was not ended");
    }

    /** Runs the main looper until the condition holds, while the API requests run in background. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before each check so callbacks posted from background threads
            // are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets background threads move on between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last check, which fails with this message if the condition still does not hold.
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /**
     * Static fields only: the instance passed to set is null.
     */
    private static void reset(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Children go first because a directory must be empty to be deleted; listFiles gives null for
     * a file or a missing path, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
