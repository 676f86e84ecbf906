package air.com.stardoll.access.components.graphical.imagecache.imageutils;

import air.com.stardoll.access.components.Tr;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmap cache bounded by an estimated byte total; once the total passes the limit, entries are
 * evicted in least-recently-accessed order.
 */
public class MemoryCache {
	private Map<String, Bitmap> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));// Last argument true for LRU ordering	
	
	/**
	 * Kept in step with the map by put and checkSize; clear resets it to zero.
	 */
	private long size = 0L;// current allocated size
	private long limit = 1000000L;// max memory in bytes

	public MemoryCache() {
		// With a 64 MB max heap this gives a limit of 16,000,000 bytes.
		long memory = Runtime.getRuntime().maxMemory() / 4;
		
		// use 25% of available heap size
		setLimit(memory);
	}

	public void setLimit(long new_limit) {
		limit = new_limit;
	}

	public Bitmap get(String id) {
		Bitmap bitmap = null;
		try {
			if (!cache.containsKey(id))
				return null;
			// NullPointerException sometimes happen here
			// http://code.google.com/p/osmdroid/issues/detail?id=78
			bitmap = cache.get(id);
		} catch (NullPointerException ex) {
			Tr.e(MemoryCache.class, "NullPointerException sometimes happen here http://code.google.com/p/osmdroid/issues/detail?id=78");
			ex.printStackTrace();
		}
		
		return bitmap;
	}

	public synchronized void put(String id, Bitmap bitmap) {
		try {
			// Replacing an id first subtracts the old bitmap's size so the total is not counted
			// twice.
			if (cache.containsKey(id))
				size -= getSizeInBytes(cache.get(id));
			
			cache.put(id, bitmap);
			size += getSizeInBytes(bitmap);
			checkSize(0);
			
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Evicts from the oldest entry until size is back within limit; depth caps the retries after a
	 * ConcurrentModificationException at three.
	 */
	private void checkSize(int depth) {
		if (size > limit) {
			try {
				// least recently accessed item will be the first one iterated
				Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
				
				while (iter.hasNext()) {					
					Map.Entry<String, Bitmap> entry = iter.next();

					size -= getSizeInBytes(entry.getValue());
					iter.remove();

					if (size <= limit)
						break;
				}
			} catch (ConcurrentModificationException e) {
				// depending on the implementation of the failfast iterator in
				// LinkedHashMap a ConcurrentModificationException may be thrown
				// if so call checkSize again until no exception is thrown
				if (depth < 3)// maximum is 3 times call
					checkSize(depth + 1);
			}
		}
	}

	public void clear() {
		try {
			// NullPointerException sometimes happen here
			// http://code.google.com/p/osmdroid/issues/detail?id=78
			cache.clear();
			size = 0;
		} catch (NullPointerException ex) {
			Tr.e(MemoryCache.class, "NullPointerException sometimes happen here http://code.google.com/p/osmdroid/issues/detail?id=78");
			ex.printStackTrace();
		}
	}

	/**
	 * Recycled or null bitmaps count as zero, so a bitmap recycled while cached is subtracted as
	 * zero when evicted.
	 */
	long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled())
			return 0;

		// assume all Bitmaps have 4 bytes per pixel (ARGB_8888)
		return bitmap.getWidth() * bitmap.getHeight() * 4;
	}
}
