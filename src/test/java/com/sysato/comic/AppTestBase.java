/*
 * Serves as the base for the app-level Robolectric tests. Before each test it puts back the
 * JVM-wide statics and the Room tables, starts a StubServer, and publishes the server's URL in the
 * "comic.server" system property. After each test it clears the property and stops the server. The
 * resets run before the server starts and before any activity is built, so every activity a test
 * builds sees a fresh start. waitFor polls the main looper, follow builds the activity that
 * another one started, and texts collects the visible text of a view tree.
 */
package com.sysato.comic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.persistence.room.RoomDatabase;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravovio.AppConfig;
import com.bravovio.tcclick.ClickTracker;
import com.bravovio.tcclick.db.TCClickDatabase;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.sysato.comic.apps.HomeActivity;
import com.sysato.comic.broadcast.RequestQueue;
import com.sysato.comic.db.room.favorite.ComicFavoriteRoomDatabase;
import com.sysato.comic.db.room.history.ComicHistoryRoomDataBase;
import com.sysato.comic.db.room.search.SearchRecordRoomDatabase;
import com.sysato.comic.db.room.system.SystemMessageRoomDataBase;
import com.sysato.comic.logics.CacheManager;
import com.sysato.comic.logics.FavoriteManager;
import com.sysato.comic.logics.UserPrefs;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Starts the stub server on a free 127.0.0.1 port for each test and points the app at it, after putting back what the
 * app keeps in statics for the whole JVM (session, caches, databases, once-per-process flags) as a fresh start has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected String base;

    @Before
    public void startServer() throws Exception {
        UserPrefs.logout(app());
        UserSession.getInstance().clearImageUrl(app());
        CacheManager.clearEpisodeCache();
        RequestQueue.loadQueue();
        AppConfig.setDeviceId(null);
        AccessToken.setSignedInAccount(null, null);
        AccessToken.setCurrentAccessToken(null);
        GoogleSignInApi.setSignedInAccount(null);
        // Each getInstance may create its database. clearAllTables empties the rows and keeps the
        // schema.
        for (RoomDatabase db : new RoomDatabase[]{ComicFavoriteRoomDatabase.getInstance(app()), ComicHistoryRoomDataBase.getInstance(app()),
                SearchRecordRoomDatabase.getInstance(app()), SystemMessageRoomDataBase.getInstance(app()), TCClickDatabase.getInstance(app())}) {
            db.clearAllTables();
        }
        // statics the app has no clear method for
        for (String cache : new String[]{"posterCache", "newListCache", "channelCache"}) {
            // Set to null by reflection. If any of these names is renamed in the app,
            // getDeclaredField throws and every test fails in setup.
            setStatic(ComicApi.class, cache, null);
        }
        ((Map<?, ?>) getStatic(ComicApi.class, "pages")).clear();
        ((Map<?, ?>) getStatic(FavoriteManager.class, "syncTasks")).clear();
        setStatic(FavoriteManager.class, "cloudSyncPending", false);
        // Putting firstLoad back to true and dropping the ClickTracker instance gives the state
        // that a new process starts in.
        setStatic(HomeActivity.class, "firstLoad", true);
        setStatic(ClickTracker.class, "instance", null);
        // Port 0 takes any free port, and the stub data is read from stubs/data relative to the
        // working directory.
        server = StubServer.start(0, new File("stubs/data"));
        base = "http://127.0.0.1:" + server.getPort();
        // Tests that need an outage point this property at a closed port, then set it back to
        // base.
        System.setProperty("comic.server", base);
    }

    @After
    public void stopServer() {
        // The property is cleared first, so nothing started afterwards reaches for the stopped
        // server.
        System.clearProperty("comic.server");
        server.stop();
    }

    /**
     * The field is read with a null target, so this works only on static fields.
     */
    protected static Object getStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper (and lets background threads answer) until the condition holds, at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each an idle plus a 10 ms sleep, give about 10 s of wall time. The
        // sleep lets background threads deliver answers to the main looper. An exception thrown by
        // the condition ends the wait at once instead of being retried.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Boolean.TRUE.equals treats a null result as false.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The activity the given one started last, built and shown as Android would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so a second follow for the same start fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent or a different class fails with a message that names what was actually
        // started.
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + next);
        }
        // setup runs create, start and resume with the started intent, as Android would.
        return Robolectric.buildActivity(cls, next).setup();
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE, and its whole subtree, is skipped; only the view's own flag
        // is checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. A TextView's own text is added before its children's, so the
        // output follows a depth-first walk in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
