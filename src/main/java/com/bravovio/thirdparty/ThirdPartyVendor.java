/*
 * Base class for vendor wrappers. By default, share, login and getFriendsList report code 0 with
 * "not support", while onActivityResult and logout do nothing, so subclasses override only what
 * they support. save, load and clear keep one AuthInfo JSON string in a shared preferences file,
 * under the concrete subclass's name as key.
 */
package com.bravovio.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * 第三方厂商SDK的访问封装类
 */
public abstract class ThirdPartyVendor {
    /**
     * Every vendor and every deprecated helper uses this one preferences file.
     */
    private static final String PREF_NAME = "third_party_preferences";
    /**
     * Index given by ThirdPartyManager.loadVendors and sent back in every listener callback.
     */
    protected final int mType;

    protected ThirdPartyVendor(int type) {
        mType = type;
    }

    protected abstract int getIcon(final Context ctx);

    protected abstract String getName(final Context ctx);

    /**
     * Returns false unless a subclass overrides it.
     */
    protected boolean isLogin() {
        return false;
    }

    protected void share(final Activity host, final ShareContent content,
            ThirdPartyListener listener) {
        if (null != listener) {
            listener.onError(mType, 0, "not support");
        }
    }

    protected void login(final Activity host, ThirdPartyListener listener) {
        if (null != listener) {
            listener.onError(mType, 0, "not support");
        }
    }

    protected void onActivityResult(final Activity host, final int requestCode,
            final int resultCode,
            final Intent data) {
        return;
    }

    protected void logout(final Context ctx) {
    }

    protected void getFriendsList(final Activity host, ThirdPartyListener listener) {
        if (null != listener) {
            listener.onError(mType, 0, "not support");
        }
    }

    /**
     * The key is the runtime class name, so each subclass gets its own slot. Renaming or moving a
     * subclass leaves its old record unread. apply writes in the background.
     */
    protected final void save(final Context ctx, final AuthInfo info) {
        final String json = AuthInfo.toJson(info);
        if (null != json) {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).edit();
            editor.putString(getClass().getName(), json);
            editor.apply();
        }
    }

    /**
     * Returns null when nothing is saved or the stored JSON fails to parse.
     */
    protected final AuthInfo load(final Context ctx) {
        return AuthInfo.fromJson(ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND)
                .getString(getClass().getName(), null));
    }

    /**
     * Removes only this subclass's record.
     */
    protected final void clear(final Context ctx) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).edit();
        editor.remove(getClass().getName());
        editor.apply();
    }

    /**
     * Raw keys share the file with the class-name keys, so a key equal to a subclass's full name
     * would clash with its AuthInfo record.
     */
    @Deprecated
    protected final String loadString(final Context ctx, final String key) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).getString(key, null);
    }

    @Deprecated
    protected final void save(final Context ctx, final String key, final String value) {
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns -1 when the key is absent.
     */
    @Deprecated
    protected final long loadLong(final Context ctx, final String key) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_APPEND).getLong(key, -1L);
    }
}
