/*
 * Process-wide holder of the signed-in user's identity, token and profile, mirrored into
 * UserPrefs. Callers get the one instance through getInstance and fill it with loadFromPrefs. They
 * then change it with updateFromProfile, setToken, clearImageUrl or clear, each of which writes
 * back to UserPrefs so the stored copy follows the in-memory one. Login status comes only from
 * whether the token is non-empty.
 */
package com.sysato.comic.models;

import android.content.Context;
import android.text.TextUtils;

import com.sysato.comic.logics.UserPrefs;

public class UserSession {
    public int userId;
    public int balance;
    public String token;
    public String nickname;
    public String imageUrl;
    /**
     * -1 means no gender is known; clear resets it to this value.
     */
    public int gender = -1; // 性别
    public String birthday; // 生日
    public String email;

    public String facebookId;
    public String googleId;

    /**
     * Created on the first getInstance call, inside a lock on the class.
     */
    private static UserSession g_Instance;

    public static UserSession getInstance() {
        if (g_Instance == null) {
            synchronized (UserSession.class) {
                if (g_Instance == null) {
                    g_Instance = new UserSession();
                }
            }
        }

        return g_Instance;
    }

    /**
     * Overwrites every field from UserPrefs, so call it before relying on the session after
     * process start; birthday is read from the UserPrefs getter named for age.
     */
    public void loadFromPrefs(Context context) {
        userId = UserPrefs.getUserId(context);
        nickname = UserPrefs.getNickname(context);
        imageUrl = UserPrefs.getImageUrl(context);
        balance = UserPrefs.getBalance(context);
        token = UserPrefs.getUserToken(context);
        googleId = UserPrefs.getGoogleId(context);
        facebookId = UserPrefs.getFacebookId(context);
        gender = UserPrefs.getUserGender(context);
        birthday = UserPrefs.getUserAge(context);
        email = UserPrefs.getUserEmail(context);
    }

    /**
     * Works on the singleton rather than on this, so calling it on any UserSession updates the
     * shared one. An existing email is kept even if the profile carries a different one; only an
     * empty session email takes the server value.
     */
    public void updateFromProfile(Context context, UserProfileResult.UserProfileData result) {
        UserSession session = getInstance();
        session.balance = result.balance;
        session.imageUrl = result.imageUrl;
        session.nickname = result.nickname;
        session.userId = result.id;
        session.birthday = result.birthday;
        session.gender = result.gender;
        session.googleId = result.googleId;
        session.facebookId = result.facebookId;
        if (TextUtils.isEmpty(session.email)) {
            session.email = result.email;
        }
        // Persists the whole session, including the token that this method left unchanged.
        saveToPrefs(context, session);
    }

    /**
     * Writes only the token key; the other stored fields are untouched.
     */
    public void setToken(Context context, String token) {
        UserSession session = getInstance();
        session.token = token;
        UserPrefs.setUserToken(context, session.token);
    }

    public void clearImageUrl(Context context) {
        UserSession session = getInstance();
        session.imageUrl = null;

        UserPrefs.setImageUrl(context, null);
    }

    /**
     * Resets to logged-out values: balance becomes -1 rather than 0, and imageUrl is left as it
     * is, so it is saved unchanged.
     */
    public void clear(Context context) {
        UserSession session = getInstance();
        session.balance = -1;
        session.nickname = null;
        session.userId = 0;
        session.token = null;

        session.googleId = null;
        session.facebookId = null;
        session.gender = -1;
        session.birthday = null;
        session.facebookId = null;
        session.googleId = null;
        session.email = null;

        saveToPrefs(context, session);
    }

    /**
     * Writes all ten fields into UserPrefs, null values included.
     */
    private void saveToPrefs(Context context, UserSession session) {
        UserPrefs.setUserId(context, session.userId);
        UserPrefs.setUserToken(context, session.token);
        UserPrefs.setBalance(context, session.balance);
        UserPrefs.setImageUrl(context, session.imageUrl);
        UserPrefs.setNickname(context, session.nickname);
        UserPrefs.setUserGender(context, session.gender);
        UserPrefs.setUserAge(context, session.birthday);
        UserPrefs.setFacebookId(context, session.facebookId);
        UserPrefs.setGoogleId(context, session.googleId);
        UserPrefs.setUserEmail(context, session.email);
    }

    /**
     * True while any non-empty token is held; clear nulls the token and so logs out.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getInstance().token);
    }
}
