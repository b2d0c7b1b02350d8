/*
 * Builds the account requests for the server and sends them through RequestExecutor. Most calls
 * pass the caller's ResponseCallback straight through with a fixed request code. findPassword and
 * changePassword instead post the parsed answer, or a RequestError, to an EventBus. request()
 * attaches the session token and the form body. uploadAvatar first reads and Base64-encodes the
 * file, and answers the callback directly when that fails.
 */
package com.sysato.comic.logics;

import android.util.Base64;

import com.sysato.comic.constants.AppConstants;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.ChangeImageResult;
import com.sysato.comic.models.LoginResult;
import com.sysato.comic.models.PostResult;
import com.sysato.comic.models.RegisterResult;
import com.sysato.comic.models.UserSession;
import com.bravovio.util.BodyEncoder;
import com.bravovio.util.ParamBuilder;
import com.bravovio.web.ApiResponse;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestError;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Account calls of the comic server: login, register, password and profile changes. Like ComicApi, every request
 * carries the query "token" when a user is logged in and sends its fields as a form body.
 */
public class PassportApi {
    // ---- server paths (all POST) ----
    /** name, password -> LoginResult {status, message, access_token, data} */
    public static final String PATH_LOGIN = ComicApi.API_BASE + "/passport/login";
    /** email, uid, name, profile_url, access_token, expire_at -> LoginResult */
    public static final String PATH_LOGIN_FACEBOOK = ComicApi.API_BASE + "/passport/login_facebook";
    /** uid, name, profile_url, email, access_token -> LoginResult */
    public static final String PATH_LOGIN_GOOGLE = ComicApi.API_BASE + "/passport/login_google";
    /** nickname, password -> RegisterResult {status, message, access_token} */
    public static final String PATH_REGISTER = ComicApi.API_BASE + "/passport/register";
    /** email -> PostResult {status, message} */
    public static final String PATH_FIND_PASSWORD = ComicApi.API_BASE + "/passport/find_password";
    /** password (the new one) -> PostResult {status, message} */
    public static final String PATH_CHANGE_PASSWORD = ComicApi.API_BASE + "/passport/change_password";
    /** nickname -> PostResult {status, message} */
    public static final String PATH_UPDATE_NICKNAME = ComicApi.API_BASE + "/user/update_nickname";
    /** gender or birthday ("y-m-d"), one of them per call -> PostResult {status, message} */
    public static final String PATH_UPDATE_USER_INFO = ComicApi.API_BASE + "/user/update_info";
    /** image (JPEG bytes, Base64) -> ChangeImageResult {status, data: {image_url}} */
    public static final String PATH_UPLOAD_AVATAR = ComicApi.API_BASE + "/user/upload_avatar";

    /**
     * The answer is parsed as LoginResult and reported under REQUEST_LOGIN, the same code the
     * Facebook and Google logins use, so one handler can serve all three.
     */
    public static void login(String user, String password, ResponseCallback callback) {
        execute(PATH_LOGIN, ParamBuilder.create().put("name", user).put("password", password), LoginResult.class,
                callback, AppConstants.REQUEST_LOGIN);
    }

    /**
     * Sends the Facebook account fields and token; expireAt goes into the form as the number
     * given.
     */
    public static void loginWithFacebook(String email, String uid, String name, String profileUrl, String token, long expireAt,
                                         ResponseCallback callback) {
        execute(PATH_LOGIN_FACEBOOK, ParamBuilder.create().put("email", email).put("uid", uid).put("name", name)
                .put("profile_url", profileUrl).put("access_token", token).put("expire_at", expireAt), LoginResult.class,
                callback, AppConstants.REQUEST_LOGIN);
    }

    /**
     * Same answer type and request code as the password login, but with Google's field set, which
     * has no expiry.
     */
    public static void loginWithGoogle(String uid, String name, String profileUrl, String email, String token,
                                       ResponseCallback callback) {
        execute(PATH_LOGIN_GOOGLE, ParamBuilder.create().put("uid", uid).put("name", name).put("profile_url", profileUrl)
                .put("email", email).put("access_token", token), LoginResult.class, callback, AppConstants.REQUEST_LOGIN);
    }

    /**
     * The answer is parsed as RegisterResult and reported under REQUEST_REGISTER.
     */
    public static void register(String nickname, String password, ResponseCallback callback) {
        execute(PATH_REGISTER, ParamBuilder.create().put("nickname", nickname).put("password", password), RegisterResult.class,
                callback, AppConstants.REQUEST_REGISTER);
    }

    /**
     * The answer goes to the bus, not to a callback; see post() for what a failed request posts.
     */
    public static void findPassword(String email, EventBus bus) {
        post(PATH_FIND_PASSWORD, ParamBuilder.create().put("email", email), bus);
    }

    /**
     * Only the new password is sent; the server identifies the user through the token query that
     * request() adds.
     */
    public static void changePassword(String newPassword, EventBus bus) {
        post(PATH_CHANGE_PASSWORD, ParamBuilder.create().put("password", newPassword), bus);
    }

    public static void updateNickname(String nickname, ResponseCallback callback) {
        execute(PATH_UPDATE_NICKNAME, ParamBuilder.create().put("nickname", nickname), PostResult.class, callback,
                AppConstants.REQUEST_UPDATE_NICKNAME);
    }

    /**
     * Shares the update_info path and request code with updateBirthday, so the handler cannot tell
     * the two apart by code alone.
     */
    public static void updateGender(int gender, ResponseCallback callback) {
        execute(PATH_UPDATE_USER_INFO, ParamBuilder.create().put("gender", gender), PostResult.class, callback,
                AppConstants.REQUEST_UPDATE_USER_INFO);
    }

    /**
     * birthday is sent as given; the path's note expects "y-m-d".
     */
    public static void updateBirthday(String birthday, ResponseCallback callback) {
        execute(PATH_UPDATE_USER_INFO, ParamBuilder.create().put("birthday", birthday), PostResult.class, callback,
                AppConstants.REQUEST_UPDATE_USER_INFO);
    }

    /**
     * A file that cannot be read answers at once with no data.
     */
    public static void uploadAvatar(File file, ResponseCallback callback) {
        // The whole file is held in memory twice, once as bytes and once as Base64 text, before
        // the request is built.
        String image;
        try {
            // NO_WRAP keeps the Base64 text on one line, so the form body carries no line breaks.
            image = Base64.encodeToString(readFile(file), Base64.NO_WRAP);
        } catch (IOException e) {
            if (callback != null) {
                // Keeps the callback contract on a read failure: the callback still gets an
                // ApiResponse, under the same request code, with null data, as a failed request
                // would give.
                callback.onResult(new ApiResponse(AppConstants.REQUEST_CHANGE_HEAD_IMAGE, null, null));
            }
            return;
        }
        // Reached only after the file was read; the encoded image is the form's only field.
        execute(PATH_UPLOAD_AVATAR, ParamBuilder.create().put("image", image), ChangeImageResult.class, callback,
                AppConstants.REQUEST_CHANGE_HEAD_IMAGE);
    }

    /**
     * Reads the file to the end in 8 KB chunks; a FileNotFoundException from opening it is an
     * IOException, so uploadAvatar handles it the same way.
     */
    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // A read returns -1 at end of stream; this loop also stops on 0, which a blocking
            // FileInputStream does not return for a non-empty buffer.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The finally closes the stream on both success and a read error; the IOException
            // still reaches the caller.
            in.close();
        }
    }

    /**
     * Every account call is a POST. The token goes in the query, the fields in a form body encoded
     * from the ParamBuilder map.
     */
    private static HttpRequest request(String url, ParamBuilder params) {
        HttpRequest request = HttpRequest.post(url);
        String token = UserSession.getInstance().token;
        // Logged out, with a null or empty token, the request carries no token query at all, not
        // an empty one.
        if (token != null && !token.isEmpty()) {
            request.addQuery("token", token);
        }
        return request.setBody(BodyEncoder.encode(params.toMap()));
    }

    /**
     * No extras are attached, so the callback's ApiResponse carries only the request code.
     */
    private static void execute(String url, ParamBuilder params, Class<?> cls, ResponseCallback callback, int requestType) {
        RequestExecutor.execute(request(url, params), cls, callback, requestType, null);
    }

    /**
     * Unlike execute(), the request is sent with request code 0, so a RequestError posted from
     * here always carries code 0.
     */
    private static void post(String url, ParamBuilder params, final EventBus bus) {
        RequestExecutor.execute(request(url, params), PostResult.class, new ResponseCallback() {
            @Override
            public void onResult(ApiResponse response) {
                // With no bus, the answer is dropped after the request has already run.
                if (bus == null) {
                    return;
                }
                if (response.data != null) {
                    // Any parsed answer is posted as data, whether its status is success or error;
                    // the subscriber must check the status.
                    bus.post(response.data);
                } else {
                    // A missing answer becomes a NETWORK_ERROR RequestError with no extras.
                    bus.post(new RequestError(response.requestType, AppConstants.NETWORK_ERROR, null, null));
                }
            }
        }, 0, null);
    }
}
