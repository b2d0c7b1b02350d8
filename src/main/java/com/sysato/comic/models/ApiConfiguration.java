/*
 * Binds a client configuration reply: two boolean switches and a nested PlayStat of upload
 * switches and a sites string. Both classes override toString to print each field under its JSON
 * key name, with PlayStat's text nested inside the outer string; a null playStat prints as null.
 */
package com.sysato.comic.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.annotation.JSONType;
import com.bravovio.web.annotations.LocalCache;

@LocalCache
@JSONType
public class ApiConfiguration {
    @JSONField(name = "need_upload_failure")
    public boolean needUploadFailure;

    /**
     * This key is camel case with an is prefix, unlike the snake_case keys around it, so it has to
     * stay exactly as written to bind.
     */
    @JSONField(name = "isHamiPassTrackEnable")
    public boolean hamiPassTrackEnable;

    @JSONField(name = "play_stat")
    public PlayStat playStat;

    @Override
    public String toString() {
        // The labels use the JSON key names rather than the Java field names, so the printed text
        // lines up with the server payload.
        return "ApiConfiguration{" +
                "need_upload_failure=" + needUploadFailure +
                ", isHamiPassTrackEnable=" + hamiPassTrackEnable +
                ", play_stat=" + playStat +
                '}';
    }

    @JSONType
    public static class PlayStat{
        @JSONField(name = "upload_get_sites")
        public boolean uploadGetSites;

        @JSONField(name = "upload_get_urls")
        public boolean uploadGetUrls;

        @JSONField(name = "upload_open_urls")
        public boolean uploadOpenUrls;

        @JSONField(name = "upload_sites")
        public String uploadSites;

        @Override
        public String toString() {
            // uploadSites is wrapped in single quotes so that a blank or space-padded value stays
            // visible in the output.
            return "PlayStat{" +
                    "upload_get_sites=" + uploadGetSites +
                    ", upload_get_urls=" + uploadGetUrls +
                    ", upload_open_urls=" + uploadOpenUrls +
                    ", upload_sites='" + uploadSites + '\'' +
                    '}';
        }
    }
}
