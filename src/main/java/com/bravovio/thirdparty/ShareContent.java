/*
 * Plain holder of what to share, passed unchanged through ThirdPartyManager.share to the chosen
 * vendor's share method.
 */
package com.bravovio.thirdparty;

import android.graphics.Bitmap;

public class ShareContent {
    public Bitmap thumbnail;//缩略图
    public String title;//标题
    public String description;//描述
    public String linkUrl;//链接地址
    public String imageUrl;//图片地址
    public String targetUrl;
    public int scene = 0;
    public int mediaType = 1;
}
