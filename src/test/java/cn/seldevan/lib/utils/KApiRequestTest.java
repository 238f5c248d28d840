package cn.seldevan.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.seldevan.xxa.AppTestCase;

import com.almerel.config.Constants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Requests against the test's own server on the API host's port, which records each body. */
public class KApiRequestTest extends AppTestCase {

    private HttpServer _own;
    private final List<String> _bodies = new ArrayList<>();
    /**
     * Volatile because the server's handler threads read these while the test thread changes them
     * between requests.
     */
    private volatile int _status = 200;
    private volatile byte[] _answer = "{\"code\":200,\"message\":\"ok\",\"data\":{\"x\":1}}".getBytes(StandardCharsets.UTF_8);

    @Before
    public void ownServer() throws Exception {
        stopServer();
        _own = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Constants.API_HOST).getPort()), 0);
        _own.createContext("/", exchange -> {
            synchronized (_bodies) {
                // Path and body go into one string, so a single assert checks both; the lock
                // matches the one in requests().
                _bodies.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            // The declared length must equal the bytes written, so it is taken from the same
            // array.
            exchange.sendResponseHeaders(_status, _answer.length);
            exchange.getResponseBody().write(_answer);
            exchange.close();
        });
        _own.start();
    }

    @After
    public void stopOwnServer() {
        _own.stop(0);
    }

    private int requests() {
        synchronized (_bodies) {
            return _bodies.size();
        }
    }

    /** Sends the request; "complete" or "fail" for each callback, in order. */
    private static List<String> send(KApiRequest request, boolean wait) {
        List<String> calls = new ArrayList<>();
        request.send(new KApiDelegate() {
            public void onComplete(KApiRequest r) {
                calls.add("complete");
            }

            public void onFail(KApiRequest r) {
                calls.add("fail");
            }
        });
        if (wait) {
            // waitFor idles the main looper, which is where the callbacks are delivered.
            waitFor(() -> calls.size() > 0);
        }
        return calls;
    }

    @Test
    public void formPostCarriesTheParams() throws Exception {
        KApiRequest request = new YunApiRequest("api/echo");
        request.addParam("a", "1");
        request.addParam("a", 2);
        request.setParam("b", 1);
        request.setParam("b", "三");
        request.addParam("c", 2.5);
        assertEquals(List.of("complete"), send(request, true));
        // "a" is added twice and keeps both values, "b" is set twice and keeps only "三", which
        // travels as its UTF-8 bytes E4 B8 89 percent-encoded; fields stay in the order they were
        // first added.
        assertEquals(List.of("/api/echo?a=1&a=2&b=%E4%B8%89&c=2.5"), _bodies);
        assertEquals(1, request.getResponseApi().getData().getInt("x"));
    }

    @Test
    public void freshCacheAnswersAtOnce() throws Exception {
        KApiRequest request = new KApiRequest("/api/cached");
        request.setCacheEnabled(true);
        request.setCacheSeconds(60);
        send(request, true);
        // No wait: the 60-second entry stored by the first send is still fresh, so complete is
        // reported during send itself and the count stays at 1.
        List<String> calls = send(request, false);
        assertEquals(List.of("complete"), calls);
        assertEquals(1, request.getResponseApi().getData().getInt("x"));
        assertEquals(1, requests());
        // With zero seconds the stored entry no longer counts as fresh, so the next send reaches
        // the server.
        request.setCacheSeconds(0);
        send(request, true);
        assertEquals(2, requests());
    }

    @Test
    public void refusalsBadStatusAndNoServerFail() throws Exception {
        // HTTP 200 but code 500 in the body: both sends fail and both reach the server, so a
        // refused answer is not served from the cache.
        _answer = "{\"code\":500,\"message\":\"no\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
        KApiRequest request = new KApiRequest("/api/refused");
        request.setCacheEnabled(true);
        request.setCacheSeconds(60);
        assertEquals(List.of("fail"), send(request, true));
        assertEquals(List.of("fail"), send(request, true));
        assertEquals(2, requests());
        _status = 500;
        assertEquals(List.of("fail"), send(new KApiRequest("/api/status"), true));
        // With the server stopped the connection itself fails.
        _own.stop(0);
        List<String> calls = send(new KApiRequest("/api/none"), true);
        // The sleep gives the background request time to fail; waitFor with a true condition then
        // idles the looper once to deliver the callback.
        Thread.sleep(200);
        waitFor(() -> true);
        assertEquals(List.of("fail"), calls);
    }

    @Test
    public void imagesAreDecodedAndCachedOnDiskWhileFresh() throws Exception {
        // A real PNG as the body, so the image path decodes actual bytes.
        _answer = Files.readAllBytes(Path.of("src/main/res/drawable/icon_2x.png"));
        KApiRequest request = new KApiRequest("/images/icon.png");
        request.setType(KApiRequest.TYPE_IMAGE);
        request.setCacheEnabled(true);
        request.setCacheSeconds(3600);
        assertEquals(List.of("complete"), send(request, true));
        assertNotNull(request.getResponseImage());
        File[] cached = new File(KApp.defaultApp().getDocumentPath("/Cache/Images")).listFiles();
        assertEquals(1, cached.length);

        // The in-memory image is cleared, so the non-null image after the next send must come from
        // the disk file.
        request.setResponseImage(null);
        assertEquals(List.of("complete"), send(request, false));
        assertNotNull(request.getResponseImage());
        assertEquals(1, requests());

        // Backdated by 7200 seconds, twice the 3600 allowed, so the file is stale.
        assertTrue(cached[0].setLastModified(System.currentTimeMillis() - 7200 * 1000L));
        List<String> calls = send(request, false);
        // Checked before any waiting: by the time send returns, the stale file is either gone or
        // no longer old.
        assertFalse(cached[0].exists() && cached[0].lastModified() < System.currentTimeMillis() - 3600 * 1000L);
        waitFor(() -> calls.size() > 0);
        assertEquals(2, requests());
        // The refetch writes the file again.
        assertTrue(cached[0].exists());
    }
}
