/*
 * Fastjson model for a page of comments: data holds CommentItem entries and is marked PageData
 * inside an ExtraPageCache type. Each comment carries author fields, counters, integer flags and a
 * nested array of ReplyItem previews that name the user being replied to.
 */
package com.sysato.comic.models.comment;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@JSONType
@ExtraPageCache
public class ApiCommentDetail {

    @JSONField(name = "data")
    @PageData
    public CommentItem[] data;

    @JSONType
    public static class CommentItem {

        @JSONField(name = "id")
        public int id;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "user_id")
        public int userId;

        @JSONField(name = "head_icon")
        public String headIcon;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "content")
        public String content;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "reply_count")
        public int replyCount;

        /**
         * Integer flag; isLiked treats only the value 1 as liked, so 0, 2 or -1 all read as false.
         */
        @JSONField(name = "is_like")
        public int isLike;

        @JSONField(name = "is_author")
        public int isAuthor;

        public boolean isLiked() {
            return isLike == 1;
        }

        @JSONField(name = "created_at")
        public long createdAt;

        /**
         * Nested reply previews; Fastjson leaves this null when the key is absent.
         */
        @JSONField(name = "reply_data")
        public ReplyItem[] replyData;

    }


    @JSONType
    public static class ReplyItem {
        @JSONField(name = "user_id")
        public int userId;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "content")
        public String content;

        /**
         * Nickname of the person this reply answers.
         */
        @JSONField(name = "be_reply_nickname")
        public String beReplyNickname;
    }
}
