/*
 * Shared helpers for the tab screens' tests, on top of AppTestBase's server and base URL. A test
 * can copy the stub data into a temporary folder, change it (for example by adding comics), then
 * restart the server on the copy. It can also point the app at a dead port and back again, fetch
 * server JSON directly, and find views by text or by tag class.
 */
package com.sysato.comic.apps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sysato.comic.AppTestBase;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Helpers for the tab screens' tests: a changed data set, a server that is down, views by text or tag. */
public abstract class TabsTestBase extends AppTestBase {

    /**
     * JUnit deletes the folder after each test, so each copy lives only for one test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A copy of stubs/data that a test may change; restartOn(dir) serves it. */
    protected File copyData() throws Exception {
        Path from = Paths.get("stubs/data");
        Path to = temp.newFolder("data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        return to.toFile();
    }

    protected static void write(File dir, String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    protected void restartOn(File dataDir) throws Exception {
        server.stop();
        // Port 0 takes a free port. Both base and the comic.server property move to it, so later
        // requests from the app and the test reach the new data.
        server = StubServer.start(0, dataDir);
        base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("comic.server", base);
    }

    /** Points the app at a closed port, as if the server were unreachable; serverBack() undoes it. */
    protected void serverDown() throws Exception {
        // Binds a free port and closes it right away, leaving a port nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("comic.server", "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    protected void serverBack() {
        System.setProperty("comic.server", base);
    }

    /** GET of a server path, parsed. */
    protected JSONObject get(String pathAndQuery) throws Exception {
        try (InputStream in = new URL(base + pathAndQuery).openStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first shown TextView with this text, or null. */
    protected static View withText(View view, String text) {
        // A hidden view hides its whole subtree. The search is depth-first, and the first match in
        // child order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The views under view whose tag is of the class, in layout order. */
    @SuppressWarnings("unchecked")
    protected static <T> List<View> tagged(View view, Class<T> cls) {
        List<View> out = new ArrayList<>();
        // A null tag never matches.
        if (cls.isInstance(view.getTag())) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(tagged(((ViewGroup) view).getChildAt(i), cls));
            }
        }
        return out;
    }

    /** comics.json plus n comics named "Harbor Tale i" with tag 11 in channel 1, for paging past one page of 20. */
    protected static void addComics(File dir, int n) throws Exception {
        // Appends entries with ids 100 + i, e.g. n = 25 gives ids 101 to 125. JSONObject(true)
        // keeps keys in insertion order when the file is written back.
        com.alibaba.fastjson.JSONArray comics = JSON.parseArray(new String(Files.readAllBytes(new File(dir, "comics.json").toPath()),
                StandardCharsets.UTF_8));
        for (int i = 1; i <= n; i++) {
            JSONObject comic = new JSONObject(true);
            comic.put("id", 100 + i);
            comic.put("name", "Harbor Tale " + i);
            comic.put("author", "Test Author");
            comic.put("tags", new int[]{11});
            comic.put("channel", 1);
            comic.put("cover", "cover_1.png");
            comic.put("episodes", new com.alibaba.fastjson.JSONArray());
            comics.add(comic);
        }
        write(dir, "comics.json", comics.toJSONString());
    }
}
