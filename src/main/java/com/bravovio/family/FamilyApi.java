/*
 * Builds HTTP GET requests for the family apps and suggestions lists and hands them to
 * RequestExecutor, which parses the results into FamilyApps or Suggestions and calls back with the
 * given request id.
 */
package com.bravovio.family;

import com.bravovio.family.model.FamilyApps;
import com.bravovio.family.model.Suggestions;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestExecutor;
import com.bravovio.web.ResponseCallback;

public class FamilyApi {
    private static String host = "appcenter.example";

    public static void requestApps(String packageName, boolean isPad, int requestId, ResponseCallback callback) {
        // Both endpoints take the same query parameters: platform, the caller's package name and
        // whether the screen counts as a pad.
        HttpRequest request = HttpRequest.create(String.format("http://game.center.%s/api/familyApps/apps", host))
                .addQuery("platform", "android")
                .addQuery("package_name", packageName)
                .addQuery("is_pad", isPad);

        // FamilyActivity passes 0 as the request id here and checks response.requestType against
        // it to route the result.
        RequestExecutor.execute(request, FamilyApps.class, callback, requestId, null);
    }

    public static void requestSuggestions(String packageName, boolean isPad, int requestId, ResponseCallback callback) {
        HttpRequest request = HttpRequest.create(String.format("http://game.center.%s/api/familyApps/suggestions", host))
                .addQuery("platform", "android")
                .addQuery("package_name", packageName)
                .addQuery("is_pad", isPad);

        RequestExecutor.execute(request, Suggestions.class, callback, requestId, null);
    }
}
