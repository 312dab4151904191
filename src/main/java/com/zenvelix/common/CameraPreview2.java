/*
 * Shows a live camera preview in its own surface, opening the first front camera at construction
 * and letting callers switch cameras, take pictures and release the camera. Each surface change
 * stops the preview, picks the preview size closest to the size last set by onMeasure, sets
 * display and capture rotation from the activity's display rotation and restarts the preview;
 * surface events then go on to mSurfaceCallback when it is set. The context must be an Activity,
 * and a front camera must open, since the constructor reads its parameters at once.
 */
package com.zenvelix.common;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraPreview2 extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Context mContext;
    private SurfaceHolder mHolder;
    private SurfaceHolder mCurrentHolder;
    private Camera mCamera;
    private Camera.CameraInfo mCameraInfo;
    private List<Camera.Size> mSupportedPreviewSizes;
    private Camera.Size mPreviewSize;
    public SurfaceHolder.Callback mSurfaceCallback = null;
    /**
     * Last measured view size, a 1080 by 1920 portrait until onMeasure runs; getOptimalSize
     * matches preview sizes against it.
     */
    private int currentWidth=1080;
    private int currentHeight=1920;
    private int camerasCount=0;
    /**
     * Index of the opened camera, -1 until one opens; changeCameraInstance steps it modulo
     * camerasCount.
     */
    private int currentCamera=-1;
    public CameraPreview2(Context context) {
        super(context);
        mContext = context;
        setCameraInstance();
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size s: mSupportedPreviewSizes) {
            Log.d(TAG,s.width+"/"+s.height);
        }
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
    public Surface getSurface(){
        return mCurrentHolder.getSurface();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated");
        mCurrentHolder = holder;
        if(mSurfaceCallback!=null){
            mSurfaceCallback.surfaceCreated(holder);
        }
    }

    /**
     * Only stops the preview; the camera stays open until release or changeCameraInstance.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestroyed");
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        if(mSurfaceCallback!=null){
            mSurfaceCallback.surfaceDestroyed(holder);
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        Log.d(TAG,"surfaceChanged => w="+w+", h="+h);
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // Runs on every surface change, e.g. a resize, so size and rotation are recomputed for the
        // new surface before the preview restarts.
        initCamera();


        if(mSurfaceCallback!=null){
            mSurfaceCallback.surfaceChanged(holder,format,w,h);
        }

    }

    /**
     * Combines the display rotation with the camera's mount orientation into the degrees passed to
     * setDisplayOrientation; mContext is cast to Activity to read the display.
     */
    public  int getCorrectCameraOrientation( Camera.CameraInfo info, Camera camera)
    {
        int rotation = ( ( Activity ) mContext).getWindowManager().getDefaultDisplay()
                .getRotation();

        int degrees = 0;

        switch ( rotation )
        {
            case Surface.ROTATION_0:
            {
                degrees = 0;

                break;
            }
            case Surface.ROTATION_90:
            {
                degrees = 90;

                break;
            }

            case Surface.ROTATION_180:
            {
                degrees = 180;

                break;
            }
            case Surface.ROTATION_270:
            {
                degrees = 270;

                break;
            }
        }

        int result;

        if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
        {
            result = ( info.orientation + degrees ) % 360;
            // Example: orientation 270 with degrees 0 gives 270, then (360 - 270) % 360 = 90; with
            // degrees 90 it gives 0 both times.
            result = ( 360 - result ) % 360; // compensate the mirror
            Log.d("CAMERATEST", "rotation:"+rotation);
            Log.d("CAMERATEST", "orientation:"+info.orientation);
            Log.d("CAMERATEST", "degrees:"+degrees);
            Log.d("CAMERATEST", "result:"+result);
        }
        else
        {
            // Adding 360 keeps the value non-negative before %, which keeps the dividend's sign in
            // Java; e.g. orientation 90 with degrees 270 gives (90 - 270 + 360) % 360 = 180.
            result = ( info.orientation - degrees + 360 ) % 360;
        }
        return result;
    }

    /**
     * One candidate size with its signed ratio and pixel differences from the view, kept only so
     * the sizes can be sorted.
     */
    private static class RatioDiffs{
        public float ratioDiff;
        public int pixelsDiff;
        public Camera.Size size;
    }

    private Camera.Size getOptimalSize(List<Camera.Size> sizes) {
        // Try to find an size match aspect ratio and size
        Camera.Size optimalSize = null;
        // The view's height over width is compared with each size's width over height, so a
        // 1080x1920 view and a 1920x1080 size differ by 0.
        final float ratio = (float) currentHeight / currentWidth;
        int pixels = currentHeight * currentWidth;

        List<RatioDiffs> ratios = new ArrayList<RatioDiffs>();
        for (Camera.Size size : sizes) {

            RatioDiffs r = new RatioDiffs();
            r.size = size;
            float thisRatio = (float) size.width / size.height;
            int thisPixels = size.height * size.width;
            r.ratioDiff = ratio - thisRatio;
            r.pixelsDiff = pixels - thisPixels;

            ratios.add(r);
        }
        // Sorts by |ratioDiff| times the square root of |pixelsDiff|, lowest first. An exact ratio
        // match scores 0, so for a 1080x1920 view 1920x1080 and 1280x720 tie and the stable sort
        // keeps the earlier one; 640x480 scores about 0.444 * 1329 = 590.
        Collections.sort(ratios, (left, right) ->{
            float lratiodiff = Math.abs(left.ratioDiff) * (float)Math.sqrt(Math.abs(left.pixelsDiff));
            float rratiodiff = Math.abs(right.ratioDiff) * (float)Math.sqrt(Math.abs(right.pixelsDiff));

            if(lratiodiff > rratiodiff) return 1;
            if(lratiodiff == rratiodiff) return 0;
            return -1;
        });

        // An empty size list makes get(0) throw, so sizes must hold at least one entry.
        optimalSize = ratios.get(0).size;
        Log.d(TAG, "optimal Size:"+optimalSize.width+"/"+optimalSize.height);
        Log.d(TAG, "choose Size:"+sizes.get(0).width+"/"+sizes.get(0).height);
        return optimalSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = View.MeasureSpec.getSize(heightMeasureSpec);
        Log.e(TAG, "width:"+width+" height: "+height);

        currentWidth = width;
        currentHeight = height;
        setMeasuredDimension(width, height);
    }

    private void setCameraInstance() {

        camerasCount = Camera.getNumberOfCameras();

        Camera c = null;
        for (int camNo = 0; camNo < camerasCount; camNo++) {
            // A new info each camera, so mCameraInfo keeps describing the one that was opened.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(camNo, cameraInfo);

            // The first front camera that opens is kept; later ones are not opened.
            if (c == null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    currentCamera=camNo;
                    c = Camera.open(camNo);
                    mCameraInfo=cameraInfo;
                } catch (RuntimeException e) {
                    Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }
        mCamera=c;
    }

    /**
     * Applies the preview size, then the display and capture rotation, then attaches this view's
     * holder and starts the preview; any exception is only logged, so a failure leaves the preview
     * stopped.
     */
    private void initCamera() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();

            // Choose the most adequate preview size
            Camera.Size previewSize = getOptimalSize(mSupportedPreviewSizes);
            parameters.setPreviewSize(previewSize.width, previewSize.height);

            mCamera.setParameters(parameters);
            int cameraRotation = getCorrectCameraOrientation(mCameraInfo, mCamera);

            mCamera.setDisplayOrientation(cameraRotation);
            Camera.Parameters p = mCamera.getParameters();
            // A front camera's capture rotation is the display rotation plus 180, e.g. 90 becomes
            // 270; a rear camera's is the display rotation.
            p.setRotation(mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (cameraRotation + 180) % 360 : cameraRotation);
            mCamera.setParameters(p);

            mCamera.setPreviewDisplay(mHolder);

            mCamera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    /**
     * Cycles through every camera: with two cameras index 1 becomes 0. The old camera is released
     * before opening so that, with one camera, (0 + 1) % 1 = 0 can reopen the same device.
     */
    public void changeCameraInstance(){
        int previousCamera = currentCamera;
        currentCamera = (currentCamera + 1) % camerasCount;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        if(mCamera!=null)
            mCamera.release();

        try {
            mCamera = Camera.open(currentCamera);
            Camera.getCameraInfo(currentCamera, cameraInfo);
            mCameraInfo = cameraInfo;
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size s: mSupportedPreviewSizes) {
                Log.d(TAG,s.width+"/"+s.height);
            }
            initCamera();
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
            // The released instance is not kept: the camera used before is opened again.
            currentCamera = previousCamera;
            mCamera = Camera.open(currentCamera);
            initCamera();
        }
    }


    public void takePicture(Camera.PictureCallback mPicture){
        // No shutter or raw callback; the JPEG bytes go to the given callback. The platform stops
        // the preview after a picture, so callers restart it with startPreview.
        mCamera.takePicture(null, null, mPicture);
    }
    /**
     * Clearing the field lets surfaceDestroyed skip stopPreview; the other camera methods need
     * changeCameraInstance to open a camera first.
     */
    public void release(){
        mCamera.release();
        mCamera=null;
    }

    public void startPreview() {
        mCamera.startPreview();
    }

    public void stopPreview() {
        mCamera.stopPreview();
    }
}
