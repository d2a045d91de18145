package net.rbgrn.lightracer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the host's part for a SurfaceView: once the view is attached and laid out its holder
 * gets a Bitmap-backed surface, Callback.surfaceCreated + surfaceChanged are called on the main
 * thread, lockCanvas() hands out a Canvas over that Bitmap, and detaching calls surfaceDestroyed.
 * Use with @Config(shadows = ShadowBitmapSurfaceView.class); NATIVE graphics makes the pixels real.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    @RealObject private SurfaceView realView;
    private final BitmapHolder holder = new BitmapHolder();
    private final ViewTreeObserver.OnGlobalLayoutListener onLayout = this::syncSurface;
    private final View.OnAttachStateChangeListener onDetach = new View.OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View v) { }
        @Override public void onViewDetachedFromWindow(View v) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(onLayout);
            v.removeOnAttachStateChangeListener(this);
            holder.destroy();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        realView.getViewTreeObserver().addOnGlobalLayoutListener(onLayout);
        realView.addOnAttachStateChangeListener(onDetach);
    }

    private void syncSurface() {
        int w = realView.getWidth(), h = realView.getHeight();
        if (w > 0 && h > 0) holder.resize(w, h);
    }

    public BitmapHolder getBitmapHolder() { return holder; }

    /** A SurfaceHolder whose surface is a Bitmap. */
    public static class BitmapHolder implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        private final ReentrantLock lock = new ReentrantLock();
        private volatile Bitmap bitmap;
        private volatile Surface surface;
        private volatile int posts;
        private int format = PixelFormat.RGB_565;

        void resize(int w, int h) {
            boolean created = false;
            lock.lock();
            try {
                if (bitmap != null && bitmap.getWidth() == w && bitmap.getHeight() == h) return;
                created = bitmap == null;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                if (created) surface = new BitmapSurface();
            } finally {
                lock.unlock();
            }
            if (created) for (Callback c : callbacks) c.surfaceCreated(this);
            for (Callback c : callbacks) c.surfaceChanged(this, format, w, h);
        }

        void destroy() {
            if (bitmap == null) return;
            for (Callback c : callbacks) c.surfaceDestroyed(this);  // the game thread stops here
            lock.lock();
            try {
                bitmap = null;                               // surface.isValid() -> false
            } finally {
                lock.unlock();
            }
        }

        /** Copy of what has been posted so far (null before surfaceCreated). */
        public Bitmap snapshot() {
            lock.lock();
            try {
                return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } finally {
                lock.unlock();
            }
        }

        public int getPostCount() { return posts; }

        /** Games often poll holder.getSurface().isValid(); the stock Surface() is never valid here. */
        private class BitmapSurface extends Surface {
            @Override public boolean isValid() { return bitmap != null; }
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { this.format = format; }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return lockCanvas(null); }

        @Override public Canvas lockCanvas(Rect dirty) {
            lock.lock();
            if (bitmap == null) { lock.unlock(); return null; }    // no surface: same as a device
            Canvas canvas = new Canvas(bitmap);
            if (dirty != null) canvas.clipRect(dirty);
            return canvas;
        }

        @Override public void unlockCanvasAndPost(Canvas canvas) {
            posts++;
            lock.unlock();
        }

        @Override public Rect getSurfaceFrame() {
            Bitmap b = bitmap;
            return b == null ? new Rect() : new Rect(0, 0, b.getWidth(), b.getHeight());
        }

        @Override public Surface getSurface() { return surface; }
    }
}
