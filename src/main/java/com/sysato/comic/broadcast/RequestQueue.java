/*
 * Keeps a first-in, first-out list of pending comment requests as JSON strings in a static array.
 * After every change the list is copied to preferences under "unfinished_request_list" so it can
 * be restored later. loadQueue must run first: it restores the array and registers a subscriber on
 * a private EventBus. processQueue handles the head record through ComicApi with that bus, and a
 * PostResult posted back removes the head and sends the next, so requests go out one at a time in
 * order.
 */
package com.sysato.comic.broadcast;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sysato.comic.logics.api.ComicApi;
import com.sysato.comic.models.PostResult;
import com.bravovio.util.PreferenceUtils;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RequestQueue {
    // pending requests, persisted as JSON so they survive restarts
    private static JSONArray requestQueue;
    /**
     * This private bus is passed to ComicApi so that results reach the instance registered in
     * loadQueue.
     */
    private static EventBus eventBus;

    /**
     * The array is created lazily, so enqueue works even before loadQueue. Each record is stored
     * as a JSON string rather than an object, and the whole array is persisted at once.
     */
    public static void enqueue(int requestType, Bundle reqExtra) {
        if (requestQueue == null) {
            requestQueue = new JSONArray();
        }

        RequestRecord reqRecord = new RequestRecord();
        fillRecord(reqRecord, requestType, reqExtra);

        String recordStr = JSONObject.toJSONString(reqRecord);
        requestQueue.add(recordStr);

        PreferenceUtils.putString("unfinished_request_list", requestQueue.toJSONString());
    }

    /**
     * Types 1 and 2 read "comment_id" and "type" from the bundle. For any other type, the current
     * head is removed instead, and the new record is still appended with only its type set.
     */
    private static void fillRecord(RequestRecord reqRecord, int reqType, Bundle reqExtra) {
        reqRecord.setType(reqType);
        switch (reqType) {
            case 1:
            case 2:
                reqRecord.setCommentId(reqExtra.getInt("comment_id"));
                reqRecord.setRequestType(reqExtra.getInt("type"));
                break;
            default:
                removeFirst();
                break;
        }
    }

    /**
     * Returns true only when a non-empty array was read back from preferences. The subscriber is
     * registered once per process, because the bus is created only while it is null.
     */
    public static boolean loadQueue() {
        requestQueue = JSON.parseArray(PreferenceUtils.getString("unfinished_request_list", ""));
        if (eventBus == null) {
            eventBus = new EventBus();
            eventBus.register(new RequestQueue());
        }
        return (requestQueue != null && requestQueue.size() > 0);
    }

    public static void processQueue() {
        if (requestQueue != null && requestQueue.size() > 0) {
            sendFirst();
        }
    }

    /**
     * An objectId of 0 means there is nothing to act on, so the record is dropped and the next one
     * is sent at once. Otherwise, requestType 1 or 2 calls likeComment, and the queue advances
     * only when its result arrives on the bus. Any other value drops the head without sending the
     * next.
     */
    private static void handleSuccess(int requestType, int objectId) {
        if (objectId == 0) {
            removeFirst();
            processQueue();
        } else {
            switch (requestType) {
                case 1:
                case 2:
                    ComicApi.likeComment(requestType, objectId, eventBus, -1);
                    break;
                default:
                    removeFirst();
                    break;
            }
        }
    }

    /**
     * This follows the same routing as handleSuccess, except that it calls deleteComment.
     */
    private static void handleFailure(int requestType, int objectId) {
        if (objectId == 0) {
            removeFirst();
            processQueue();
        } else {
            switch (requestType) {
                case 1:
                case 2:
                    ComicApi.deleteComment(requestType, objectId, eventBus, -1);
                    break;
                default:
                    removeFirst();
                    break;
            }
        }
    }

    /**
     * Only the head is parsed, so the caller must make sure the array is not empty; processQueue
     * checks this. A record of type 1 routes to handleSuccess, type 2 to handleFailure, and
     * anything else is dropped.
     */
    private static void sendFirst() {
        RequestRecord topReq = JSON.parseObject(requestQueue.getString(0), RequestRecord.class);
        switch (topReq.type) {
            case 1:
                handleSuccess(topReq.requestType, topReq.getCommentId());
                break;
            case 2:
                handleFailure(topReq.requestType, topReq.getCommentId());
                break;
            default:
                removeFirst();
                break;
        }
    }

    /**
     * When the array is already empty, the stored value is reset to the empty string.
     */
    private static void removeFirst() {
        if (requestQueue.size() > 0) {
            requestQueue.remove(0);
            PreferenceUtils.putString("unfinished_request_list", requestQueue.toJSONString());
        } else {
            PreferenceUtils.putString("unfinished_request_list", "");
        }
    }

    /**
     * MAIN mode delivers the event on the UI thread. A PostResult whose result is null leaves the
     * head in place, so nothing more is sent until processQueue is called again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetResultSuccess(PostResult postResult) {
        if (postResult != null && postResult.result != null) {
            removeFirst();
            processQueue();
        }
    }

    /**
     * The getters and setters are what the JSON conversion reads and writes. type picks the route
     * in sendFirst, and requestType is the action code passed to ComicApi.
     */
    private static class RequestRecord implements Serializable {
        private int type;
        private int requestType;
        private int commentId;

        public RequestRecord() {
        }

        public int getCommentId() {
            return this.commentId;
        }

        public int getType() {
            return this.type;
        }

        public int getRequestType() {
            return this.requestType;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setCommentId(int commentId) {
            this.commentId = commentId;
        }

        public void setRequestType(int requestType) {
            this.requestType = requestType;
        }

    }
}
