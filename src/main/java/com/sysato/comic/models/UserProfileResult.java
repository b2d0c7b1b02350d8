/*
 * Fastjson-mapped profile response: a status, message and error code wrap a UserProfileData whose
 * snake_case keys map onto camelCase fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.MemoryCache;

@JSONType
@MemoryCache
public class UserProfileResult {
    @JSONField(name = "status")
    public String   status;

    @JSONField(name = "message")
    public String   message;

    @JSONField(name = "error_code")
    public int      errorCode;

    @JSONField(name = "data")
    public UserProfileData  data;

    /**
     * UserSession.updateFromProfile copies most of these fields into the session; isVip is not
     * read there, and email is taken only when the session has none.
     */
    @JSONType
    public static class UserProfileData {

        @JSONField(name = "id")
        public int      id;

        @JSONField(name = "nickname")
        public String   nickname;

        @JSONField(name = "image_url")
        public String   imageUrl;

        @JSONField(name = "facebook_id")
        public String facebookId;

        @JSONField(name = "google_id")
        public String googleId;

        @JSONField(name = "balance")
        public int  balance;

        /**
         * Integer flag as sent by the server; the shown code never reads it.
         */
        @JSONField(name = "is_vip")
        public int isVip;

        // 性别
        @JSONField(name = "gender")
        public int gender;

        // 生日
        @JSONField(name = "birthday")
        public String birthday;

        // 邮箱
        @JSONField(name = "email")
        public String email;
    }
}
