/*
 * Fetches the server configuration JSON on the default task queue. It then copies that JSON's
 * analyseNetwork value into the shared ServerSettings instance, and nothing is changed if the
 * fetch yields no result.
 */
package com.sysato.comic.config;

import com.sysato.comic.models.GetServerSettingResult;
import com.bravovio.executor.BaseTask;
import com.bravovio.executor.TaskQueueRegistry;
import com.bravovio.web.HttpRequest;
import com.bravovio.web.RequestExecutor;

public class ServerConfigLoader {

    /**
     * The singleton is captured once, when the class loads, and every fetch updates that same
     * instance.
     */
    private static ServerSettings serverSettings = ServerSettings.getInstance();

    public static void loadServerSettings() {
        TaskQueueRegistry.enqueueDefault(new FetchConfigTask());
    }

    static private class FetchConfigTask extends BaseTask {

        @Override
        protected void runTask() {

            // The response is mapped to GetServerSettingResult on the task queue's thread. A null
            // result leaves the current settings as they were.
            GetServerSettingResult result = (GetServerSettingResult) RequestExecutor.execute(HttpRequest.create("http://config.comicapp.example/api/configurations/app_en_android_configuration.json"), GetServerSettingResult.class);
            if (result != null) {
                serverSettings.update(result.analyseNetwork);
            }
        }
    }
}
