/*
 * An empty fastjson-marked container with an empty nested DetailForumResult; it binds no JSON
 * keys.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiDetailForumResult{

    @JSONType
    public static class DetailForumResult{


    }
}
