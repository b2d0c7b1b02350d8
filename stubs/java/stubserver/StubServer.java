package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysato.comic.logics.PassportApi;
import com.sysato.comic.logics.api.ComicApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the maker's servers, which can't be had: the comic API and account server (the paths of ComicApi and
 * PassportApi), the configuration, tracking, push-message, family-apps and points servers, the pictures and the web
 * pages the app opens (pay, terms, feedback, recharge record). The app's web layer sends every request, whatever
 * .example host the code names, to the comic.server base with the same path and query, so this one server answers
 * by path alone.
 *
 * Answers are computed from a small data set (JSON files and placeholder PNGs, by default in stubs/data) and from
 * what clients sent: accounts, tokens, profiles, comments, likes, favorites, coins and bought episodes live in
 * memory for as long as the server runs. API answers are HTTP 200 with {"status": "success"} or
 * {"status": "error", "message": ...}; an unknown path is HTTP 404.
 *
 * Start it with main (args: port, optional data dir) or, in a test, with start(port, dataDir) (port 0 = a free
 * port). It binds 127.0.0.1 only.
 */
public class StubServer {

    interface Route {
        Object answer(Call call) throws Exception;
    }

    /** One request: its method, path, parameters (query and body together), the base URL and the user of the token. */
    static class Call {
        String method;
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        String base;
        /** the Range header, e.g. "bytes=100-" (file downloads resume with it) */
        String range;
        StubData.User user;

        String get(String name) {
            return params.get(name);
        }

        int getInt(String name, int fallback) {
            String value = params.get(name);
            if (value == null) {
                return fallback;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final StubData data;
    private final Map<String, Route> routes = new HashMap<>();

    private StubServer(HttpServer server, StubData data) {
        this.server = server;
        this.data = data;
        this.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stubserver");
                thread.setDaemon(true);
                return thread;
            }
        });
        addRoutes();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        StubData data = new StubData(dataDir);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StubServer stubServer = new StubServer(httpServer, data);
        httpServer.start();
        return stubServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer PORT [DATA_DIR]  (DATA_DIR defaults to stubs/data)");
            System.exit(2);
        }
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        StubServer stubServer = start(Integer.parseInt(args[0]), dataDir);
        System.out.println("http://127.0.0.1:" + stubServer.getPort());
        System.out.flush();
    }

    /** The path of a full URL constant, e.g. "/api/comic/detail". */
    static String pathOf(String url) {
        int scheme = url.indexOf("://");
        int start = scheme < 0 ? 0 : url.indexOf('/', scheme + 3);
        return start < 0 ? "/" : url.substring(start);
    }

    private void route(String url, Route route) {
        routes.put(pathOf(url), route);
    }

    private void addRoutes() {
        final StubData d = data;
        // the comic API (ComicApi)
        route(ComicApi.PATH_COMIC_DETAIL, c -> d.comicDetail(c));
        route(ComicApi.PATH_EPISODES, c -> d.episodes(c));
        route(ComicApi.PATH_PICTURES, c -> d.pictures(c));
        route(ComicApi.PATH_EPISODE_LIKE, c -> d.likeEpisode(c));
        route(ComicApi.PATH_EPISODE_BUY, c -> d.buyEpisode(c));
        route(ComicApi.PATH_EPISODE_UNLOCK, c -> d.unlockEpisode(c));
        route(ComicApi.PATH_FEEDBACK, c -> d.feedback(c));
        route(ComicApi.PATH_COMMENTS, c -> d.comments(c));
        route(ComicApi.PATH_COMMENT_SEND, c -> d.sendComment(c));
        route(ComicApi.PATH_COMMENT_LIKE, c -> d.likeComment(c));
        route(ComicApi.PATH_COMMENT_DELETE, c -> d.deleteComment(c));
        route(ComicApi.PATH_COMMENT_REPLY, c -> d.reply(c));
        route(ComicApi.PATH_COMMENT_DETAIL, c -> d.commentDetail(c));
        route(ComicApi.PATH_ALSO_LIKES, c -> d.alsoLikes(c));
        route(ComicApi.PATH_HOME_POSTERS, c -> d.homePosters(c));
        route(ComicApi.PATH_HOME_LISTS, c -> d.homeLists(c));
        route(ComicApi.PATH_APP_VERSION, c -> d.appVersion(c));
        route(ComicApi.PATH_NOTICES, c -> d.notices(c));
        route(ComicApi.PATH_SIGN_IN, c -> d.signIn(c));
        route(ComicApi.PATH_CHANNELS, c -> d.channels(c));
        route(ComicApi.PATH_CHANNEL_TAGS, c -> d.channelTags(c));
        route(ComicApi.PATH_CATEGORY, c -> d.category(c));
        route(ComicApi.PATH_SEARCH, c -> d.search(c));
        route(ComicApi.PATH_USER_PROFILE, c -> d.profile(c));
        route(ComicApi.PATH_MY_CENTER, c -> d.myCenter(c));
        route(ComicApi.PATH_PUSH_TOKEN, c -> d.pushToken(c));
        route(ComicApi.PATH_PAYMENT_ITEMS, c -> d.paymentItems(c));
        route(ComicApi.PATH_PURCHASE_SUBMIT, c -> d.submitPurchase(c));
        route(ComicApi.PATH_SUBSCRIPTION_SUBMIT, c -> d.submitPurchase(c));
        route(ComicApi.PATH_FAVORITE_MERGE, c -> d.mergeFavorites(c));
        route(ComicApi.PATH_FAVORITE_INFOS, c -> d.favorites(c, true));
        route(ComicApi.PATH_FAVORITE_UPDATES, c -> d.favorites(c, false));
        // the account server (PassportApi)
        route(PassportApi.PATH_LOGIN, c -> d.login(c));
        route(PassportApi.PATH_LOGIN_FACEBOOK, c -> d.loginThirdParty(c, "facebook"));
        route(PassportApi.PATH_LOGIN_GOOGLE, c -> d.loginThirdParty(c, "google"));
        route(PassportApi.PATH_REGISTER, c -> d.register(c));
        route(PassportApi.PATH_FIND_PASSWORD, c -> d.findPassword(c));
        route(PassportApi.PATH_CHANGE_PASSWORD, c -> d.changePassword(c));
        route(PassportApi.PATH_UPDATE_NICKNAME, c -> d.updateNickname(c));
        route(PassportApi.PATH_UPDATE_USER_INFO, c -> d.updateInfo(c));
        route(PassportApi.PATH_UPLOAD_AVATAR, c -> d.uploadAvatar(c));
        // ServerConfigLoader, TrackReporter, PushMessageHelper, FamilyApi, TaskEventUploader
        route("/api/configurations/app_en_android_configuration.json", c -> d.appConfiguration(c));
        route("/api/track/screenTrack", c -> d.track(c, "screenTrack"));
        route("/api/track/errorPictureReport", c -> d.track(c, "errorPictureReport"));
        route("/api/track/activate", c -> d.track(c, "activate"));
        route("/api/pushMessages/index", c -> d.pushMessages(c));
        route("/api/familyApps/apps", c -> d.familyApps(c));
        route("/api/familyApps/suggestions", c -> d.familySuggestions(c));
        route("/api/tasks/uploadTaskEvent", c -> d.taskEvent(c));
        // web pages the app opens in its browser (BaseActivity, RegisterActivity, SettingsActivity, PersonActivity)
        route("/web/pay", c -> d.payPage(c));
        route("/web/clause", c -> d.clausePage(c));
        route("/web/feedbacks/index", c -> d.feedbackPage(c));
        route("/web/rechargeRecord", c -> d.rechargeRecordPage(c));
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getRawPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            call.base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            call.range = exchange.getRequestHeaders().getFirst("Range");
            parseForm(exchange.getRequestURI().getRawQuery(), call.params);
            if ("POST".equals(call.method)) {
                readBody(exchange, call.params);
            }
            call.user = data.userOfToken(call.get("token"));

            StubData.FileAnswer file = data.file(call);
            if (file != null) {
                send(exchange, file.status, file.contentType, file.bytes);
                return;
            }
            Route route = routes.get(call.path);
            if (route == null) {
                send(exchange, 404, "application/json; charset=UTF-8",
                        json(StubData.error("No such path: " + call.path)).getBytes("UTF-8"));
                return;
            }
            Object answer;
            synchronized (data) {
                answer = route.answer(call);
            }
            if (answer instanceof StubData.Page) {
                send(exchange, 200, "text/html; charset=UTF-8", ((StubData.Page) answer).html.getBytes("UTF-8"));
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", json(answer).getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=UTF-8", json(StubData.error("Server error: " + e)).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    static String json(Object answer) {
        return JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        }
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    /** Reads a form body (name=value&...) into params; body values win over the query. */
    private static void readBody(HttpExchange exchange, Map<String, String> params) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        parseForm(bytes.toString("UTF-8").trim(), params);
    }

    static void parseForm(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }
}
