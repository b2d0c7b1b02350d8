/*
 * An empty fastjson-marked type that binds no JSON keys.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class ApiMissionToDoCount {

}
