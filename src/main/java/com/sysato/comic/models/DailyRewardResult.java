/*
 * Binds a daily reward reply: the inherited RequestResult fields plus a data object holding a day
 * number and a boolean status.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;

@JSONType
public class DailyRewardResult extends RequestResult {

	@JSONField(name = "data")
	public RewardData rewardData;

	@JSONType
	public static class RewardData {

		@JSONField(name = "day")
		public int day;

		@JSONField(name = "status")
		public boolean status;
	}
}
