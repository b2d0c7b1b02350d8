/*
 * Loads images through Fresco into two kinds of target. A SimpleDraweeView without a callback gets
 * a controller that handles the placeholder, the failure image and recycling itself; every other
 * case fetches a decoded bitmap and sets it, or hands it over, as a copy. pendingUrls holds the
 * last url each plain view asked for, and the request's callbacks run on the main thread and act
 * only if that url is still current. Every view-based load starts Fresco on first use, but the
 * listener-only loadImage expects it to be started already.
 */
package com.bravovio.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片加载 (Fresco). A SimpleDraweeView target gets a Fresco controller; any other ImageView gets
 * the bitmap fetched through the image pipeline. The placeholder resource shows while loading and
 * again when loading fails. With a callback, the callback is handed the bitmap or the error
 * resource instead of the view.
 * Urls may be http(s), file://, content://, asset:// or res:// uris, or a plain file path.
 */
public class ImageLoader {

    public interface OnImageLoadedListener {
        /**
         * Called on the main thread; bitmap is null when loading failed.
         */
        void onImageLoaded(String url, Bitmap bitmap);
    }

    public interface BitmapScaler {
        Bitmap scale(Bitmap bitmap);
    }

    /**
     * The url each plain ImageView waits for, so that a late answer for an url the view no longer
     * shows (a recycled list item) is dropped. Used on the main thread only.
     */
    private static final Map<ImageView, String> pendingUrls = new WeakHashMap<>();

    /**
     * Starts Fresco with Java memory chunks and the Java transcoder (native code disabled). SoLoader,
     * which Fresco.initialize starts, needs the application's native library folder; where the
     * platform gives none it is set here (the folder need not exist).
     */
    public static void initialize(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Example: with dataDir "/data/data/pkg", the folder becomes "/data/data/pkg/lib".
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
        }
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }

    private static void ensureInitialized(Context context) {
        if (!Fresco.hasBeenInitialized()) {
            // The application context is passed rather than the view's, so no activity is handed
            // to Fresco.
            initialize(context.getApplicationContext());
        }
    }

    public static void loadImage(String url, ImageView view, int placeholderRes) {
        loadImage(url, null, null, view, placeholderRes);
    }

    public static void loadImage(String url, ImageLoadOptions options, ImageView view, int placeholderRes) {
        loadImage(url, options, null, view, placeholderRes);
    }

    public static void loadImage(String url, ImageLoadCallback callback, ImageView view, int placeholderRes) {
        loadImage(url, null, callback, view, placeholderRes);
    }

    /**
     * Decodes to at most width x width pixels.
     */
    public static void loadScaledImage(String url, int width, ImageView view, int placeholderRes) {
        // For example, width 200 asks for at most 200x200 pixels, and a width of 0 or less means
        // no resize.
        loadImage(url, new ImageLoadOptions(width, width), null, view, placeholderRes);
    }

    public static void loadImage(final String url, ImageLoadOptions options, final ImageLoadCallback callback,
                                 final ImageView view, final int placeholderRes) {
        ensureInitialized(view.getContext());
        // Cleared first so that an answer still pending for an earlier url on this view is
        // dropped, even when this load takes the drawee path.
        pendingUrls.remove(view);
        // An empty or null url builds no request, which each path below treats as a failure.
        final ImageRequest request = TextUtils.isEmpty(url) ? null : buildRequest(url, options);

        // A callback forces the bitmap path even for a SimpleDraweeView, since only that path
        // hands the bitmap over.
        if (callback == null && view instanceof SimpleDraweeView) {
            SimpleDraweeView draweeView = (SimpleDraweeView) view;
            if (placeholderRes != 0) {
                draweeView.getHierarchy().setPlaceholderImage(placeholderRes);
                draweeView.getHierarchy().setFailureImage(placeholderRes);
            }
            // Without a request the controller fails at once and shows the failure image.
            draweeView.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(draweeView.getController())
                    .build());
            return;
        }

        if (request == null) {
            showError(view, callback, placeholderRes);
            return;
        }
        // The placeholder shows while the fetch runs; 0 leaves the view's current image in place.
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        }
        // Recorded before fetching, so the result below can tell whether this is still the view's
        // latest url.
        pendingUrls.put(view, url);
        fetchBitmap(request, new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                // A later loadImage on this view has replaced or cleared the entry, so this stale
                // result is dropped. For example, a recycled list row that moved from url A to url
                // B ignores A's bitmap.
                if (!url.equals(pendingUrls.get(view))) {
                    return;
                }
                // Cleared once applied, so the map keeps only the views that are still waiting.
                pendingUrls.remove(view);
                if (bitmap == null) {
                    showError(view, callback, placeholderRes);
                } else if (callback != null) {
                    // With a callback the view is left alone, and the callback decides where the
                    // copy goes.
                    callback.onLoaded(view, copy(bitmap));
                } else {
                    view.setImageBitmap(copy(bitmap));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (!url.equals(pendingUrls.get(view))) {
                    return;
                }
                pendingUrls.remove(view);
                showError(view, callback, placeholderRes);
            }
        });
    }

    /**
     * Fetches the bitmap alone (Fresco must be initialized).
     */
    public static void loadImage(final String url, final OnImageLoadedListener listener) {
        // An empty url is answered at once with a null bitmap, on the caller's thread.
        if (TextUtils.isEmpty(url)) {
            listener.onImageLoaded(url, null);
            return;
        }
        // There is no view and no pendingUrls check here: every result reaches the listener, and
        // no resize is applied.
        fetchBitmap(buildRequest(url, null), new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(Bitmap bitmap) {
                listener.onImageLoaded(url, bitmap == null ? null : copy(bitmap));
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                listener.onImageLoaded(url, null);
            }
        });
    }

    private static ImageRequest buildRequest(String url, ImageLoadOptions options) {
        Uri uri = url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // Both sides must be positive, so options with a 0 keep the decoded size.
        if (options != null && options.width > 0 && options.height > 0) {
            builder.setResizeOptions(new ResizeOptions(options.width, options.height));
        }
        return builder.build();
    }

    /**
     * Results are delivered on the main thread.
     */
    private static void fetchBitmap(ImageRequest request, BaseBitmapDataSubscriber subscriber) {
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        // The immediate UI executor runs the callbacks on the main thread, where pendingUrls and
        // the views must be touched.
        dataSource.subscribe(subscriber, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Fresco's bitmap belongs to its cache and is only valid during the callback, so views and
     * listeners get a copy.
     */
    private static Bitmap copy(Bitmap bitmap) {
        // A bitmap with no known config is copied as ARGB_8888, and the copy is immutable.
        Bitmap.Config config = bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
        return bitmap.copy(config, false);
    }

    private static void showError(ImageView view, ImageLoadCallback callback, int errorRes) {
        if (callback != null) {
            callback.onFailed(view, errorRes);
        } else if (errorRes != 0) {
            view.setImageResource(errorRes);
        }
    }
}
