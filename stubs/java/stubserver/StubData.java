/*
 * Loads the server's data set once, keeps all account and reading state in memory, and turns each
 * parsed call into a JSON answer, an HTML page or file bytes. The constructor reads the JSON files
 * from the data dir and indexes comics and episodes by id. It then creates the seed users and
 * comments, and after that only the answer methods change state. Each answer method reads the
 * caller from call.user and its parameters from call, and returns a success(...) or error(...)
 * object. Paid page images are reachable only through the keys that pictures hands out and that
 * file checks against the buyer's bought episodes.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sysato.comic.logics.api.ComicApi;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in server's data set (read once from the data dir) and its state (accounts, tokens, comments, likes,
 * favorites, coins, bought episodes), which lives in memory. Part of the stand-in for the maker's servers
 * (see StubServer). StubServer calls the answer methods one at a time (synchronized on this object).
 *
 * Data dir: channels.json, comics.json, home.json, notices.json, push_messages.json, family_apps.json,
 * my_center.json, purchase_items.json, app_configuration.json, version.json, rules.json, users.json,
 * comments.json; images/ (covers, posters, icons), episodes/ (page images), web/ (page templates).
 */
class StubData {
    /**
     * Codes put into error_code of an error answer. Every other error carries -1 (see
     * error(String)).
     */
    static final int ERROR_NOT_LOGGED_IN = -1001;
    static final int ERROR_NOT_ENOUGH_COINS = -3001;
    static final int ERROR_PURCHASE_UNVERIFIED = -2001;

    /**
     * One account. name and password stay null for an account made by a Facebook or Google sign-in
     * until changePassword sets them. gender -1 means not set. lastSignDate holds a UTC date as
     * yyyy-MM-dd, and signDays holds the current sign-in streak that signIn pays out on.
     */
    static class User {
        int id;
        String name;
        String password;
        String nickname;
        String email;
        String facebookId;
        String googleId;
        String imageUrl;
        int gender = -1;
        String birthday = "";
        int balance;
        int isVip;
        String lastSignDate;
        int signDays;
        String pushToken;
        final Set<Integer> boughtEpisodes = new HashSet<>();
        final Set<Integer> likedEpisodes = new HashSet<>();
        /** favorite comic id -> modify time; a deleted favorite is removed */
        final Map<Integer, Long> favorites = new LinkedHashMap<>();
        /** coin record: {time, amount, title} */
        final List<JSONObject> coinRecord = new ArrayList<>();
    }

    /**
     * A top-level comment (type 1, parentId 0) or a reply to one (type 2, parentId the comment's
     * id). likes holds user ids, so each user counts once. subReplies holds the {user_id, content,
     * be_reply_user_id} answers that reply adds when reply_user_id is given. They have no id of
     * their own and disappear together with the object that holds them.
     */
    static class Comment {
        int id;
        int comicId;
        int userId;
        int type;
        int parentId;
        String content;
        long createdAt;
        final Set<Integer> likes = new HashSet<>();
        final List<JSONObject> subReplies = new ArrayList<>();
    }

    /**
     * The filled-in text of a web/ template, as built by template.
     */
    static class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }
    }

    /**
     * status is the HTTP status to send: 200, 206 for a ranged apk, or 403 or 404 with a
     * plain-text body.
     */
    static class FileAnswer {
        final int status;
        final String contentType;
        final byte[] bytes;

        FileAnswer(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /**
     * The parsed data files. They are only read after the constructor; the comic and episode
     * objects in them are the same objects the maps below index.
     */
    private final File dir;
    private final JSONArray channels;
    private final JSONArray comics;
    private final JSONObject home;
    private final JSONArray notices;
    private final JSONArray pushMessages;
    private final JSONObject familyApps;
    private final JSONArray myCenter;
    private final JSONArray purchaseItems;
    private final JSONObject appConfiguration;
    private final JSONObject version;
    private final JSONObject rules;

    /**
     * Indexes built in the constructor. comicById keeps comics.json order, which alsoLikes,
     * category, search and the search ties follow. comicOfEpisode maps an episode id back to its
     * comic for the watch counts, like counts and coin-record titles.
     */
    private final Map<Integer, JSONObject> comicById = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> episodeById = new HashMap<>();
    private final Map<Integer, Integer> comicOfEpisode = new HashMap<>();
    /** like and watch counts start from the data set and grow with what clients do */
    private final Map<Integer, Integer> likeCounts = new HashMap<>();
    private final Map<Integer, Integer> watchCounts = new HashMap<>();

    /**
     * tokens maps each access token to a user id. Entries are never removed, so every login adds a
     * token and older ones keep working.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** key of a bought episode's pages -> {user id, episode id} */
    private final Map<String, int[]> pageKeys = new HashMap<>();
    /**
     * avatars holds uploaded images by the file name that uploadAvatar gives them. The three lists
     * keep what clients report, in arrival order.
     */
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final List<JSONObject> feedbacks = new ArrayList<>();
    private final List<JSONObject> trackEvents = new ArrayList<>();
    private final List<JSONObject> taskEvents = new ArrayList<>();
    /**
     * Ids start at 1 and only grow, so a deleted comment's id is never given out again. Seed users
     * take 1, 2, ... in users.json order, and the user_id values in comments.json refer to these
     * ids.
     */
    private int nextUserId = 1;
    private int nextCommentId = 1;
    /**
     * Source of the random bytes for access tokens and page keys.
     */
    private final SecureRandom random = new SecureRandom();

    StubData(File dir) throws IOException {
        this.dir = dir;
        channels = JSON.parseArray(read("channels.json"));
        comics = JSON.parseArray(read("comics.json"));
        home = JSON.parseObject(read("home.json"));
        notices = JSON.parseArray(read("notices.json"));
        pushMessages = JSON.parseArray(read("push_messages.json"));
        familyApps = JSON.parseObject(read("family_apps.json"));
        myCenter = JSON.parseArray(read("my_center.json"));
        purchaseItems = JSON.parseArray(read("purchase_items.json"));
        appConfiguration = JSON.parseObject(read("app_configuration.json"));
        version = JSON.parseObject(read("version.json"));
        rules = JSON.parseObject(read("rules.json"));
        // Every comic needs an episodes array, and episode ids must be unique across all comics; a
        // repeated id leaves the later episode in episodeById and comicOfEpisode.
        for (int i = 0; i < comics.size(); i++) {
            JSONObject comic = comics.getJSONObject(i);
            int id = comic.getIntValue("id");
            comicById.put(id, comic);
            likeCounts.put(id, comic.getIntValue("like_count"));
            watchCounts.put(id, comic.getIntValue("watch_count"));
            JSONArray episodes = comic.getJSONArray("episodes");
            for (int j = 0; j < episodes.size(); j++) {
                JSONObject episode = episodes.getJSONObject(j);
                episodeById.put(episode.getIntValue("id"), episode);
                comicOfEpisode.put(episode.getIntValue("id"), id);
            }
        }
        // rules must be read before this point, because newUser takes each account's starting
        // balance from rules.initial_balance.
        JSONArray seedUsers = JSON.parseArray(read("users.json"));
        for (int i = 0; i < seedUsers.size(); i++) {
            JSONObject seed = seedUsers.getJSONObject(i);
            // Seed users go through newUser, so they get ids in file order and the same initial
            // balance as any new account; only their email is set afterwards.
            User user = newUser(seed.getString("name"), seed.getString("password"), seed.getString("nickname"));
            user.email = seed.getString("email");
        }
        // Comments are made after the users so their user_id values match the ids just given. Each
        // seed comment takes the next id, then its replies take the following ids with the seed's
        // id as their parent.
        JSONArray seedComments = JSON.parseArray(read("comments.json"));
        for (int i = 0; i < seedComments.size(); i++) {
            JSONObject seed = seedComments.getJSONObject(i);
            Comment comment = newComment(seed.getIntValue("comic_id"), seed.getIntValue("user_id"), 1, 0,
                    seed.getString("content"), seed.getLongValue("created_at"));
            JSONArray replies = seed.getJSONArray("replies");
            // replies may be absent, so a seed comment can have none.
            for (int j = 0; replies != null && j < replies.size(); j++) {
                JSONObject reply = replies.getJSONObject(j);
                newComment(comment.comicId, reply.getIntValue("user_id"), 2, comment.id, reply.getString("content"),
                        reply.getLongValue("created_at"));
            }
        }
    }

    /**
     * Reads a data-dir file as UTF-8. A missing file throws IOException, which fails the
     * constructor or, for a template, the page call.
     */
    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    // ---- answers ----

    static JSONObject success() {
        // JSONObject(true) keeps keys in insertion order, so status and message come first in
        // every answer and later keys follow in the order they are put.
        JSONObject answer = new JSONObject(true);
        answer.put("status", "success");
        answer.put("message", "");
        return answer;
    }

    static JSONObject success(String message) {
        JSONObject answer = success();
        answer.put("message", message);
        return answer;
    }

    /**
     * An error without its own code carries error_code -1.
     */
    static JSONObject error(String message) {
        return error(message, -1);
    }

    static JSONObject error(String message, int errorCode) {
        JSONObject answer = new JSONObject(true);
        answer.put("status", "error");
        answer.put("message", message);
        answer.put("error_code", errorCode);
        return answer;
    }

    private static JSONObject notLoggedIn() {
        return error("Please log in first.", ERROR_NOT_LOGGED_IN);
    }

    /**
     * Seconds since the epoch. This is the unit of the created_at, time and coin-record values
     * this class creates.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Cuts one page out of all. page starts at 1 and lower values count as 1; a missing or
     * non-positive size falls back to ComicApi.PAGE_SIZE. For 25 items with size 10, page 3 gives
     * from 20 and items 20..24, while page 4 gives from 30, past the end, and so an empty list.
     * The result is a copy, so callers can change it.
     */
    private static <T> List<T> page(List<T> all, StubServer.Call call) {
        int page = Math.max(1, call.getInt("page", 1));
        int size = call.getInt("size", ComicApi.PAGE_SIZE);
        if (size <= 0) {
            size = ComicApi.PAGE_SIZE;
        }
        int from = (page - 1) * size;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    // ---- pictures and files ----

    private String imageUrl(StubServer.Call call, String file) {
        // Turns a file name from the data files into a URL under this server's /images/, which
        // file serves. A null or empty name gives null, so the JSON field stays null.
        return file == null || file.isEmpty() ? null : call.base + "/images/" + file;
    }

    private File imageFile(String file) {
        return new File(new File(dir, "images"), file);
    }

    private File pageFile(String file) {
        return new File(new File(dir, "episodes"), file);
    }

    /**
     * Reads width and height from the PNG header. After the 8-byte signature and the IHDR chunk's
     * 4-byte length and 4-byte type, width and height are big-endian ints at offsets 16 and 20. A
     * file shorter than 24 bytes gives 0 x 0.
     */
    private static int[] pngSize(File file) throws IOException {
        byte[] head = new byte[24];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            if (in.read(head) < 24) {
                return new int[]{0, 0};
            }
        } finally {
            in.close();
        }
        return new int[]{readInt(head, 16), readInt(head, 20)};
    }

    /**
     * Big-endian: the bytes 00 00 02 D0 give 720.
     */
    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    /**
     * Files: /images/NAME, /pages/EPISODE/KEY/N.png (KEY "free" or the buyer's key), /avatars/NAME, /apk/NAME (a Range
     * "bytes=N-" gets 206 and the bytes from N). Else null.
     */
    FileAnswer file(StubServer.Call call) throws IOException {
        String path = call.path;
        if (path.startsWith("/images/")) {
            String name = path.substring("/images/".length());
            // A name with a slash or a leading dot is answered with 404, so only files lying
            // directly in images/ are served.
            return fileAnswer(name.contains("/") || name.startsWith(".") ? null : imageFile(name), "image/png");
        }
        if (path.startsWith("/apk/")) {
            String name = path.substring("/apk/".length());
            FileAnswer apk = fileAnswer(name.contains("/") || name.startsWith(".") ? null : new File(new File(dir, "apk"), name),
                    "application/vnd.android.package-archive");
            // Only the form bytes=N- with 1 to 9 digits is read; removing every non-digit leaves
            // N. Any other Range header, or none, gives 0 and so the whole file.
            int from = call.range != null && call.range.matches("bytes=\\d{1,9}-") ? Integer.parseInt(call.range.replaceAll("\\D", "")) : 0;
            // For a 1000-byte apk, bytes=400- gives 206 with bytes 400..999. bytes=0- and
            // bytes=1000- give the whole file with 200. A 404 goes back unchanged.
            if (apk.status == 200 && from > 0 && from < apk.bytes.length) {
                return new FileAnswer(206, apk.contentType, Arrays.copyOfRange(apk.bytes, from, apk.bytes.length));
            }
            return apk;
        }
        if (path.startsWith("/avatars/")) {
            byte[] bytes;
            // The lock is taken only around the shared maps, so the disk reads in this method
            // don't hold it.
            synchronized (this) {
                bytes = avatars.get(path.substring("/avatars/".length()));
            }
            return bytes == null ? new FileAnswer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8))
                    : new FileAnswer(200, "image/jpeg", bytes);
        }
        if (path.startsWith("/pages/")) {
            String[] parts = path.substring("/pages/".length()).split("/");
            // A page path must be EPISODE/KEY/N.png; anything else is a 404.
            if (parts.length != 3 || !parts[2].endsWith(".png")) {
                return fileAnswer(null, null);
            }
            File file;
            synchronized (this) {
                file = pageOf(parts);
            }
            // Every refusal in pageOf becomes 403, including an unknown episode or a page number
            // out of range. A listed page whose file is missing gives 404 from fileAnswer.
            if (file == null) {
                return new FileAnswer(403, "text/plain", "This episode has not been bought.".getBytes(StandardCharsets.UTF_8));
            }
            return fileAnswer(file, "image/png");
        }
        return null;
    }

    /**
     * Runs with the lock held. A paid episode's key must be one that pageKey made for this very
     * episode, and its user must still own the episode; a free episode is served only under the
     * key free. N counts from 1, so 3.png is the third entry of the episode's pages.
     */
    private File pageOf(String[] parts) {
        int episodeId;
        int number;
        try {
            episodeId = Integer.parseInt(parts[0]);
            number = Integer.parseInt(parts[2].substring(0, parts[2].length() - 4));
        } catch (NumberFormatException e) {
            return null;
        }
        JSONObject episode = episodeById.get(episodeId);
        if (episode == null) {
            return null;
        }
        if (episode.getIntValue("fee") > 0) {
            int[] owner = pageKeys.get(parts[1]);
            if (owner == null || owner[1] != episodeId || !users.get(owner[0]).boughtEpisodes.contains(episodeId)) {
                return null;
            }
        } else if (!"free".equals(parts[1])) {
            return null;
        }
        JSONArray pages = episode.getJSONArray("pages");
        return number >= 1 && number <= pages.size() ? pageFile(pages.getString(number - 1)) : null;
    }

    /**
     * Reads the whole file into memory. A null file, a missing file or a directory gives 404.
     */
    private static FileAnswer fileAnswer(File file, String contentType) throws IOException {
        if (file == null || !file.isFile()) {
            return new FileAnswer(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        return new FileAnswer(200, contentType, Files.readAllBytes(file.toPath()));
    }

    // ---- users ----

    User userOfToken(String token) {
        // A null or unknown token gives null, which the answer methods treat as not logged in.
        synchronized (this) {
            Integer id = token == null ? null : tokens.get(token);
            return id == null ? null : users.get(id);
        }
    }

    /**
     * Registers the user in users at once and gives them the initial balance; the caller fills in
     * email and third-party ids afterwards.
     */
    private User newUser(String name, String password, String nickname) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.password = password;
        user.nickname = nickname;
        user.balance = rules.getIntValue("initial_balance");
        users.put(user.id, user);
        return user;
    }

    /**
     * Turns 16 random bytes into 32 lowercase hex characters and records them against the user id.
     */
    private String newToken(User user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), user.id);
        return token.toString();
    }

    /**
     * Matches the name or the email, ignoring case. With several matches the oldest account wins,
     * since users keeps creation order. An account whose name and email are both null never
     * matches.
     */
    private User findUser(String nameOrEmail) {
        for (User user : users.values()) {
            if (nameOrEmail.equalsIgnoreCase(user.name) || nameOrEmail.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    /**
     * A nickname counts as taken if it equals, ignoring case, another account's nickname or login
     * name. except is skipped, so a user can keep their own nickname or change only its case.
     */
    private boolean nicknameTaken(String nickname, User except) {
        for (User user : users.values()) {
            if (user != except && (nickname.equalsIgnoreCase(user.nickname) || nickname.equalsIgnoreCase(user.name))) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Each call makes a fresh token, even for an account that is already logged in.
     */
    private JSONObject loginAnswer(User user, String message) {
        JSONObject answer = success(message);
        answer.put("access_token", newToken(user));
        JSONObject userData = new JSONObject(true);
        userData.put("id", user.id);
        userData.put("nickname", user.nickname);
        answer.put("data", userData);
        return answer;
    }

    Object login(StubServer.Call call) {
        String name = call.get("name");
        String password = call.get("password");
        // The name is trimmed before lookup but the password is not, so the password must match
        // exactly.
        if (empty(name) || empty(password)) {
            return error("Enter your name and password.");
        }
        User user = findUser(name.trim());
        // An account made by a Facebook or Google sign-in has no password until changePassword, so
        // it can't log in here.
        if (user == null || user.password == null || !user.password.equals(password)) {
            return error("Wrong name or password.");
        }
        return loginAnswer(user, "Logged in.");
    }

    /**
     * vendor picks the id field: facebook uses facebookId and any other value uses googleId. A
     * known uid logs that account in; an unknown one creates an account.
     */
    Object loginThirdParty(StubServer.Call call, String vendor) {
        String uid = call.get("uid");
        // Google sends no token when the app asks for no ID token (no google.oauth.client_id in its manifest)
        if (empty(uid) || ("facebook".equals(vendor) && empty(call.get("access_token")))) {
            return error("The " + vendor + " sign-in was not completed.");
        }
        // The loop does not stop at a match. Third-party ids are set only when an account is
        // created below, so one uid belongs to at most one account per vendor.
        User found = null;
        for (User user : users.values()) {
            if (uid.equals("facebook".equals(vendor) ? user.facebookId : user.googleId)) {
                found = user;
            }
        }
        if (found == null) {
            String nickname = empty(call.get("name")) ? vendor + " user" : call.get("name").trim();
            String unique = nickname;
            // Makes the nickname unique by adding a number. If Ann is taken the next try is Ann 2,
            // then Ann 3, and so on until one is free.
            for (int n = 2; nicknameTaken(unique, null); n++) {
                unique = nickname + " " + n;
            }
            // The new account has no name and no password, so only the same vendor uid reaches it
            // until changePassword gives it both.
            found = newUser(null, null, unique);
            found.email = empty(call.get("email")) ? null : call.get("email");
            found.imageUrl = empty(call.get("profile_url")) ? null : call.get("profile_url");
            if ("facebook".equals(vendor)) {
                found.facebookId = uid;
            } else {
                found.googleId = uid;
            }
        }
        return loginAnswer(found, "Logged in.");
    }

    /**
     * The nickname doubles as the login name. The length rule applies to the untrimmed password;
     * the uniqueness check uses the trimmed nickname against all nicknames and names.
     */
    Object register(StubServer.Call call) {
        String nickname = call.get("nickname");
        String password = call.get("password");
        if (empty(nickname) || empty(password)) {
            return error("Enter a nickname and a password.");
        }
        nickname = nickname.trim();
        if (password.length() < 6) {
            return error("The password needs at least 6 characters.");
        }
        if (nicknameTaken(nickname, null)) {
            return error("This nickname is already taken.");
        }
        User user = newUser(nickname, password, nickname);
        JSONObject answer = success("Registered.");
        answer.put("access_token", newToken(user));
        return answer;
    }

    /**
     * Sends nothing. It only tells whether an account that has a password uses this email,
     * ignoring case; third-party accounts without a password are skipped.
     */
    Object findPassword(StubServer.Call call) {
        String email = call.get("email");
        if (empty(email)) {
            return error("Enter your email address.");
        }
        for (User user : users.values()) {
            if (email.trim().equalsIgnoreCase(user.email) && user.password != null) {
                return success("A mail to reset your password was sent to " + user.email + ".");
            }
        }
        return error("No account uses this email address.");
    }

    /**
     * No old password is asked for; being logged in is enough.
     */
    Object changePassword(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        String password = call.get("password");
        if (password == null || password.length() < 6) {
            return error("The password needs at least 6 characters.");
        }
        call.user.password = password;
        // The first time, this gives a third-party account a login name equal to its current
        // nickname, so login then works with that nickname and the new password. A later nickname
        // change leaves this name as it is.
        if (call.user.name == null) {
            call.user.name = call.user.nickname;
        }
        return success("Password changed.");
    }

    /**
     * Only the nickname changes; the login name stays the same.
     */
    Object updateNickname(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        String nickname = call.get("nickname");
        if (empty(nickname)) {
            return error("Enter a nickname.");
        }
        if (nicknameTaken(nickname.trim(), call.user)) {
            return error("This nickname is already taken.");
        }
        call.user.nickname = nickname.trim();
        return success("Nickname changed.");
    }

    /**
     * Either field may come alone. Gender is stored before the birthday is checked, so a good
     * gender with a bad birthday is saved even though the call answers with an error.
     */
    Object updateInfo(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        String gender = call.get("gender");
        String birthday = call.get("birthday");
        if (gender == null && birthday == null) {
            return error("Nothing to change.");
        }
        if (gender != null) {
            int value = call.getInt("gender", -1);
            if (value < 0 || value > 2) {
                return error("Unknown gender.");
            }
            call.user.gender = value;
        }
        if (birthday != null) {
            try {
                // The text must split on '-' into at least three numbers that form a real date.
                // 2000-02-30 and 2000-01 are refused, while 2000-1-5 passes and is stored as
                // written, not reformatted.
                String[] parts = birthday.trim().split("-");
                LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (RuntimeException e) {
                return error("The birthday must be a date like 2000-01-31.");
            }
            call.user.birthday = birthday.trim();
        }
        return success("Profile changed.");
    }

    /**
     * image is standard base64; a missing, malformed or empty one is refused. The stored name is
     * the user id, an underscore and the count of stored avatars plus one, as in 3_5.jpg. The map
     * only grows, so names don't repeat and old avatars stay reachable. The bytes are served as
     * image/jpeg whatever they hold.
     */
    Object uploadAvatar(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        byte[] image;
        try {
            image = Base64.getDecoder().decode(call.get("image") == null ? "" : call.get("image"));
        } catch (IllegalArgumentException e) {
            return error("The image could not be read.");
        }
        if (image.length == 0) {
            return error("The image could not be read.");
        }
        String name = call.user.id + "_" + (avatars.size() + 1) + ".jpg";
        avatars.put(name, image);
        call.user.imageUrl = call.base + "/avatars/" + name;
        JSONObject answer = success("Head image changed.");
        JSONObject imageData = new JSONObject(true);
        imageData.put("image_url", call.user.imageUrl);
        answer.put("data", imageData);
        return answer;
    }

    /**
     * An account without its own image gets rules.json's default_avatar, turned into an /images/
     * URL.
     */
    Object profile(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        User user = call.user;
        JSONObject answer = success();
        answer.put("error_code", 0);
        JSONObject profile = new JSONObject(true);
        profile.put("id", user.id);
        profile.put("nickname", user.nickname);
        profile.put("image_url", user.imageUrl != null ? user.imageUrl : imageUrl(call, rules.getString("default_avatar")));
        profile.put("facebook_id", user.facebookId);
        profile.put("google_id", user.googleId);
        profile.put("balance", user.balance);
        profile.put("is_vip", user.isVip);
        profile.put("gender", user.gender);
        profile.put("birthday", user.birthday);
        profile.put("email", user.email);
        answer.put("data", profile);
        return answer;
    }

    /**
     * Needs no login. Each item's image becomes an /images/ URL, and the other fields are copied
     * from my_center.json.
     */
    Object myCenter(StubServer.Call call) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < myCenter.size(); i++) {
            JSONObject source = myCenter.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("id", source.getIntValue("id"));
            item.put("image", imageUrl(call, source.getString("image")));
            item.put("title", source.getString("title"));
            item.put("description", source.getString("description"));
            item.put("click_url", source.getString("click_url"));
            item.put("update_time", source.getLongValue("update_time"));
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    /**
     * Also accepted without login, but only a logged-in call stores the token on its account; a
     * later call replaces it.
     */
    Object pushToken(StubServer.Call call) {
        String token = call.get("fcm_token");
        if (empty(token)) {
            return error("No push token.");
        }
        if (call.user != null) {
            call.user.pushToken = token;
        }
        JSONObject answer = success("Push token registered.");
        answer.put("data", "ok");
        answer.put("error_code", 0);
        return answer;
    }

    // ---- coins ----

    private void addCoins(User user, int amount, String title) {
        user.balance += amount;
        JSONObject record = new JSONObject(true);
        record.put("time", now());
        record.put("amount", amount);
        record.put("title", title);
        user.coinRecord.add(record);
    }

    /**
     * Days are UTC calendar dates. Signing in the day after the last sign-in continues the streak,
     * up to the number of daily_rewards; a gap, or a streak that has reached the last reward,
     * starts again at day 1. With 7 rewards and a day-3 sign-in yesterday, today is day 4 and pays
     * rewards[3]; the day after day 7 is day 1. A second call on the same day pays nothing and
     * answers status false with the current day.
     */
    Object signIn(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        User user = call.user;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        JSONArray rewards = rules.getJSONArray("daily_rewards");
        JSONObject reward = new JSONObject(true);
        JSONObject answer;
        if (today.toString().equals(user.lastSignDate)) {
            reward.put("day", user.signDays);
            reward.put("status", false);
            answer = success("You have already signed in today.");
        } else {
            boolean streak = today.minusDays(1).toString().equals(user.lastSignDate) && user.signDays < rewards.size();
            user.signDays = streak ? user.signDays + 1 : 1;
            user.lastSignDate = today.toString();
            int coins = rewards.getIntValue(user.signDays - 1);
            addCoins(user, coins, "Daily sign-in, day " + user.signDays);
            reward.put("day", user.signDays);
            reward.put("status", true);
            answer = success("Signed in: +" + coins + " coins.");
        }
        answer.put("data", reward);
        return answer;
    }

    /**
     * data holds the balance after the call, as a string. A free or already bought episode is
     * answered with success and charges nothing. Not enough coins answers ERROR_NOT_ENOUGH_COINS
     * and changes nothing.
     */
    Object buyEpisode(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        JSONObject episode = episodeById.get(call.getInt("episode_id", -1));
        if (episode == null) {
            return error("No such episode.");
        }
        int id = episode.getIntValue("id");
        int fee = episode.getIntValue("fee");
        JSONObject answer;
        if (fee <= 0) {
            answer = success("This episode is free.");
        } else if (call.user.boughtEpisodes.contains(id)) {
            answer = success("You already own this episode.");
        } else if (call.user.balance < fee) {
            return error("Not enough coins: this episode costs " + fee + " coins and you have " + call.user.balance + ".",
                    ERROR_NOT_ENOUGH_COINS);
        } else {
            call.user.boughtEpisodes.add(id);
            JSONObject comic = comicById.get(comicOfEpisode.get(id));
            // The coin-record title is the comic name, the episode index and the episode title, as
            // in Name 3: Title.
            addCoins(call.user, -fee, comic.getString("name") + " " + episode.getIntValue("index") + ": " + episode.getString("title"));
            answer = success("Bought for " + fee + " coins.");
        }
        answer.put("data", String.valueOf(call.user.balance));
        answer.put("error_code", 0);
        return answer;
    }

    /** No ad reward is ever recorded (the ad stand-ins never reward), so no episode is unlocked this way. */
    Object unlockEpisode(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        if (episodeById.get(call.getInt("episode_id", -1)) == null) {
            return error("No such episode.");
        }
        return error("This episode can't be unlocked with an ad. Buy it with coins.");
    }

    /**
     * Only the SKU ids go out here; the titles are shown by payPage.
     */
    Object paymentItems(StubServer.Call call) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < purchaseItems.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.put("item_id", purchaseItems.getJSONObject(i).getString("item_id"));
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    /** Google Play orders can't be checked here (the billing stand-in has none), so no order gives coins. */
    Object submitPurchase(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        // Both refusals carry ERROR_PURCHASE_UNVERIFIED, so the app gets the same code for an
        // incomplete order and an unverified one.
        if (empty(call.get("purchase_data")) || empty(call.get("signature"))) {
            return error("The order is incomplete.", ERROR_PURCHASE_UNVERIFIED);
        }
        return error("The order could not be verified with Google Play.", ERROR_PURCHASE_UNVERIFIED);
    }

    // ---- comics ----

    private JSONObject comic(StubServer.Call call) {
        // The comic named by the id parameter, or null when id is missing or unknown.
        return comicById.get(call.getInt("id", -1));
    }

    /**
     * Looks each tag id up in the channels' tag lists and joins the names with '/', so tags [3, 7]
     * named Action and Drama give Action/Drama. An id that no channel lists is left out.
     */
    private String tagNames(JSONObject comic) {
        StringBuilder names = new StringBuilder();
        JSONArray tags = comic.getJSONArray("tags");
        for (int i = 0; i < tags.size(); i++) {
            String name = tagName(tags.getIntValue(i));
            if (name != null) {
                names.append(names.length() > 0 ? "/" : "").append(name);
            }
        }
        return names.toString();
    }

    /**
     * Searches every channel's tags in order, and the first tag with this id wins. null means no
     * channel has it, which is how category rejects an id.
     */
    private String tagName(int tagId) {
        for (int i = 0; i < channels.size(); i++) {
            JSONArray tags = channels.getJSONObject(i).getJSONArray("tags");
            for (int j = 0; j < tags.size(); j++) {
                if (tags.getJSONObject(j).getIntValue("id") == tagId) {
                    return tags.getJSONObject(j).getString("name");
                }
            }
        }
        return null;
    }

    /**
     * Adds up the page files' byte lengths. File.length gives 0 for a file that doesn't exist, so
     * a missing page adds nothing.
     */
    private int pagesSize(JSONObject episode) {
        int size = 0;
        JSONArray pages = episode.getJSONArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            size += (int) pageFile(pages.getString(i)).length();
        }
        return size;
    }

    /**
     * fee_status is true only for a paid episode this caller bought, because buyEpisode never adds
     * free ones to boughtEpisodes. like_status reflects likeEpisode. Both are false without login.
     * The episode's image is the comic's cover.
     */
    private JSONObject episodeJson(StubServer.Call call, JSONObject comic, JSONObject episode) {
        int id = episode.getIntValue("id");
        JSONObject item = new JSONObject(true);
        item.put("index", episode.getIntValue("index"));
        item.put("episodes_id", id);
        item.put("title", episode.getString("title"));
        item.put("img_url", imageUrl(call, comic.getString("cover")));
        item.put("unlock_day", 0);
        item.put("fee", episode.getIntValue("fee"));
        item.put("fee_status", call.user != null && call.user.boughtEpisodes.contains(id));
        item.put("fee_status_lock", false);
        item.put("like_status", call.user != null && call.user.likedEpisodes.contains(id));
        item.put("created_at", episode.getIntValue("created_at"));
        item.put("is_support_ad_unlock", episode.getBooleanValue("is_support_ad_unlock"));
        item.put("is_18_prohibition", episode.getIntValue("is_18_prohibition"));
        item.put("size", pagesSize(episode));
        return item;
    }

    /**
     * new_chapter is the last element and first_episode the first element of the episodes array as
     * written in comics.json, not the highest or lowest index. like and watch counts are the live
     * ones. share_url is rules' share_url with the id appended directly, so a share_url ending in
     * /comic/ gives /comic/12.
     */
    Object comicDetail(StubServer.Call call) {
        JSONObject comic = comic(call);
        if (comic == null) {
            return error("No such comic.");
        }
        int id = comic.getIntValue("id");
        JSONArray episodes = comic.getJSONArray("episodes");
        JSONObject detail = new JSONObject(true);
        detail.put("id", id);
        detail.put("name", comic.getString("name"));
        detail.put("img_url", imageUrl(call, comic.getString("cover")));
        detail.put("big_img_url", imageUrl(call, comic.getString("big_cover")));
        detail.put("intro", comic.getString("intro"));
        detail.put("episodes_count", episodes.size());
        detail.put("status", comic.getIntValue("status"));
        detail.put("author", comic.getString("author"));
        detail.put("like_count", likeCounts.get(id));
        detail.put("tag_name", tagNames(comic));
        detail.put("watch_count", watchCounts.get(id));
        detail.put("share_url", rules.getString("share_url") + id);
        detail.put("updated_at", comic.getLongValue("updated_at"));
        detail.put("updatecycle_prompt_str", comic.getString("updatecycle_prompt_str"));
        detail.put("type", 1);
        detail.put("superscript_image", null);
        detail.put("new_chapter", episodes.isEmpty() ? null : episodeJson(call, comic, episodes.getJSONObject(episodes.size() - 1)));
        detail.put("first_episode", episodes.isEmpty() ? null : episodeJson(call, comic, episodes.getJSONObject(0)));
        detail.put("discount", -1);
        detail.put("packCount", 0);
        return success().fluentPut("data", detail);
    }

    /** id, start, end: the episodes whose index lies in start..end (both included). */
    Object episodes(StubServer.Call call) {
        JSONObject comic = comic(call);
        if (comic == null) {
            return error("No such comic.");
        }
        // Without start and end every episode is listed. The filter uses each episode's index
        // field, not its position in the array.
        int start = call.getInt("start", 0);
        int end = call.getInt("end", Integer.MAX_VALUE);
        JSONArray items = new JSONArray();
        JSONArray episodes = comic.getJSONArray("episodes");
        for (int i = 0; i < episodes.size(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            int index = episode.getIntValue("index");
            if (index >= start && index <= end) {
                items.add(episodeJson(call, comic, episode));
            }
        }
        return success().fluentPut("data", items);
    }

    /**
     * A paid episode needs login and ownership, and its page URLs carry the caller's page key,
     * which file checks; free pages use the key free. Every successful call, repeated or not, adds
     * one to the comic's watch count.
     */
    Object pictures(StubServer.Call call) throws IOException {
        int episodeId = call.getInt("episode_id", -1);
        JSONObject episode = episodeById.get(episodeId);
        if (episode == null) {
            return error("No such episode.");
        }
        String key = "free";
        if (episode.getIntValue("fee") > 0) {
            if (call.user == null) {
                return notLoggedIn();
            }
            if (!call.user.boughtEpisodes.contains(episodeId)) {
                return error("Buy this episode to read it.");
            }
            key = pageKey(call.user, episodeId);
        }
        JSONArray items = new JSONArray();
        JSONArray pages = episode.getJSONArray("pages");
        for (int i = 0; i < pages.size(); i++) {
            File file = pageFile(pages.getString(i));
            // Each page file is opened to read its PNG size, so every page the episode lists has
            // to exist on disk.
            int[] size = pngSize(file);
            JSONObject item = new JSONObject(true);
            item.put("image_url", call.base + "/pages/" + episodeId + "/" + key + "/" + (i + 1) + ".png");
            item.put("width", size[0]);
            item.put("height", size[1]);
            item.put("size", (int) file.length());
            items.add(item);
        }
        int comicId = comicOfEpisode.get(episodeId);
        watchCounts.put(comicId, watchCounts.get(comicId) + 1);
        return success().fluentPut("data", items);
    }

    /**
     * Keeps one key per user and episode: an existing pair's key is reused, so the page URLs stay
     * the same across calls. A new key is k followed by 16 hex characters from 8 random bytes. The
     * lookup walks every key made so far.
     */
    private String pageKey(User user, int episodeId) {
        for (Map.Entry<String, int[]> entry : pageKeys.entrySet()) {
            if (entry.getValue()[0] == user.id && entry.getValue()[1] == episodeId) {
                return entry.getKey();
            }
        }
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder key = new StringBuilder("k");
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        pageKeys.put(key.toString(), new int[]{user.id, episodeId});
        return key.toString();
    }

    /**
     * likedEpisodes is a set, so each user adds to the count only once per episode. The count is
     * kept per comic, so liking three episodes of one comic adds three. A repeated like still
     * answers Liked.
     */
    Object likeEpisode(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        int episodeId = call.getInt("episode_id", -1);
        if (!episodeById.containsKey(episodeId)) {
            return error("No such episode.");
        }
        if (call.user.likedEpisodes.add(episodeId)) {
            int comicId = comicOfEpisode.get(episodeId);
            likeCounts.put(comicId, likeCounts.get(comicId) + 1);
        }
        JSONObject answer = success("Liked.");
        answer.put("data", "ok");
        answer.put("error_code", 0);
        return answer;
    }

    /**
     * Works without login and stores user_id 0 in that case. feedbackPage's POST also goes through
     * here.
     */
    Object feedback(StubServer.Call call) {
        String content = call.get("content");
        if (empty(content)) {
            return error("Write something first.");
        }
        JSONObject feedback = new JSONObject(true);
        feedback.put("user_id", call.user != null ? call.user.id : 0);
        feedback.put("content", content);
        feedback.put("time", now());
        feedbacks.add(feedback);
        JSONObject answer = success("Thanks for your feedback.");
        answer.put("data", "ok");
        answer.put("error_code", 0);
        return answer;
    }

    /**
     * Lists every other comic, those of the same channel first, each group in comics.json order.
     * The list has no limit and is not paged.
     */
    Object alsoLikes(StubServer.Call call) {
        JSONObject comic = comic(call);
        if (comic == null) {
            return error("No such comic.");
        }
        List<JSONObject> same = new ArrayList<>();
        List<JSONObject> other = new ArrayList<>();
        for (JSONObject candidate : comicById.values()) {
            if (candidate != comic) {
                (candidate.getIntValue("channel") == comic.getIntValue("channel") ? same : other).add(candidate);
            }
        }
        same.addAll(other);
        JSONArray items = new JSONArray();
        for (JSONObject candidate : same) {
            JSONObject item = new JSONObject(true);
            item.put("id", candidate.getIntValue("id"));
            item.put("image_url", imageUrl(call, candidate.getString("cover")));
            item.put("title", candidate.getString("name"));
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    Object homePosters(StubServer.Call call) {
        JSONArray posters = home.getJSONArray("posters");
        JSONArray items = new JSONArray();
        for (int i = 0; i < posters.size(); i++) {
            JSONObject item = new JSONObject(true);
            item.put("image_url", imageUrl(call, posters.getJSONObject(i).getString("image")));
            item.put("link_url", posters.getJSONObject(i).getString("link_url"));
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    /**
     * Sections keep home.json order. A comic id with no comic is skipped, and list_num counts only
     * the comics kept.
     */
    Object homeLists(StubServer.Call call) {
        JSONArray sections = home.getJSONArray("sections");
        JSONArray lists = new JSONArray();
        for (int i = 0; i < sections.size(); i++) {
            JSONObject section = sections.getJSONObject(i);
            JSONArray comicIds = section.getJSONArray("comics");
            JSONArray cartoons = new JSONArray();
            for (int j = 0; j < comicIds.size(); j++) {
                JSONObject comic = comicById.get(comicIds.getIntValue(j));
                if (comic == null) {
                    continue;
                }
                JSONObject cartoon = new JSONObject(true);
                cartoon.put("title", comic.getString("name"));
                cartoon.put("img_url", imageUrl(call, comic.getString("cover")));
                cartoon.put("id", comic.getIntValue("id"));
                cartoon.put("url", "com.dailymanga://cartoon/" + comic.getIntValue("id"));
                cartoons.add(cartoon);
            }
            JSONObject list = new JSONObject(true);
            list.put("title", section.getString("title"));
            list.put("list_num", cartoons.size());
            list.put("more_link", section.getString("more_link"));
            list.put("ranking_status", section.getIntValue("ranking_status"));
            list.put("cartoon_data", cartoons);
            lists.add(list);
        }
        return success().fluentPut("data", lists);
    }

    /**
     * Answers version.json's fields as they are; no comparison with the caller's version is made
     * here.
     */
    Object appVersion(StubServer.Call call) {
        JSONObject answer = success(version.getString("message"));
        answer.put("version_code", version.getIntValue("version_code"));
        answer.put("url", version.getString("url"));
        return answer;
    }

    /** max_id: the notices with a larger id. */
    Object notices(StubServer.Call call) {
        // With no max_id, the default 0 returns every notice with a positive id.
        int maxId = call.getInt("max_id", 0);
        JSONArray items = new JSONArray();
        for (int i = 0; i < notices.size(); i++) {
            JSONObject notice = notices.getJSONObject(i);
            if (notice.getIntValue("id") > maxId) {
                JSONObject item = new JSONObject(true);
                item.put("id", notice.getIntValue("id"));
                item.put("title", notice.getString("title"));
                item.put("content", notice.getString("content"));
                item.put("url", notice.getString("url"));
                item.put("create_time", notice.getLongValue("create_time"));
                items.add(item);
            }
        }
        return success().fluentPut("data", items);
    }

    // ---- channels, category, search ----

    private static JSONObject idName(JSONObject source) {
        JSONObject item = new JSONObject(true);
        item.put("id", source.getIntValue("id"));
        item.put("name", source.getString("name"));
        return item;
    }

    Object channels(StubServer.Call call) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < channels.size(); i++) {
            items.add(idName(channels.getJSONObject(i)));
        }
        return success().fluentPut("data", items);
    }

    /**
     * Only each tag's id and name go out.
     */
    Object channelTags(StubServer.Call call) {
        int channelId = call.getInt("channel_id", -1);
        for (int i = 0; i < channels.size(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            if (channel.getIntValue("id") == channelId) {
                JSONArray items = new JSONArray();
                JSONArray tags = channel.getJSONArray("tags");
                for (int j = 0; j < tags.size(); j++) {
                    items.add(idName(tags.getJSONObject(j)));
                }
                return success().fluentPut("data", items);
            }
        }
        return error("No such channel.");
    }

    /**
     * like_count and watch_count are the live counts, not the values in comics.json.
     */
    private JSONObject categoryItem(StubServer.Call call, JSONObject comic) {
        int id = comic.getIntValue("id");
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        item.put("title", comic.getString("name"));
        item.put("author", comic.getString("author"));
        item.put("img_url", imageUrl(call, comic.getString("cover")));
        item.put("like_count", likeCounts.get(id));
        item.put("watch_count", watchCounts.get(id));
        item.put("update_time", comic.getIntValue("updated_at"));
        item.put("status", comic.getIntValue("status"));
        item.put("episodes_count", comic.getJSONArray("episodes").size());
        item.put("cover_top_left_icon_url", null);
        item.put("title_icon_url", null);
        item.put("reward_rice", 0);
        item.put("superscript_image", null);
        item.put("update_prompt_str", comic.getString("updatecycle_prompt_str"));
        item.put("type", 1);
        return item;
    }

    /** channel_id: a sub-tag id (the comics with that tag) or a channel id (the channel's comics); page, size. */
    Object category(StubServer.Call call) {
        // An id that matches a channel is read as a channel, even if a tag has the same id.
        int id = call.getInt("channel_id", -1);
        boolean isChannel = false;
        for (int i = 0; i < channels.size(); i++) {
            isChannel |= channels.getJSONObject(i).getIntValue("id") == id;
        }
        if (!isChannel && tagName(id) == null) {
            return error("No such category.");
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject comic : comicById.values()) {
            // A channel lists the comics whose channel field is that id; a tag lists the comics
            // whose tags array holds it. The result is then paged.
            if (isChannel ? comic.getIntValue("channel") == id : comic.getJSONArray("tags").contains(id)) {
                all.add(categoryItem(call, comic));
            }
        }
        return success().fluentPut("data", new JSONArray(new ArrayList<Object>(page(all, call))));
    }

    private JSONObject searchItem(StubServer.Call call, JSONObject comic) {
        int id = comic.getIntValue("id");
        JSONObject item = new JSONObject(true);
        item.put("id", id);
        item.put("title", comic.getString("name"));
        item.put("img_url", imageUrl(call, comic.getString("cover")));
        item.put("like_count", likeCounts.get(id));
        item.put("watch_count", watchCounts.get(id));
        item.put("status", comic.getIntValue("status"));
        item.put("episodes_count", comic.getJSONArray("episodes").size());
        return item;
    }

    /** keyword (in the name, author or tags, any case), page, size; recommend_data: the most watched others. */
    Object search(StubServer.Call call) {
        // A missing or blank keyword matches nothing, so data is empty and every comic becomes a
        // candidate for recommend_data.
        String keyword = call.get("keyword") == null ? "" : call.get("keyword").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject comic : comicById.values()) {
            String text = (comic.getString("name") + " " + comic.getString("author") + " " + tagNames(comic)).toLowerCase(Locale.ROOT);
            (!keyword.isEmpty() && text.contains(keyword) ? found : others).add(comic);
        }
        // The others are sorted by live watch count, highest first. Collections.sort is stable, so
        // ties keep comics.json order. recommend_data takes the first three and is not paged,
        // unlike data.
        Collections.sort(others, (a, b) -> watchCounts.get(b.getIntValue("id")) - watchCounts.get(a.getIntValue("id")));
        JSONArray data = new JSONArray();
        for (JSONObject comic : page(found, call)) {
            data.add(searchItem(call, comic));
        }
        JSONArray recommend = new JSONArray();
        for (int i = 0; i < others.size() && i < 3; i++) {
            recommend.add(searchItem(call, others.get(i)));
        }
        JSONObject answer = success();
        answer.put("data", data);
        answer.put("recommend_data", recommend);
        return answer;
    }

    // ---- comments ----

    private Comment newComment(int comicId, int userId, int type, int parentId, String content, long createdAt) {
        Comment comment = new Comment();
        comment.id = nextCommentId++;
        comment.comicId = comicId;
        comment.userId = userId;
        comment.type = type;
        comment.parentId = parentId;
        comment.content = content;
        comment.createdAt = createdAt;
        comments.put(comment.id, comment);
        return comment;
    }

    /**
     * Scans every comment. Replies come out in id order, so the oldest comes first.
     */
    private List<Comment> repliesOf(Comment comment) {
        List<Comment> replies = new ArrayList<>();
        for (Comment reply : comments.values()) {
            if (reply.type == 2 && reply.parentId == comment.id) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /**
     * An unknown user id gives an empty nickname rather than failing.
     */
    private String nicknameOf(int userId) {
        User user = users.get(userId);
        return user != null ? user.nickname : "";
    }

    /**
     * Falls back to rules' default_avatar when the user has no image or the id is unknown.
     */
    private String avatarOf(StubServer.Call call, int userId) {
        User user = users.get(userId);
        return user != null && user.imageUrl != null ? user.imageUrl : imageUrl(call, rules.getString("default_avatar"));
    }

    /** id (comic), page, size: the comic's comments, newest first. */
    Object comments(StubServer.Call call) {
        JSONObject comic = comic(call);
        if (comic == null) {
            return error("No such comic.");
        }
        List<Comment> all = new ArrayList<>();
        for (Comment comment : comments.values()) {
            if (comment.type == 1 && comment.comicId == comic.getIntValue("id")) {
                // Adding each match at the front reverses the id order, so the newest comes first.
                // The order follows ids, not created_at, so seed comments keep their file order
                // reversed whatever their times.
                all.add(0, comment);
            }
        }
        JSONArray items = new JSONArray();
        for (Comment comment : page(all, call)) {
            JSONObject item = new JSONObject(true);
            item.put("id", comment.id);
            item.put("nickname", nicknameOf(comment.userId));
            item.put("image_url", avatarOf(call, comment.userId));
            item.put("content", comment.content);
            item.put("type", 1);
            item.put("created_at", comment.createdAt);
            item.put("comment_count", repliesOf(comment).size());
            item.put("like_count", comment.likes.size());
            item.put("is_like", call.user != null && comment.likes.contains(call.user.id) ? 1 : 0);
            item.put("user_id", comment.userId);
            item.put("label_image", null);
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    /**
     * reply_count means different things by type: for a comment it counts its type 2 replies, and
     * for a reply it counts the answers in its subReplies. reply_data lists subReplies with the
     * answered user's nickname.
     */
    private JSONObject detailItem(StubServer.Call call, Comment comment) {
        JSONObject item = new JSONObject(true);
        item.put("id", comment.id);
        item.put("type", comment.type);
        item.put("user_id", comment.userId);
        item.put("head_icon", avatarOf(call, comment.userId));
        item.put("nickname", nicknameOf(comment.userId));
        item.put("content", comment.content);
        item.put("like_count", comment.likes.size());
        item.put("reply_count", comment.type == 1 ? repliesOf(comment).size() : comment.subReplies.size());
        item.put("is_like", call.user != null && comment.likes.contains(call.user.id) ? 1 : 0);
        item.put("is_author", call.user != null && call.user.id == comment.userId ? 1 : 0);
        item.put("created_at", comment.createdAt);
        JSONArray replyData = new JSONArray();
        for (JSONObject sub : comment.subReplies) {
            JSONObject reply = new JSONObject(true);
            reply.put("user_id", sub.getIntValue("user_id"));
            reply.put("nickname", nicknameOf(sub.getIntValue("user_id")));
            reply.put("content", sub.getString("content"));
            reply.put("be_reply_nickname", nicknameOf(sub.getIntValue("be_reply_user_id")));
            replyData.add(reply);
        }
        item.put("reply_data", replyData);
        return item;
    }

    /** comment_id, page, size: the comment followed by its replies (oldest first), paged as one list. */
    Object commentDetail(StubServer.Call call) {
        Comment comment = comments.get(call.getInt("comment_id", -1));
        // Only a top-level comment can be opened; a reply's id gets the deleted answer.
        if (comment == null || comment.type != 1) {
            return error("This comment was deleted.");
        }
        List<Comment> all = new ArrayList<>();
        all.add(comment);
        // The comment takes the first slot of page 1. With size 10 that page holds the comment and
        // 9 replies, and page 2 starts at the 10th reply.
        all.addAll(repliesOf(comment));
        JSONArray items = new JSONArray();
        for (Comment item : page(all, call)) {
            items.add(detailItem(call, item));
        }
        return success().fluentPut("data", items);
    }

    private static JSONObject postAnswer(String message, String data) {
        JSONObject answer = success(message);
        answer.put("data", data);
        answer.put("error_code", 0);
        return answer;
    }

    Object sendComment(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        JSONObject comic = comic(call);
        if (comic == null) {
            return error("No such comic.");
        }
        if (empty(call.get("content"))) {
            return error("Write something first.");
        }
        // Content is stored trimmed, with the current time. data is the new comment's id as a
        // string.
        Comment comment = newComment(comic.getIntValue("id"), call.user.id, 1, 0, call.get("content").trim(), now());
        return postAnswer("Comment sent.", String.valueOf(comment.id));
    }

    /**
     * comment_id, content: a reply to the comment. With reply_user_id: an answer to that user, added to the reply
     * data of the comment or reply comment_id names.
     */
    Object reply(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        Comment target = comments.get(call.getInt("comment_id", -1));
        if (target == null) {
            return error("This comment was deleted.");
        }
        if (empty(call.get("content"))) {
            return error("Write something first.");
        }
        String content = call.get("content").trim();
        // Without reply_user_id the reply becomes its own type 2 comment, and its target must be a
        // top-level comment.
        if (call.get("reply_user_id") == null) {
            if (target.type != 1) {
                return error("Only a comment can get a reply this way.");
            }
            Comment reply = newComment(target.comicId, call.user.id, 2, target.id, content, now());
            return postAnswer("Reply sent.", String.valueOf(reply.id));
        }
        // With reply_user_id the target may be a comment or a reply. The answer is kept inside the
        // target's subReplies, and data is the target's id because the answer gets none of its
        // own.
        int replyUserId = call.getInt("reply_user_id", -1);
        if (!users.containsKey(replyUserId)) {
            return error("No such user.");
        }
        JSONObject sub = new JSONObject(true);
        sub.put("user_id", call.user.id);
        sub.put("content", content);
        sub.put("be_reply_user_id", replyUserId);
        target.subReplies.add(sub);
        return postAnswer("Reply sent.", String.valueOf(target.id));
    }

    /** type (1 comment, 2 reply), id */
    Object likeComment(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        Comment comment = comments.get(call.getInt("id", -1));
        // type must match the comment's own type, with 1 as the default; a mismatch gets the
        // deleted answer.
        if (comment == null || comment.type != call.getInt("type", 1)) {
            return error("This comment was deleted.");
        }
        // A second like from the same user changes nothing; data is the like count after the call.
        comment.likes.add(call.user.id);
        return postAnswer("Liked.", String.valueOf(comment.likes.size()));
    }

    /** type (1 comment, 2 reply), id: only the writer may delete; a comment goes with its replies. */
    Object deleteComment(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        Comment comment = comments.get(call.getInt("id", -1));
        if (comment == null || comment.type != call.getInt("type", 1)) {
            return error("This comment was deleted.");
        }
        if (comment.userId != call.user.id) {
            return error("Only the writer can delete this comment.");
        }
        if (comment.type == 1) {
            for (Comment reply : repliesOf(comment)) {
                comments.remove(reply.id);
            }
        }
        comments.remove(comment.id);
        return postAnswer("Deleted.", String.valueOf(comment.id));
    }

    // ---- favorites ----

    /**
     * data: "id:1:type:modifyTime," per favorite changed on the device (type -1 = removed there). A change newer than
     * the server's wins. The answer's data lists every favorite the server then holds as "id:1:modifyTime,".
     */
    Object mergeFavorites(StubServer.Call call) {
        if (call.user == null) {
            return notLoggedIn();
        }
        String payload = call.get("data") == null ? "" : call.get("data");
        Map<Integer, Long> favorites = call.user.favorites;
        // A blank or short entry, one with non-numbers, or one naming an unknown comic is skipped.
        // The second field is never read.
        for (String entry : payload.split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length < 4) {
                continue;
            }
            int id;
            int type;
            long modifyTime;
            try {
                id = Integer.parseInt(parts[0]);
                type = Integer.parseInt(parts[2]);
                modifyTime = Long.parseLong(parts[3]);
            } catch (NumberFormatException e) {
                continue;
            }
            if (!comicById.containsKey(id)) {
                continue;
            }
            Long known = favorites.get(id);
            // A removal wins when its time is the same as or newer than the server's, and removing
            // one the server lacks does nothing; an addition needs a strictly newer time. With
            // comic 5 held at 100: 5:1:-1:100 removes it, 5:1:1:100 leaves it, and 5:1:1:120 moves
            // it to 120.
            if (type == -1) {
                if (known != null && known <= modifyTime) {
                    favorites.remove(id);
                }
            } else if (known == null || known < modifyTime) {
                favorites.put(id, modifyTime);
            }
        }
        // The answer lists favorites in the order they were first added. Updating a time keeps the
        // entry's place in the LinkedHashMap, while a removal followed by a new add puts it last.
        StringBuilder data = new StringBuilder();
        for (Map.Entry<Integer, Long> favorite : favorites.entrySet()) {
            data.append(favorite.getKey()).append(":1:").append(favorite.getValue()).append(",");
        }
        return success().fluentPut("data", data.toString());
    }

    /**
     * ids is a comma list. Its order is kept, so favorites answers in the asked order and repeats
     * an id that is asked twice.
     */
    private List<Integer> ids(StubServer.Call call) {
        List<Integer> ids = new ArrayList<>();
        String text = call.get("ids") == null ? "" : call.get("ids");
        for (String part : text.split(",")) {
            try {
                ids.add(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                // an empty part (trailing comma) or junk is skipped
            }
        }
        return ids;
    }

    /**
     * The asked comics that exist: id, episode count and update time; with info also name, author, cover and status.
     */
    Object favorites(StubServer.Call call, boolean info) {
        JSONArray items = new JSONArray();
        for (int id : ids(call)) {
            JSONObject comic = comicById.get(id);
            if (comic == null) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("id", id);
            if (info) {
                item.put("name", comic.getString("name"));
                item.put("author", comic.getString("author"));
                item.put("img_url", imageUrl(call, comic.getString("cover")));
                item.put("status", comic.getIntValue("status"));
            }
            item.put("episodes_count", comic.getJSONArray("episodes").size());
            item.put("updated_at", comic.getLongValue("updated_at"));
            items.add(item);
        }
        return success().fluentPut("data", items);
    }

    // ---- configuration, tracking, push messages, family apps, points ----

    Object appConfiguration(StubServer.Call call) {
        JSONObject answer = success();
        // The file's keys are copied after status and message, so a status or message key in
        // app_configuration.json replaces them.
        answer.putAll(appConfiguration);
        return answer;
    }

    Object track(StubServer.Call call, String kind) {
        if (empty(call.get("timestamp"))) {
            return error("The report has no timestamp.");
        }
        JSONObject event = new JSONObject(true);
        event.put("kind", kind);
        // Every call parameter except token is kept, after kind, so a parameter named kind
        // replaces it. data is the number of events stored so far.
        event.putAll(call.params);
        event.remove("token");
        trackEvents.add(event);
        return postAnswer("Reported.", String.valueOf(trackEvents.size()));
    }

    /** min_id, package_name: the first push message with a larger id (data null when there is none). */
    Object pushMessages(StubServer.Call call) {
        int minId = call.getInt("min_id", -1);
        JSONObject found = null;
        // Takes the first match in push_messages.json order. That is the smallest larger id only
        // when the file lists ids in ascending order.
        for (int i = 0; i < pushMessages.size() && found == null; i++) {
            JSONObject message = pushMessages.getJSONObject(i);
            if (message.getIntValue("id") > minId) {
                found = new JSONObject(true);
                found.put("id", message.getIntValue("id"));
                found.put("title", message.getString("title"));
                found.put("description", message.getString("description"));
                found.put("image_url", imageUrl(call, message.getString("image")));
                found.put("click_url", message.getString("click_url"));
            }
        }
        return success().fluentPut("data", found);
    }

    Object familyApps(StubServer.Call call) {
        JSONArray source = familyApps.getJSONArray("apps");
        // Apps whose package_names include the caller's package_name are left out; without
        // package_name all are listed. The list goes under apps rather than data.
        String own = call.get("package_name");
        JSONArray apps = new JSONArray();
        for (int i = 0; i < source.size(); i++) {
            JSONObject app = source.getJSONObject(i);
            if (own != null && app.getJSONArray("package_names").contains(own)) {
                continue;
            }
            JSONObject item = new JSONObject(true);
            item.put("title", app.getString("title"));
            item.put("url", app.getString("url"));
            item.put("target", app.getString("target"));
            item.put("icon_url", imageUrl(call, app.getString("icon")));
            item.put("installed_icon_url", imageUrl(call, app.getString("installed_icon")));
            item.put("package_names", app.getJSONArray("package_names"));
            apps.add(item);
        }
        JSONObject answer = success();
        answer.put("apps", apps);
        return answer;
    }

    Object familySuggestions(StubServer.Call call) {
        // Every suggestion is listed, with no filtering by caller, under items rather than data.
        JSONArray source = familyApps.getJSONArray("suggestions");
        JSONArray items = new JSONArray();
        for (int i = 0; i < source.size(); i++) {
            JSONObject suggestion = source.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("title", suggestion.getString("title"));
            item.put("description", suggestion.getString("description"));
            item.put("url", suggestion.getString("url"));
            item.put("target", suggestion.getString("target"));
            item.put("image_url", imageUrl(call, suggestion.getString("image")));
            items.add(item);
        }
        JSONObject answer = success();
        answer.put("items", items);
        return answer;
    }

    /**
     * data: base64(JSON {user_id, task_id, app_id}) + "." + signature, s: time. The signature is the hex
     * HMAC-SHA256 of the JSON text followed by s, keyed with the secret the app shares (SecurityUtils.sign).
     * Recorded; gives no coins.
     */
    Object taskEvent(StubServer.Call call) throws Exception {
        String data = call.get("data");
        JSONObject event;
        String raw;
        try {
            // A missing data, one without a dot, or bad base64 or JSON throws inside the try and
            // gives the read error.
            String encoded = data.substring(0, data.indexOf('.'));
            raw = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
            event = JSON.parseObject(raw);
        } catch (RuntimeException e) {
            return error("The task event could not be read.");
        }
        // The signature is recomputed over the decoded JSON text followed by s and compared, case
        // included, with the lowercase hex after the dot.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("comic-app-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        for (byte b : mac.doFinal((raw + call.get("s")).getBytes(StandardCharsets.UTF_8))) {
            signature.append(String.format("%02x", b & 0xff));
        }
        if (!signature.toString().equals(data.substring(data.indexOf('.') + 1))) {
            return error("The task event is not signed.");
        }
        if (event == null || !event.containsKey("task_id")) {
            return error("The task event could not be read.");
        }
        // The event is stored with s as its time. No coins are added, and the answer's message
        // comes from rules' point_task_message.
        event.put("time", call.get("s"));
        taskEvents.add(event);
        JSONObject result = new JSONObject(true);
        result.put("show_toast", true);
        result.put("message", rules.getString("point_task_message"));
        return success().fluentPut("data", result);
    }

    // ---- web pages ----

    private static String html(String text) {
        // & is replaced first so that the entities added after it are not escaped again: a<b&c
        // gives a&lt;b&amp;c.
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Page template(String name, Map<String, String> values) throws IOException {
        // Reads the template from web/ on every call. Each {{key}} is replaced with its value as
        // given, so callers escape values first; a placeholder with no value stays in the page.
        String text = read("web/" + name);
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("{{" + value.getKey() + "}}", value.getValue());
        }
        return new Page(text);
    }

    /** product_info: {sku: price} from the app; each item links to com.example.reader://payment/SKU. */
    Object payPage(StubServer.Call call) throws IOException {
        JSONObject prices = null;
        try {
            // A product_info that is missing or not a JSON object leaves every price empty.
            prices = call.get("product_info") == null ? null : JSON.parseObject(call.get("product_info"));
        } catch (RuntimeException e) {
            prices = null;
        }
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < purchaseItems.size(); i++) {
            JSONObject item = purchaseItems.getJSONObject(i);
            String sku = item.getString("item_id");
            // A SKU that the app gave no price for shows an empty price.
            String price = prices != null && prices.getString(sku) != null ? prices.getString(sku) : "";
            items.append("<li><a id=\"").append(html(sku)).append("\" href=\"com.example.reader://payment/").append(html(sku))
                    .append("\">").append(html(item.getString("title"))).append("</a> <span class=\"price\">")
                    .append(html(price)).append("</span></li>\n");
        }
        Map<String, String> values = new HashMap<>();
        values.put("items", items.toString());
        // Without login the balance shows '-'.
        values.put("balance", call.user != null ? String.valueOf(call.user.balance) : "-");
        return template("pay.html", values);
    }

    Object clausePage(StubServer.Call call) throws IOException {
        return template("clause.html", new HashMap<String, String>());
    }

    /** GET: the form; POST content: stores the feedback and thanks. */
    Object feedbackPage(StubServer.Call call) throws IOException {
        Map<String, String> values = new HashMap<>();
        String message = "";
        if ("POST".equals(call.method)) {
            // A POST goes through feedback, so the page shows either its thanks or its error
            // message.
            JSONObject answer = (JSONObject) feedback(call);
            message = answer.getString("message");
        }
        values.put("message", html(message));
        values.put("token", html(call.get("token")));
        return template("feedback.html", values);
    }

    Object rechargeRecordPage(StubServer.Call call) throws IOException {
        Map<String, String> values = new HashMap<>();
        StringBuilder rows = new StringBuilder();
        if (call.user == null) {
            rows.append("<tr><td colspan=\"3\">Please log in to see your coin record.</td></tr>\n");
        } else if (call.user.coinRecord.isEmpty()) {
            rows.append("<tr><td colspan=\"3\">No coins earned or spent yet.</td></tr>\n");
        } else {
            // Walks the record backwards so the newest entry comes first.
            for (int i = call.user.coinRecord.size() - 1; i >= 0; i--) {
                JSONObject record = call.user.coinRecord.get(i);
                // time is in seconds, and dividing by 86400 gives the UTC day, so 172800 shows as
                // 1970-01-03. A gain gets a leading +, while a spend already carries its minus
                // sign.
                rows.append("<tr><td>").append(LocalDate.ofEpochDay(record.getLongValue("time") / 86400))
                        .append("</td><td>").append(html(record.getString("title"))).append("</td><td>")
                        .append(record.getIntValue("amount") > 0 ? "+" : "").append(record.getIntValue("amount"))
                        .append("</td></tr>\n");
            }
        }
        values.put("rows", rows.toString());
        values.put("balance", call.user != null ? String.valueOf(call.user.balance) : "-");
        return template("recharge_record.html", values);
    }
}
