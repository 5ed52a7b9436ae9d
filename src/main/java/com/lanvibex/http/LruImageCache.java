/*
 * Caches decoded bitmaps in memory by URL for Volley's ImageLoader through one lazily created
 * shared instance; its LruCache evicts least recently used entries once their total passes an
 * eighth of the maximum heap.
 */
package com.lanvibex.http;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache for the shared ImageLoader, sized to an eighth of the heap.
 */
public class LruImageCache implements ImageLoader.ImageCache {

	private static LruImageCache instance;
	private LruCache<String, Bitmap> cache;

	public static LruImageCache getInstance() {
		if (instance == null) {
			instance = new LruImageCache();
		}
		return instance;
	}

	private LruImageCache() {
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Weighs entries in bytes to match maxSize; a 100x100 ARGB_8888 bitmap usually
				// counts 400 * 100 = 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	@Override
	public Bitmap getBitmap(String url) {
		return cache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}
}
