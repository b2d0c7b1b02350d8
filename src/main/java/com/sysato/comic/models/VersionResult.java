/*
 * fastjson fills versionCode from the "version_code" key and url from the "url" key; the remaining
 * fields are inherited from RequestResult.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

/**
 * The latest app version. message (from RequestResult) is the text of the update dialog and url
 * the market link or apk address.
 */
@JSONType
public class VersionResult extends RequestResult {

    @JSONField(name = "version_code")
    public int versionCode;

    @JSONField(name = "url")
    public String url;
}
