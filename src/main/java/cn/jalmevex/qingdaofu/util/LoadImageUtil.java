/*
 * Loads small thumbnails from local file paths on a five-thread pool and caches them by path in
 * soft references that memory pressure can clear. loadBitmap returns a cached bitmap at once, or
 * returns null and decodes in the background, passing the result to the callback on the handler's
 * thread.
 */
package cn.jalmevex.qingdaofu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadImageUtil {  
	  private ExecutorService executorService = Executors.newFixedThreadPool(5);  
	  /**
	   * The no-argument Handler binds to the constructing thread's Looper, so callbacks run on
	   * that thread.
	   */
	  private final Handler handler = new Handler();  
	  private ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();  
	  public interface ImageCallback { public void imageLoaded(Bitmap imageDrawable); }  

	  public Bitmap loadBitmap(final String imageUrl, final ImageCallback imageCallback) {  
	    if (imageCache.containsKey(imageUrl)) {  
	      SoftReference<Bitmap> softReference = imageCache.get(imageUrl);  
	      Bitmap cached = softReference.get();  
	      if (cached != null) {  
	        return cached;  
	      }  
	    }  
	    // Each miss submits its own task, even when a load for the same path is already running.
	    executorService.submit(new Runnable() {  
	      public void run() {  
	        try {  
	          final Bitmap bitmap = loadImage(imageUrl);  
	          imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));  
	          handler.post(new Runnable() {  
	            public void run() {  
	              imageCallback.imageLoaded(bitmap);  
	            }  
	          });  
	        } catch (Exception e) {  
	          // Thrown inside a task passed to submit, this is held in the discarded Future, so
	          // the callback is never called.
	          throw new RuntimeException(e);  
	        }  
	      }  
	    });  
	    return null;  
	  }  

	  //从本地文件加载缩略图  
	  private Bitmap loadImage(String image){
		  File file = new File(image);
		  Bitmap bitmap = null;
		  // A missing file yields a null bitmap, and its null cache entry makes later calls load
		  // again.
		  if (file.exists()) {
			  bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image),80,110, true);
			  ByteArrayOutputStream jpegStream = new   ByteArrayOutputStream();
			  bitmap.compress(Bitmap.CompressFormat.JPEG, 60, jpegStream);
		  }		
		  return bitmap;
	  }  


}
