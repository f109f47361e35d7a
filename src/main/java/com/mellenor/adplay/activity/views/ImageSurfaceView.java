/*
 * Draws one image file once onto a surface. The path-taking constructor registers the view as its
 * own holder callback, and when the surface is created the file is decoded at half resolution and
 * painted at the canvas origin. The change and destroy callbacks do nothing, so the image is not
 * redrawn.
 */
package com.mellenor.adplay.activity.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellenor.adplay.utils.LogUtil;

public class ImageSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ImageSurfaceView";

    private SurfaceView mSurfaceV;
    private SurfaceHolder surfaceHolder;
    private String imgUrl;

    public ImageSurfaceView(Context context, String url) {
        super(context);

        this.imgUrl = url;

        surfaceHolder = getHolder();
        // The buffer stays 640x480 whatever the view size, and the system scales it to fit the
        // view.
        surfaceHolder.setFixedSize(640, 480);
        surfaceHolder.addCallback(this);

    }

    /**
     * This constructor sets no path and registers no callback, so this view draws nothing itself.
     */
    public ImageSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Canvas canvas = null;
        try {
            canvas = holder.lockCanvas(null);
            synchronized (holder) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // A sample size of 2 halves each dimension, so a 1280x960 file decodes to 640x480
                // and fills the fixed buffer exactly.
                options.inSampleSize = 2;

                Bitmap bitmap = BitmapFactory.decodeFile(imgUrl, options);
                // An identity matrix draws the bitmap unscaled at the top-left corner.
                Matrix matrix = new Matrix();
                canvas.drawBitmap(bitmap, matrix, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, e, "surfaceCreated draw error url={}", imgUrl);
        } finally {
            // The canvas is posted only if locking succeeded; an exception thrown during locking
            // leaves it null.
            if (canvas != null) {
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
