/*
 * Caches bitmaps by URL behind soft references in one lazily created shared instance, so the
 * garbage collector may reclaim cached bitmaps under memory pressure. Callers must treat a null
 * from getBitmap as a miss and load the bitmap again.
 */
package com.dalmelio.paipaikan.manager;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapManage {

    private static BitmapManage bitmapManage = null;

    private HashMap<String, SoftReference<Bitmap>> imageCache = null;

    private BitmapManage() {
        this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public static BitmapManage getInstence() {
        if (null == bitmapManage) {
            bitmapManage = new BitmapManage();
        }
        return bitmapManage;
    }

    public Bitmap getBitmap(String url) {
        Bitmap bitmap = null;
        if (!imageCache.containsKey(url)) {
            return null;
        } else {
            SoftReference<Bitmap> softReference = imageCache.get(url);
            // The key stays in the map after its bitmap is reclaimed, so a present key can still
            // yield null here.
            bitmap = softReference.get();
            return bitmap;
        }
    }

    public void putBitmap(String url, Bitmap bitmap) {
        imageCache.put(url, new SoftReference<Bitmap>(bitmap));
    }

    public void clear() {
        imageCache.clear();
    }

}
