/*
 * Broadcast entry point that routes three kinds of intent: refresh triggers start ComicService,
 * push messages open their URL, and favorite-update notices open the bookcase. For the last two it
 * checks BaseActivity.getCurrent. With a current activity it opens inside the app; otherwise it
 * launches WelcomeActivity carrying the URL or notify tag. Unmatched actions are ignored.
 */
package com.sysato.comic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.sysato.comic.apps.BaseActivity;
import com.sysato.comic.apps.BookCaseActivity;
import com.sysato.comic.apps.WelcomeActivity;
import com.sysato.comic.service.ComicService;
import com.bravovio.pushmessage.PushMessageHelper;

public class ComicReceiver extends BroadcastReceiver{

    /**
     * Boot, screen unlock, a ringer-mode change and the app's own refresh broadcast all count as
     * refresh triggers.
     */
    private boolean isRefreshAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)
                || "com.mangadaily.comic.intent_refresh_data_receiver".equals(action);
    }

	@Override
	public void onReceive(final Context context, final Intent arg1) {

        String action = arg1.getAction();
        if (isRefreshAction(action)) {
            ComicService.startRefresh(context);

        } else if (PushMessageHelper.getPushMessageAction(context).equals(action)) {
            // The URL travels in the push_message_url extra; without extras nothing happens.
            Bundle bundle = arg1.getExtras();
            if (bundle != null) {
                String url = bundle.getString("push_message_url");

                // With a current activity the URL is opened through it; otherwise WelcomeActivity
                // gets the URL, and NEW_TASK is needed because a receiver context has no task of
                // its own.
                BaseActivity current = BaseActivity.getCurrent();
                if (current != null) {
                    current.openUri(url);
                } else {
                    Intent intent = new Intent(context, WelcomeActivity.class);
                    intent.putExtra("push_message_url", url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        } else if ("com.mangadaily.comic.intent_update_favorite_comic_receiver".equals(action) ||
                "com.mangadaily.comic.intent_update_favorite_video_receiver".equals(action) ||
                "com.mangadaily.comic.intent_update_favorite_book_receiver".equals(action)) {

            BaseActivity curr = BaseActivity.getCurrent();
            // -1 when the sender put no tag; the tag is forwarded on both branches.
            int notifyTag = arg1.getIntExtra("favorite_comic_notify_tag", -1);
            Intent intent = new Intent();
            if (curr != null) {
                // BookCaseActivity gets type 1 plus the tag, and NEW_TASK with MULTIPLE_TASK lets
                // it start in a fresh task from this receiver context.
                intent.setClass(context, BookCaseActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("favorite_comic_notify_tag", notifyTag);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {
                intent.setClass(context, WelcomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("favorite_comic_notify_tag", notifyTag);
            }
            context.startActivity(intent);

        }
    }
}
