/*
 * Binds a registration reply made of status, message and access token strings; the nested
 * RegisterUserData is empty and no field refers to it.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class RegisterResult {

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "message")
    public String message;

    @JSONField(name = "access_token")
    public String accessToken;


    @JSONType
    public static class RegisterUserData {

    }
}
