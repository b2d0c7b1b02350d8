/*
 * Binds one page of a comment list: the inherited RequestResult fields plus an array of comments
 * under data, marked as the page data. Each comment keeps the server's integer codes as read, and
 * the helper methods interpret them by comparing against fixed values.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.RequestResult;
import com.bravovio.web.annotations.ExtraPageCache;
import com.bravovio.web.annotations.PageData;

@ExtraPageCache
@JSONType
public class ApiCommentsList extends RequestResult {

    @PageData
    @JSONField(name = "data")
    public CommentItem[] data;
    @JSONType
    public static class CommentItem {
        @JSONField(name = "id")
        public int id;

        @JSONField(name = "nickname")
        public String nickname;

        @JSONField(name = "image_url")
        public String imageUrl;

        @JSONField(name = "content")
        public String content;

        @JSONField(name = "type")
        public int type;

        @JSONField(name = "created_at")
        public long createdAt;

        @JSONField(name = "comment_count")
        public int commentCount;

        @JSONField(name = "like_count")
        public int likeCount;

        @JSONField(name = "is_like")
        public int liked;

        @JSONField(name = "user_id")
        public int userId;

        @JSONField(name = "label_image")
        public String labelImage;

        /**
         * Returns true only when the code is exactly 1; 0 and every other value read as not liked.
         */
        public boolean isLiked() {
            return liked == 1;
        }

        /**
         * Changes only this in-memory copy, setting the same code that isLiked tests; likeCount is
         * not touched here.
         */
        public void markLiked() {
            liked = 1;
        }

        /**
         * Returns true only when type equals 2; every other code returns false.
         */
        public boolean isTypeTwo() {
            return type == 2;
        }
    }
}
