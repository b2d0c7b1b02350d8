/*
 * Uploads a task reward for the logged-in user's id and shows it, through TaskRewardNotifier with
 * fixed arguments 23 and 2, and does nothing when no user is logged in.
 */
package com.sysato.comic.logics;

import android.app.Activity;

import com.sysato.comic.models.UserSession;
import com.bravovio.point.TaskRewardNotifier;

public class PointHelper {

    public static void awardSignInPoints(Activity activity) {
        if (UserSession.isLoggedIn()) {
            UserSession inst = UserSession.getInstance();
            TaskRewardNotifier.uploadAndShowReward(activity, inst.userId, 23, 2);
        }
    }

}
