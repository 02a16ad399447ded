/*
 * Draws a fixed-height strip filled with a bitmap through a BitmapShader and moves the image
 * vertically to follow a scroll offset. setBitmap must run before setScrollOffset has any effect,
 * and drawing happens only while both the activity's backgroundBitmap and the bitmap given here
 * are non-null.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

import res.DimenRes;

public final class TiledBackgroundView extends View
{
    private MainActivity activity;
    private Paint paint = new Paint();
    private Shader shader;
    private Bitmap sourceBitmap;
    private Matrix matrix = new Matrix();

    public TiledBackgroundView(MainActivity activity)
    {
        super(activity);
        this.activity = activity;
        // A hardware layer keeps the shader fill ready to redraw as the scroll offset changes.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setScrollOffset (int scrollOffset)
    {
        // Returning here when sourceBitmap is null also keeps shader from being used before
        // setBitmap has created it.
        if (activity.backgroundBitmap == null || sourceBitmap == null)
            return;
        // Moves the image up by the offset; an offset of 100 draws the bitmap 100 px higher, and
        // CLAMP stretches its edge pixels over any area the image no longer covers.
        matrix.setTranslate(0.0f, -scrollOffset);
        shader.setLocalMatrix(matrix);
        paint.setShader (shader);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (activity.backgroundBitmap != null && sourceBitmap != null)
            canvas.drawRect(0.0f, 0.0f, getWidth(), getHeight(), paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height always comes from a dimension resource, whatever the parent asks for; only the
        // width follows the measure spec.
        int height = getResources().getDimensionPixelSize(DimenRes.TILED_BACKGROUND_HEIGHT);
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    /**
     * A null bitmap is ignored, so the previous shader, if any, stays in use.
     */
    public void setBitmap (Bitmap bitmap)
    {
        if (bitmap == null)
            return;
        sourceBitmap = bitmap;
        Bitmap carbon = Bitmap.createBitmap(bitmap);
        shader = new BitmapShader(carbon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader (shader);
        invalidate();
    }
}
