/*
 * Binds a login reply: status, message and access token as strings, plus a data object whose
 * LoginUserData type declares no fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class LoginResult {


    @JSONField(name = "status")
    public String status;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "access_token")
    public String accessToken;

    @JSONField(name = "data")
    public LoginUserData userData;

    @JSONType
    public static class LoginUserData {

    }
}
