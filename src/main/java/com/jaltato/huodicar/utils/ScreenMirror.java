/*
 * Mirrors a virtual screen to the network. A DisplayPresentation is shown on a VirtualDisplay that
 * renders into the input surface of an H.264 MediaCodec encoder. A background EncodeThread drains
 * the encoded packets and sends them through NetControl's udpTools. init must run first: it fixes
 * the size, starts the encoder and creates the display on the encoder's surface. showPresentation
 * then puts content on that display and starts the thread. stopDisplay hides it and stops sending,
 * and release tears the parts down and clears the shared instance. captureImageTo and captureView
 * turn a frame or a view into a bitmap.
 */
package com.jaltato.huodicar.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.net.NetControl;
import com.jaltato.huodicar.views.DisplayPresentation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScreenMirror implements DisplayManager.DisplayListener {

    private static final String TAG_DISPLAY = "display";
    private DisplayManager displayManager;

    private MediaCodec encoder;
    private Surface surface;

    private DisplayPresentation presentation;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private Context context;

    private static final int DEFAULT_FLAG = 0;
    private static ScreenMirror instance;
    private String displayName = "VirtualDisplay_HB";
    /**
     * Public size read by captureView and initEncoder; init replaces these defaults with 1280x900.
     */
    public int width = 200;
    public int height = 400;
    private int densityDpi = 480;
    private MediaCodec.BufferInfo bufferInfo;
    private Tip tip;
    private EncodeThread encodeThread; //编码线程
    /**
     * Shared between the caller's thread and EncodeThread; clearing it ends the encode loop after
     * the current pass.
     */
    public AtomicBoolean running = new AtomicBoolean(false);//正在编码标志位

    /**
     * Holds the last H.264 config packet seen. It stays empty until the encoder emits one, so a
     * keyframe arriving before that is sent without a prefix.
     */
    byte[] codecConfig = new byte[0];


    /**
     * Calls pumpEncodedFrame repeatedly while running is set. An exception from one pass is
     * printed and the loop carries on.
     */
    class EncodeThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (running.get()) {
                try {
                    pumpEncodedFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reduces a bitmap by one of five strategies chosen by type, then logs the result's byte size.
     * Type 1 round-trips through JPEG at full size, and 2 decodes that JPEG at half width and
     * height. Type 3 scales by a matrix to half, and 4 does as 2 but decodes as RGB_565. Any other
     * value stretches the bitmap to exactly 640x480.
     */
    private Bitmap scaleBitmap(int type, Bitmap bitmap) {
        Bitmap result = null;
        if (type == 1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] compressedGroupData = baos.toByteArray();
            result = BitmapFactory.decodeByteArray(compressedGroupData, 0, compressedGroupData.length);
        } else if (type == 2) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 2 halves each side, e.g. 1280x900 decodes to 640x450.
            opts.inSampleSize = 2;
            result = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);
        } else if (type == 3) {
            Matrix matrix = new Matrix();
            matrix.setScale(0.5f, 0.5f);
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } else if (type == 4) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4, so 640x450 needs 576000 bytes rather
            // than 1152000.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inSampleSize = 2;
            result = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.toByteArray().length, opts);
        } else { //图片尺寸压缩
            result = Bitmap.createScaledBitmap(bitmap, 640, 480, true);
        }

        LogUtils.debug(TAG_DISPLAY, "---BitMapCompress---size = " + result.getAllocationByteCount() + ",width = " + result.getWidth() + ",height = " + result.getHeight());
        return result;
    }


    /**
     * Depends on the encoder's input surface, so initEncoder has to run first. Without a surface
     * no display is created and virtualDisplay stays null.
     */
    private void createVirtualDisplay() {
        LogUtils.debug(TAG_DISPLAY, "---GetCreateDisPlay******---createVirtualDisplay---name = " + displayName + ",width = " + width + ",height = " + height + ",densityDip = " + densityDpi);
        if (surface == null) {
            return;
        }
        // The display renders straight into the encoder's input surface, so whatever is drawn on
        // it becomes encoded frames.
        virtualDisplay = displayManager.createVirtualDisplay(displayName, width, height, densityDpi, surface, DEFAULT_FLAG);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = virtualDisplay.getDisplay();
        display.getRealMetrics(metrics);
    }

    private Display getDisplay(boolean required) {
        LogUtils.debug(TAG_DISPLAY, "********GetDisplay  ***** ");
        return virtualDisplay == null ? null : virtualDisplay.getDisplay();
    }

    /**
     * Sets up and starts an H.264 encoder fed by a Surface, at 700000 bit/s, 20 frames per second
     * and one keyframe per second. It does nothing while an encoder already exists.
     */
    private void initEncoder() {
        if (encoder != null) {
            return;
        }

        int m_width = width;
        int m_height = height;
        // Odd sizes lose one pixel, e.g. 1281x901 becomes 1280x900.
        if (width % 2 != 0) {
            m_width -= 1;
        }
        if (height % 2 != 0) {
            m_height -= 1;
        }
        MediaFormat videoMediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, m_width, m_height);
        videoMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 700000);
        videoMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 20);
        videoMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If creation failed, the encoder stays null and no surface is made, so
        // createVirtualDisplay later finds no surface.
        if (encoder == null) return;

        encoder.configure(videoMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        surface = encoder.createInputSurface(); //设置关联的surface

        encoder.start();
    }

    public static ScreenMirror getInstance() {
        if (instance == null) {
            instance = new ScreenMirror();
        }

        return instance;
    }

    ByteBuffer outputBuffer;

    /**
     * Pulls one output buffer, waiting without limit because the timeout is -1. It copies the
     * bytes, marks config and keyframe packets, and sends the result through the UDP tools. Then
     * it hands the buffer back to the codec.
     */
    private void pumpEncodedFrame() {
        if (bufferInfo == null) {
            bufferInfo = new MediaCodec.BufferInfo();
        }


        int outIndex = encoder.dequeueOutputBuffer(bufferInfo, -1);
        LogUtils.debug(TAG_DISPLAY, "dequeue output buffer index=" + outIndex);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:

                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:

                // This status is returned only when a timeout elapses; if it comes, the thread
                // pauses 500 ms before the next pass.
                try {
                    // wait 500ms
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                break;

            default:

                if (outIndex >= 0) {
                    outputBuffer = encoder.getOutputBuffer(outIndex);
                    // An empty buffer is not sent, but it is still released below.
                    if (bufferInfo.size == 0) {
                        outputBuffer = null;
                    }

                    if (outputBuffer != null) {
                        int length = bufferInfo.size;
                        byte[] bytes = new byte[length];
                        outputBuffer.get(bytes);
                        LogUtils.debug(TAG_DISPLAY, "数据:" + ",size = " + length);

                        // A start code 00 00 00 01 followed by 0x67 marks a sequence parameter
                        // set. It is kept in codecConfig and also sent on its own.
                        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1 && bytes[4] == 0x67) { //SPS配置数据
                            codecConfig = bytes;
                        } else if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1 && bytes[4] == 0x65) { //关键帧
                            byte[] bytes2 = new byte[codecConfig.length + bytes.length];
                            System.arraycopy(codecConfig, 0, bytes2, 0, codecConfig.length);
                            System.arraycopy(bytes, 0, bytes2, codecConfig.length, bytes.length);
                            bytes = bytes2;
                        } else if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 1) { //非关键帧
                            byte key = bytes[4];
                        }

                        NetControl.getInstance().udpTools.sendData(bytes);
                    }

                    // The buffer goes back to the codec whether or not it held data. Render is
                    // false because the output goes to the network, not to a surface.
                    encoder.releaseOutputBuffer(outIndex, false);
                }
                break;
        }
    }


    /**
     * Starts at most one encode thread. running is set before start so the loop does not exit at
     * once.
     */
    private void startEncodeThread() {
        if (encodeThread == null) {
            encodeThread = new EncodeThread();
            running.set(true);
            encodeThread.start();
        }
    }

    /**
     * 停止编码线程
     */
    private void stopEncodeThread() {
        // Clears the flag first, then waits for the thread to finish its current pass. The field
        // is then dropped, so a later start creates a fresh thread.
        running.set(false);

        try {
            if (encodeThread != null) {
                encodeThread.join();
                encodeThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes the newest frame from imageReader, turns its first plane into a bitmap, shrinks it
     * with strategy 4 and shows it in the view. It returns early when there is no reader or no new
     * image.
     */
    public void captureImageTo(ImageView view) {
        if (imageReader == null) {
            LogUtils.debug(TAG_DISPLAY, "----ImageReaderCapture mImageReader is null---");
            return;
        }

        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            LogUtils.debug(TAG_DISPLAY, "----ImageReaderCapture image is null-----");
            return;
        }

        int tmp_width = image.getWidth();
        int tmp_height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();

        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows can be longer than the visible width. For example, width 1280, pixelStride 4 and
        // rowStride 5184 give 64 padding bytes. The bitmap is then made 1296 wide to take the raw
        // buffer and cropped back to 1280.
        int rowPadding = rowStride - pixelStride * tmp_width;
        LogUtils.debug(TAG_DISPLAY, "----ImageReaderCapture image is -----width = " + tmp_width + ",height = " + tmp_height + ",pixelStride = " + pixelStride + ",rowStride = " + rowStride + ",rowPadding = " + rowPadding);

        Bitmap bmp = Bitmap.createBitmap(tmp_width + rowPadding / pixelStride, tmp_height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        bmp = Bitmap.createBitmap(bmp, 0, 0, tmp_width, tmp_height);
        if (bmp != null) {
            LogUtils.debug(TAG_DISPLAY, "----ImageReaderCapture bitmap is ok-----" + bmp.getAllocationByteCount());
            Bitmap tmp = scaleBitmap(4, bmp);
            view.setImageBitmap(tmp);
        } else {
            LogUtils.debug(TAG_DISPLAY, "----ImageReaderCapture bitmap is null-----");
        }
        // Closing the image returns it to the reader so later frames can be acquired.
        image.close();
    }

    public boolean isDisplaying() {
        boolean result = false;

        // True only when the presentation exists and is showing, and the UDP tools exist and
        // report a connection.
        result = presentation != null && presentation.isShowing() && NetControl.getInstance().udpTools != null && NetControl.getInstance().udpTools.isConnected();

        LogUtils.debug(TAG_DISPLAY, "---IsDisplaying = " + result);
        return result;
    }

    /**
     * Shows DisplayPresentation on the virtual display, creating it only once. On Android O and
     * later it also starts streaming. With a UDP connection it begins sending and starts the
     * encode thread; while only streaming it starts the thread alone. Below O only the
     * presentation is shown.
     */
    public void showPresentation(Activity activity) {
        Display display = getDisplay(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (display == null) {
                LogUtils.i(TAG_DISPLAY, "---ShowActivity--display is null");
                return;
            }
            if (presentation == null) {
                presentation = new DisplayPresentation(activity, getDisplay(false));
            }

            if (!presentation.isShowing()) {
                presentation.show();
            }

            if ((NetControl.getInstance().udpTools.isConnected())) {
                NetControl.getInstance().udpTools.startSending();
                startEncodeThread();
            } else if (NetControl.getInstance().udpTools.isStreaming()) {
                startEncodeThread();
            }

        } else {
            if (display == null) {
                LogUtils.i(TAG_DISPLAY, "---ShowActivity--display is null");
                return;
            }
            if (presentation == null) {
                presentation = new DisplayPresentation(activity, display);
            }

            if (!presentation.isShowing()) {
                presentation.show();
            }
        }

    }

    /**
     * Draws the view into a new RGB_565 bitmap of the current width and height; any part of the
     * view beyond that size is cut off.
     */
    public Bitmap captureView(View view) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(result);
        view.draw(canvas);

        return result;
    }

    public Tip getTip() {
        return tip;
    }

    /**
     * Hides rather than dismisses the presentation, so showPresentation can show the same one
     * again. It then sends stream command 17 with an empty payload and stops UDP sending. The
     * encoder and encode thread are stopped only by release.
     */
    public void stopDisplay() {
        if (presentation != null && presentation.isShowing()) {
            presentation.hide();
        }

        NetControl.getInstance().sendStream(17, new byte[0]);

        NetControl.getInstance().udpTools.stopSending();

    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayChanged(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    /**
     * Must run before showPresentation. It gets the DisplayManager, starts the encoder and
     * registers this object as a display listener. It then creates the virtual display and finally
     * initializes NetControl with the application context.
     */
    public void init(Context activity) {
        this.context = activity;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        densityDpi = metrics.densityDpi;

        // These fixed values replace the screen metrics read just above, so the encoder and
        // virtual display are always 1280x900 at 320 dpi.
        width = 1280;
        height = 900;
        densityDpi = 320;

        initEncoder();

        displayManager.registerDisplayListener(this, null);

        // Creates a display only when none exists, so a repeated init keeps the first one.
        if (getDisplay(false) == null) {
            createVirtualDisplay();
        }

        NetControl.getInstance().init(activity.getApplicationContext());
    }


    public void setTip(Tip tip) {
        this.tip = tip;
    }


    public void setPresentationMode(int mode) {
        if (presentation != null) {
            presentation.setMode(mode);
        }
    }

    /**
     * Tears down in this order: listener, presentation, virtual display, encoder, then the encode
     * thread. It then clears the shared instance, so the next getInstance builds a new object, and
     * releases NetControl.
     */
    public void release() {
        if (displayManager != null) {
            displayManager.unregisterDisplayListener(this);
        }

        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        stopEncodeThread();

        instance = null;

        NetControl.getInstance().release();
    }



}
