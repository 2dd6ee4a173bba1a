package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.journeyapps.barcodescanner.Size;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class QRCodeViewfinderView extends ViewfinderView {

    /**
     * Offset in pixels of the scan line below the frame top; it wraps back to 0 once it passes the
     * frame height.
     */
    public int scanLine = 0;
    public QRCodeViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public float[] gradientPositions = new float[]{0f, 0.5f, 1f};
    /**
     * Transparent, opaque white, transparent, so the scan line fades out toward both ends.
     */
    public int[] gradientColors = new int[]{0x00ffffff, 0xffffffff, 0x00ffffff};
    public LinearGradient gradient;

    @Override
    public void onDraw(Canvas canvas) {
        // Updates framingRect and previewSize from the camera preview before they are read.
        refreshSizes();
        // The frame and the preview size are null until the camera preview is configured, so
        // drawing is skipped until then.
        if (framingRect == null || previewSize == null) {
            return; // not ready yet, early draw before done configuring
        }
        Rect frame = framingRect;
        Size previewFrame = previewSize;
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 绘制取景框四个角的白色边角
        paint.setColor(Color.WHITE);
        // Bracket bars are i = 10 pixels thick and j = 70 pixels long, so each corner is one 70x10
        // bar and one 10x70 bar.
        int i = 10;
        int j = 70;
        canvas.drawRect(frame.left, frame.top, frame.left + j, frame.top + i, this.paint);
        canvas.drawRect(frame.left, frame.top, frame.left + i, frame.top + j, this.paint);
        canvas.drawRect(frame.right - j, frame.top, frame.right, frame.top + i, this.paint);
        canvas.drawRect(frame.right - i, frame.top, frame.right, frame.top + j, this.paint);
        canvas.drawRect(frame.left, frame.bottom - i, frame.left + j, frame.bottom, this.paint);
        canvas.drawRect(frame.left, frame.bottom - j, frame.left + i, frame.bottom, this.paint);
        canvas.drawRect(frame.right - j, frame.bottom - i, frame.right, frame.bottom, this.paint);
        canvas.drawRect(frame.right - i, frame.bottom - j, frame.right, frame.bottom, this.paint);
        // The four rectangles tile everything outside the frame; the +1 offsets keep the frame's
        // bottom and right edge lines uncovered by the mask.
        int color = this.resultBitmap != null ? this.resultColor : this.maskColor;                //画取景框外的暗灰色的表面，分四个部分
        this.paint.setColor(color);
        canvas.drawRect(0.0F, 0.0F, width, frame.top, this.paint);
        canvas.drawRect(0.0F, frame.top, frame.left, frame.bottom + 1, this.paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, this.paint);
        canvas.drawRect(0.0F, frame.bottom + 1, width, height, this.paint);                //如果有二维码结果的Bitmap，在扫取景框内绘制不透明的result Bitmap
        if (this.resultBitmap != null) {
            // Alpha 160 draws the result bitmap semi-opaque over the frame.
            this.paint.setAlpha(160);
            canvas.drawBitmap(this.resultBitmap, null, frame, this.paint);
        } else {
            int middle = frame.height() / 2 + frame.top;
            int m = frame.top;
            // With a 300 pixel tall frame, the line reaches 300 after 60 draws and wraps to 0 on
            // the 61st, when it would be 305.
            scanLine += 5;
            if (scanLine > frame.height()) {
                scanLine = 0;
            }
            // The shader is rebuilt every draw because it is tied to the line's current position.
            gradient = new LinearGradient(frame.left + 1, m + scanLine, frame.right - 1, m + scanLine + 10,
                    gradientColors, gradientPositions, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
            canvas.drawRect(frame.left + 1, m + scanLine, frame.right - 1, m + scanLine + 10, paint);
            // Cleared so the dots below and the next draw's brackets and mask use flat colour.
            paint.setShader(null);
            // Maps preview coordinates into the frame; a 600 pixel wide frame over a 1200 pixel
            // preview gives 0.5, so a point at x 400 is drawn 200 pixels right of frame.left.
            float scaleX = (float) frame.width() / (float) previewFrame.width;
            float scaleY = (float) frame.height() / (float) previewFrame.height;
            List<ResultPoint> currentPossible = this.possibleResultPoints;
            List<ResultPoint> currentLast = this.lastPossibleResultPoints;
            int frameLeft = frame.left;
            int frameTop = frame.top;            //如果没找到可能的结果，只绘制当前frame中的点，
            // 否则使用不透明的画笔绘制这些结果所在的位置，并将其放入lastPossibleResults当中，以便下一次被绘制
            if (currentPossible.isEmpty()) {
                this.lastPossibleResultPoints = null;
            } else {
                // A fresh list replaces the current one, so points found after this draw are
                // collected separately from those being drawn.
                this.possibleResultPoints = new ArrayList<>(5);
                this.lastPossibleResultPoints = currentPossible;
                this.paint.setAlpha(160);                //绘制未确定的可能点，六个像素的圆点代表
                this.paint.setColor(this.resultPointColor);
                Iterator<ResultPoint> possibleIterator = currentPossible.iterator();

                while (possibleIterator.hasNext()) {
                    ResultPoint point = possibleIterator.next();
                    canvas.drawCircle((float) ((int) (point.getX() * scaleX) + frameLeft), (float) ((int) (point.getY() * scaleY) + frameTop), 6.0F, this.paint);
                }
            }            //绘制lastPossibleResults中的点，三个像素的圆点代表
            // Points from the previous draw are shown once more at lower alpha and a smaller
            // radius.
            if (currentLast != null) {
                this.paint.setAlpha(80);
                this.paint.setColor(this.resultPointColor);
                Iterator<ResultPoint> lastIterator = currentLast.iterator();

                while (lastIterator.hasNext()) {
                    ResultPoint point = lastIterator.next();
                    canvas.drawCircle((float) ((int) (point.getX() * scaleX) + frameLeft), (float) ((int) (point.getY() * scaleY) + frameTop), 3.0F, this.paint);
                }
            }
            // Only the frame region is invalidated, about 60 times a second.
            postInvalidateDelayed(16L, frame.left, frame.top, frame.right, frame.bottom);
        }
    }
}
