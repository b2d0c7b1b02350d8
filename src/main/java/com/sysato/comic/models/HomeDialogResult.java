/*
 * An empty fastjson-marked container with an empty nested DialogResult; it binds no JSON keys.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType
public class HomeDialogResult {

	@JSONType
	public static class DialogResult {

	}
}
