package com.bravovio.emojikeyboard.data.image;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Description: 图片加载
 */
public class ImageLoader implements ImageSource {

    /**
     * Digits-only test used to treat a URI string as a resource id.
     */
    private static volatile Pattern NUMBER_PATTERN = Pattern.compile("[0-9]*");

    protected final Context appContext;

    private static volatile ImageLoader instance;

    public ImageLoader(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an Activity.
        this.appContext = context.getApplicationContext();
    }

    @TargetApi(21)
    private static Drawable loadResourceDrawable(int resId, Context context) {
        Drawable drawable = null;
        try {
            // Non-positive ids are skipped and give null; lookup failures are caught and also give
            // null.
            if (resId > 0) {
                // The two-argument getDrawable with a null theme is used from API 21 on; older
                // versions only have the one-argument form.
                if (Build.VERSION.SDK_INT >= 21) {
                    drawable = context.getResources().getDrawable(resId, null);
                } else {
                    drawable = context.getResources().getDrawable(resId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * @param url file://
     */
    public static Drawable loadFileDrawable(String url) {
        Drawable drawable = null;

        // stripScheme removes the file prefix to give a plain path; a missing file gives null.
        String filePath = UriScheme.FILE.stripScheme(url);
        File file = new File(filePath);
        if (file.exists()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(filePath);
            } catch (Exception e) {
                e.printStackTrace();
                return drawable;
            }
            drawable = new BitmapDrawable(bitmap);
        }
        return drawable;
    }

    // url is a file:// uri or a numeric resource id
    public static Drawable loadDrawable(String url, Context context) {
        Drawable drawable = null;

        // Only FILE is handled by scheme; any other string that is all digits is read as a
        // resource id, so "123" loads resource 123, and otherwise null is returned.
        UriScheme e = UriScheme.fromUri(url);
        switch (e) {
            case FILE:
                drawable = loadFileDrawable(url);
                break;
            default:
                if (NUMBER_PATTERN.matcher(url).matches()) {
                    int resId = Integer.valueOf(url);
                    drawable = loadResourceDrawable(resId, context);
                }
                break;
        }

        return drawable;
    }

    /**
     * Double-checked locking on the volatile field builds one instance; the context passed on
     * later calls is ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context);
                }
            }
        }
        return instance;
    }

    protected void setImageResource(int bgImageId, ImageView imageView) {
        if (bgImageId <= 0 || imageView == null) {
            return;
        }
        imageView.setImageResource(bgImageId);
    }

    /**
     * Dispatches on the scheme parsed from url; strings without a scheme that are all digits are
     * treated as resource ids, and anything else falls to displayOther.
     */
    public void display(String url, ImageView imageView) {
        UriScheme scheme = UriScheme.fromUri(url);
        switch (scheme) {
            case HTTP:
            case HTTPS:
                loadHttp(url, imageView);
                break;
            case FILE:
                displayFile(url, imageView);
                break;
            case ASSETS:
                displayAsset(url, imageView);
                break;
            case DRAWABLE:
                displayDrawable(url, imageView);
                break;
            case CONTENT:
                displayContent(url, imageView);
                break;
            default:
                if (NUMBER_PATTERN.matcher(url).matches()){
                    setImageResource(Integer.parseInt(url), imageView);
                }else {
                    displayOther(url, imageView);
                }
                break;
        }
    }

    protected void loadHttp(String url, Object bean) {}

    /**
     * Decodes on the calling thread; the view is updated only when the file exists and decoding
     * raised no exception.
     */
    protected void displayFile(String url, ImageView imageView) {
        String filePath = UriScheme.FILE.stripScheme(url);
        File file = new File(filePath);
        if (file.exists()) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(filePath);
                if (imageView == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * stripScheme gives the path inside the assets folder; an IOException from open is printed and
     * the view is left unchanged.
     */
    protected void displayAsset(String url, ImageView imageView) {
        String assetsPath = UriScheme.ASSETS.stripScheme(url);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(appContext.getAssets().open(assetsPath));
            if (imageView == null) {
                return;
            }
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the name up as a mipmap first and falls back to drawable; getIdentifier returns 0 when
     * nothing matches, and then the view is left untouched.
     */
    protected void displayDrawable(String url, ImageView imageView) {
        String drawablePath = UriScheme.DRAWABLE.stripScheme(url);
        int ResId = appContext.getResources().getIdentifier(drawablePath, "mipmap", appContext.getPackageName());
        if (ResId <= 0){
            ResId = appContext.getResources().getIdentifier(drawablePath, "drawable", appContext.getPackageName());
        }
        if (ResId > 0 && imageView != null) {
            imageView.setImageResource(ResId);
        }
    }

    protected void displayContent(String url, ImageView imageView) {
    }

    protected void displayOther(String url, ImageView imageView) {

    }
}
