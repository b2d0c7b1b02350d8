/*
 * Adds nothing to RequestResult, so it binds only the inherited fields.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class GetFavoriteDetailResult extends RequestResult{

}
