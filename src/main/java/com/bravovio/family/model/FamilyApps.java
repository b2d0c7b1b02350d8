/*
 * fastjson model of the family-apps answer; each JSONField name is the JSON key, e.g. "icon_url"
 * fills iconUrl.
 */
package com.bravovio.family.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Answer of api/familyApps/apps: the sister apps shown in FamilyActivity's grid.
 */
public class FamilyApps {
    public static class FamilyApp {
        @JSONField(name = "title")
        public String title;

        @JSONField(name = "url")
        public String url;

        @JSONField(name = "target")
        public String target;

        @JSONField(name = "icon_url")
        public String iconUrl;

        @JSONField(name = "installed_icon_url")
        public String installedIconUrl;

        /**
         * Read from a JSON array, so one app entry may list several package names.
         */
        @JSONField(name = "package_names")
        public String[] packageNames;
    }

    @JSONField(name = "status")
    public String status;

    @JSONField(name = "apps")
    public FamilyApp[] apps;
}
