package com.bravovio.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bravovio.family.model.FamilyApps;
import com.bravovio.web.ApiResponse;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The web layer under a first-commit caller: FamilyApi against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FamilyApiTest {
    private HttpServer server;
    private String lastQuery;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/familyApps/apps", exchange -> {
            lastQuery = exchange.getRequestURI().getQuery();
            byte[] body = "{\"status\":\"success\",\"apps\":[{\"title\":\"Reader\",\"url\":\"http://x/r\",\"package_names\":[\"a.b\"]}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/api/familyApps/suggestions", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("comic.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        System.clearProperty("comic.server");
        server.stop(0);
    }

    private static ApiResponse await(AtomicReference<ApiResponse> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    @Test
    public void appsArriveAsModelWithRequestCode() throws Exception {
        AtomicReference<ApiResponse> ref = new AtomicReference<>();
        FamilyApi.requestApps("com.mangadaily.comic", false, 7, ref::set);
        ApiResponse response = await(ref);
        assertEquals(7, response.requestType);
        FamilyApps apps = (FamilyApps) response.data;
        assertEquals("success", apps.status);
        assertEquals("Reader", apps.apps[0].title);
        assertEquals("a.b", apps.apps[0].packageNames[0]);
        assertEquals(true, lastQuery.contains("package_name=com.mangadaily.comic"));
    }

    @Test
    public void serverErrorGivesNoData() throws Exception {
        AtomicReference<ApiResponse> ref = new AtomicReference<>();
        FamilyApi.requestSuggestions("com.mangadaily.comic", false, 8, ref::set);
        ApiResponse response = await(ref);
        assertEquals(8, response.requestType);
        assertNull(response.data);
    }
}
