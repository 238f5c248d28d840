package cn.seldevan.xxa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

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
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

import stub.ApiServer;

/**
 * Runs each test on a fresh app: the statics that live as long as the JVM are reset, the document
 * path is emptied, and the API stand-in answers on Constants.API_HOST from this test's data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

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
        ((Map<?, ?>) get(KApiRequest.class, "_cacheFactory")).clear();
        Map<?, ?> dbs = (Map<?, ?>) get(KDb.class, "_dbs");
        for (Object db : dbs.values()) {
            ((KDb) db).close();
        }
        dbs.clear();
        deleteAll(new File(Constants.DOCUMENT_PATH));
        dataFile = Files.createTempFile("xxa-data", ".properties");
        Files.copy(Path.of("stubs/sample-data.properties"), dataFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        startServer();
    }

    @After
    public void stopServer() {
        if (_server != null) {
            _server.stop(0);
            _server = null;
        }
    }

    protected void startServer() throws Exception {
        _server = ApiServer.start(URI.create(Constants.API_HOST).getPort(), dataFile);
    }

    protected void writeData(String properties) throws Exception {
        Files.writeString(dataFile, properties, StandardCharsets.UTF_8);
    }

    /** Starts the app as Android does: RootActivity, then the index screen it asks for. */
    protected IndexActivity launch() {
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Intent next = shadowOf(root).getNextStartedActivity();
        return Robolectric.buildActivity(IndexActivity.class, next).setup().get();
    }

    /** Runs the main looper until the condition holds, while the API requests run in background. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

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
