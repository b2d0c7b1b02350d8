/*
 * Static registry of vendor objects, keyed by each class's position in vendorClasses. loadVendors
 * must run first. Until then share and login find no vendor and report code -1, while
 * dispatchActivityResult and logoutAll do nothing. After loading, share and login go to one vendor
 * by key, and activity results and logout go to every loaded vendor in key order.
 */
package com.bravovio.thirdparty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.bravovio.thirdparty.annotations.ThirdPartyFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 对外提供的接口
 */
public class ThirdPartyManager {
    /**
     * Keys are indexes into vendorClasses. The same index is passed to each factory method, so it
     * also becomes the vendor's mType.
     */
    private static SparseArray<ThirdPartyVendor> vendors = new SparseArray<>();

    public static void share(final int vendor, final Activity host, final ShareContent content,
            final ThirdPartyListener listener) {
        // An index with no loaded vendor reports code -1 and a null message. This differs from the
        // code 0 and "not support" that a vendor's default share sends.
        final ThirdPartyVendor action = vendors.get(vendor);
        if (null != action) {
            action.share(host, content, listener);
        } else if (null != listener) {
            listener.onError(vendor, -1, null);
        }
    }

    /**
     * Same lookup and -1 error path as share.
     */
    public static void login(final int vendor, final Activity host,
            ThirdPartyListener listener) {
        final ThirdPartyVendor action = vendors.get(vendor);
        if (null != action) {
            action.login(host, listener);
        } else if (null != listener) {
            listener.onError(vendor, -1, null);
        }
    }

    /**
     * Array order fixes the int ids that callers pass. Inserting or reordering entries changes
     * which vendor an id selects.
     */
    private static final String[] vendorClasses = new String[]{
            "com.bravovio.thirdparty.vendors.ThirdPartySina",
            "com.bravovio.thirdparty.vendors.ThirdPartyFacebook",
            "com.bravovio.thirdparty.vendors.ThirdPartyQQ",
            "com.bravovio.thirdparty.vendors.ThirdPartyWechat",
            "com.bravovio.thirdparty.vendors.ThirdPartyGoogle",
    };

    /**
     * For each class name that resolves, calls every declared method annotated with
     * ThirdPartyFactory, passing (host, index), and stores the result under that index. A class
     * that is not on the classpath is skipped without error, so its index stays empty. If two
     * methods are annotated, the later one overwrites the earlier. Calling again replaces existing
     * entries.
     */
    public static void loadVendors(final Activity host) {
        for (int i = 0, length = vendorClasses.length; i < length; i++) {
            final String vendorClassName = vendorClasses[i];
            Class<?> clazz;
            try {
                clazz = Class.forName(vendorClassName);
                if (null != clazz) {
                    Method[] methods = clazz.getDeclaredMethods();
                    final int count = (null != methods ? methods.length : 0);
                    for (int j = 0; j < count; j++) {
                        Method method = methods[j];
                        if (method.isAnnotationPresent(ThirdPartyFactory.class)) {
                            // The Class object is passed as the receiver, which reflection ignores
                            // when the method is static.
                            ThirdPartyVendor vendor = (ThirdPartyVendor)method.invoke(clazz, host, i);
                            vendors.put(i, vendor);
                        }
                    }
                }
            } catch (final ClassNotFoundException nfe) {
            } catch (final InvocationTargetException ite) {
            } catch (final IllegalAccessException iae) {
            }
        }
    }

    /**
     * Passes the result to every loaded vendor. Each vendor's onActivityResult has to ignore
     * request codes that are not its own.
     */
    public static void dispatchActivityResult(final Activity ctx, final int requestCode,
            final int resultCode, final Intent data) {
        // Walks SparseArray entries by position; keyAt then get maps each position back to its
        // vendor.
        for (int i = 0, count = vendors.size(); i < count; i++) {
            final int vendorType = vendors.keyAt(i);
            final ThirdPartyVendor vendor = vendors.get(vendorType);
            if (null != vendor) {
                vendor.onActivityResult(ctx, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Each loaded vendor runs its own logout; the base version does nothing.
     */
    public static void logoutAll(final Context ctx) {
        for (int i = 0, count = vendors.size(); i < count; i++) {
            final int vendorType = vendors.keyAt(i);
            final ThirdPartyVendor vendor = vendors.get(vendorType);
            if (null != vendor) {
                vendor.logout(ctx);
            }
        }
    }
}
