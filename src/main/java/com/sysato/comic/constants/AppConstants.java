/*
 * Plain int constants with no behaviour: request codes grouped by feature in blocks of ten (detail
 * from 1, episodes 10, comments 20, home 40, category 50, user 60, purchase 70), with the error
 * kinds kept apart from them.
 */
package com.sysato.comic.constants;

/**
 * Request codes carried by ApiResponse/RequestResult/RequestError/ChannelContentEvent.requestType, and the error
 * kinds carried by RequestError.code. Two names that answer the same request share one value.
 */
public class AppConstants {

    // error kinds (RequestError.code)
    public static final int NETWORK_ERROR = -1;
    /**
     * Error kinds are negative, so they cannot match an HTTP status such as ERROR_NOT_FOUND's 404.
     */
    public static final int REQUEST_ERROR = -2;
    public static final int ERROR_NOT_FOUND = 404;

    // comic detail
    public static final int REQUEST_COMIC_DETAIL = 1;
    public static final int REQUEST_ORDER_DETAIL = 2;
    public static final int DETAIL_CHECK_REQUEST = 3;
    public static final int COMIC_DETAIL = 4;
    /**
     * An alias, not a new code: a result tagged 4 may come from either name, and a switch cannot
     * list both as cases because equal case labels don't compile.
     */
    public static final int READ_CHECK_REQUEST = COMIC_DETAIL;

    // episodes and pictures
    public static final int EPISODE_TARGET_LIST = 10;
    /**
     * Same value as EPISODE_TARGET_LIST, so the two names share one switch case.
     */
    public static final int REQUEST_EPISODE_INFO = EPISODE_TARGET_LIST;
    public static final int EPISODE_CURRENT_LIST = 11;
    public static final int PICTURES = 12;
    public static final int POST_LIKE = 13;
    public static final int FEEDBACK = 14;
    public static final int REQUEST_BUY_EPISODE = 15;
    public static final int REQUEST_UNLOCK_EPISODE = 16;

    // comments
    public static final int REQUEST_SEND_COMMENT = 20;
    public static final int REQUEST_COMMENT_LIST = 21;
    public static final int REQUEST_COMMENT_LIST_MORE = 22;
    public static final int REQUEST_LIKE_COMMENT = 23;
    /**
     * Like REQUEST_COMMENT_DELETE below, this alias takes the value of the name just above it.
     */
    public static final int REQUEST_COMMENT_LIKE = REQUEST_LIKE_COMMENT;
    public static final int REQUEST_LIKE_REPLY = 24;
    public static final int REQUEST_DELETE_COMMENT = 25;
    public static final int REQUEST_COMMENT_DELETE = REQUEST_DELETE_COMMENT;
    public static final int REQUEST_DELETE_REPLY = 26;
    public static final int REQUEST_REPLY_COMMENT = 27;
    public static final int REQUEST_REPLY_REPLY = 28;
    public static final int REQUEST_COMMENT_DETAIL = 29;
    public static final int DELETE_COMMENT_REQUEST_ID = 30;
    public static final int REQUEST_SHARE = 31;

    // home
    public static final int VERSION_CHECK = 40;
    public static final int NOTICE = 41;
    public static final int DISMISS_LOADING = 42;
    public static final int DAILY_REWARD = 43;

    // category and search
    public static final int REQUEST_CATEGORY_LIST = 50;
    public static final int REQUEST_CATEGORY_MORE = 51;
    public static final int SEARCH_REQUEST_ID = 52;

    // user
    public static final int REQUEST_LOGIN = 60;
    /**
     * LOGIN is 60, the same code as REQUEST_LOGIN; USER_PROFILE likewise equals 61.
     */
    public static final int LOGIN = REQUEST_LOGIN;
    public static final int REQUEST_USER_PROFILE = 61;
    public static final int USER_PROFILE = REQUEST_USER_PROFILE;
    public static final int REQUEST_REGISTER = 62;
    public static final int REQUEST_UPDATE_NICKNAME = 63;
    public static final int REQUEST_UPDATE_USER_INFO = 64;
    public static final int REQUEST_CHANGE_HEAD_IMAGE = 65;

    // purchase
    public static final int REQUEST_SUBMIT_PURCHASE = 70;
    /**
     * GOOGLE_PAY_REQUEST_ID is 70, like REQUEST_SUBMIT_PURCHASE; RequestCodes starts at 80, above
     * this last block.
     */
    public static final int GOOGLE_PAY_REQUEST_ID = REQUEST_SUBMIT_PURCHASE;
}
