/*
 * Login result of one vendor, turned to and from JSON under fixed key names. ThirdPartyVendor.save
 * and load call toJson and fromJson to keep it in shared preferences. The two methods must use the
 * same key names for a saved record to read back whole.
 */
package com.bravovio.thirdparty;

import android.text.TextUtils;

import com.bravovio.util.ParamBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfo {
    public String token;//鉴权信息
    public String uid;//公共id
    public String name;
    public String gender;
    public String birthday;
    public String email;
    public String profileUrl;//单用户信息url
    /**
     * Starts at -1, but fromJson uses optLong, which gives 0 when "expire_at" is absent, so a
     * loaded record can hold 0 where a new one holds -1.
     */
    public long expireAt = -1;//Token截止有效期

    /**
     * Returns null for null, empty or malformed JSON. Any other missing key becomes "" through
     * optString.
     */
    static AuthInfo fromJson(String json) {
        AuthInfo info = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject j = new JSONObject(json);
                info = new AuthInfo();
                info.token = j.optString("token");
                info.uid = j.optString("uid");
                info.name = j.optString("name");
                // Key "profile_url" differs from the field name; toJson writes the same key, so a
                // round trip keeps the value.
                info.profileUrl = j.optString("profile_url");
                info.expireAt = j.optLong("expire_at");
                info.gender = j.optString("gender");
                info.birthday = j.optString("birthday");
                info.email = j.optString("email");
            } catch (JSONException e) {
            }
        }
        return info;
    }

    /**
     * Null in gives null out, which makes ThirdPartyVendor.save skip writing.
     */
    static String toJson(AuthInfo info) {
        if (null == info) {
            return null;
        }
        return ParamBuilder.create()
                .put("token", info.token)
                .put("uid", info.uid)
                .put("name", info.name)
                .put("profile_url", info.profileUrl)
                .put("expire_at", info.expireAt)
                .put("gender", info.gender)
                .put("birthday", info.birthday)
                .put("email", info.email)
                .build();
    }
}
