/*
 * Shows the live camera picture through OpenCV with a background-subtraction effect, and lets the
 * user save the shown frame to the gallery, switch between the back and front camera, and cycle
 * through three effect modes. onResume loads OpenCV, and the loader callback then enables the
 * camera view. onCameraViewStarted allocates the working Mats and a fresh MOG2 model. Each frame
 * goes through onCameraFrame, then effect, then effectAlgo and fixFlip. The frame that comes back
 * is kept in result, which the capture button reads under the activity's lock.
 */
package com.brasano.holdon;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.BackgroundSubtractor;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener2{

    /**
     * result is written on the camera thread and read by the capture click on the UI thread, so it
     * is only touched inside synchronized code on this activity.
     */
    private Mat mRgba, mFGMask, mFGMaskW, result, mRgbaT;
    /**
     * mScalar is a constant 255 image used as a divisor, so the 0/255 foreground mask becomes a
     * 0/1 multiplier.
     */
    private Mat mMaskFB, mMaskFW, mScalar;
    /**
     * The model keeps its state across frames, so a background is learned over time and not per
     * frame.
     */
    private BackgroundSubtractor mog2;

    private static final String TAG = "OpenCVCamera";
    private MOGCameraView cameraBridgeViewBase;
    private ImageButton captureImgBtn, flipCamImgBtn, flipChannelImgBtn;
    private AdView adView;

    /**
     * Effect mode: 0 is the raw frame, 1 keeps only the foreground on black, 2 is mode 1 with
     * black turned white. It starts at 2 and is changed only by the channel button.
     */
    private int mode = 2;
    /**
     * Mirrors the index given to the view so fixFlip and the capture rotation know which camera is
     * active. It must start equal to the index set in onCreate.
     */
    private int camIdx = CameraBridgeViewBase.CAMERA_ID_BACK;


    /**
     * On success the view is enabled and starts delivering frames; any other status goes to the
     * base class handling.
     */
    private BaseLoaderCallback baseLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status){
                case BaseLoaderCallback.SUCCESS:
                    cameraBridgeViewBase.enableView();
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ImageView banner = findViewById(R.id.hanlunbanner);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse("http://vendor.example");
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(content_url);
                startActivity(intent);
            }
        });

        // CAMERA is first in the array, which onRequestPermissionsResult relies on when it checks
        // grantResults[0].
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

        cameraBridgeViewBase = findViewById(R.id.cameraView);
        cameraBridgeViewBase.setVisibility(SurfaceView.VISIBLE);
        cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
        cameraBridgeViewBase.setCvCameraViewListener(this);

        captureImgBtn =  findViewById(R.id.imageButton);
        flipCamImgBtn =  findViewById(R.id.imageButton2);
        flipChannelImgBtn =  findViewById(R.id.imageButton3);

        captureImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // result holds the last frame returned by onCameraFrame, so this saves what is
                // currently shown. onCameraFrame writes it on the camera thread under this same
                // lock, so a copy is taken under the lock; before the first frame there is none.
                Mat mFrameCopy;
                synchronized (MainActivity.this) {
                    if (result == null || result.empty()) {
                        return;
                    }
                    mFrameCopy = result.clone();
                }
                Mat mOutputMatTrueOrientation = mFrameCopy;
                int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                // if the current orientation is portrait:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    // The front camera's image needs the opposite portrait rotation.
                    if (camIdx == CameraBridgeViewBase.CAMERA_ID_FRONT) {
                        mOutputMatTrueOrientation = rotateFrame(mOutputMatTrueOrientation,
                                Core.ROTATE_90_COUNTERCLOCKWISE);
                    } else {
                        mOutputMatTrueOrientation = rotateFrame(mOutputMatTrueOrientation,
                                Core.ROTATE_90_CLOCKWISE);
                    }
                }
                // otherwise only the reversed landscape rotation needs correcting:
                else
                {
                    switch (rotation)
                    {
                        case Surface.ROTATION_0 :
                            break;
                        case Surface.ROTATION_90 :
                            break;
                        case Surface.ROTATION_180 :
                            break;
                        case Surface.ROTATION_270 :
                            mOutputMatTrueOrientation =
                                    rotateFrame(mOutputMatTrueOrientation, Core.ROTATE_180);
                            break;
                    }
                }


                // matToBitmap needs a bitmap of the Mat's own size, so the size is taken after
                // rotation, which swaps width and height in portrait.
                Bitmap bmp = Bitmap.createBitmap(mOutputMatTrueOrientation.width(),
                        mOutputMatTrueOrientation.height(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(mOutputMatTrueOrientation, bmp);
                // The copy and its rotation (the same Mat when none was needed) are released.
                mFrameCopy.release();
                mOutputMatTrueOrientation.release();
                String image_description =
                        new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                // The title and description both carry the timestamp formatted as
                // yyyy-MM-dd_HH-mm-ss.
                MediaStore.Images.Media.insertImage(getContentResolver(), bmp,
                        "Picture-" + image_description, "Cap in " + image_description);
                Toast.makeText(MainActivity.this, "Image saved", Toast.LENGTH_SHORT).show();
            }
        });

        flipCamImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling and re-enabling the view restarts the camera. That runs
                // onCameraViewStopped and onCameraViewStarted again, so the Mats and the MOG2
                // model are rebuilt and the background is relearned from scratch.
                cameraBridgeViewBase.disableView();
                if(camIdx == CameraBridgeViewBase.CAMERA_ID_BACK){
                    camIdx = CameraBridgeViewBase.CAMERA_ID_FRONT;
                    cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
                }else{
                    camIdx = CameraBridgeViewBase.CAMERA_ID_BACK;
                    cameraBridgeViewBase.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
                }
                cameraBridgeViewBase.enableView();
            }
        });

        flipChannelImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counting down wraps from 0 back to 2, so the order is 2, 1, 0, 2.
                mode -= 1;
                if (mode < 0){
                    mode = 2;
                }
                switch (mode){
                    case 0:
                        Toast.makeText(MainActivity.this, "Ground Truth", Toast.LENGTH_SHORT).show();
                        break;
                    case 1:
                        Toast.makeText(MainActivity.this, "Dark Knight", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(MainActivity.this, "White Bull", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera view opens the camera only once it is told that CAMERA (asked first) is granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraBridgeViewBase.setCameraPermissionGranted();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // initDebug tries the libraries bundled with the app; only if that fails is the
        // asynchronous loader asked for the named version.
        if (!OpenCVLoader.initDebug()){
            Log.d(TAG, "Opencv library not loaded");
            OpenCVLoader.initAsync("3.4.1", this, baseLoaderCallback);
        }else{
            Log.d(TAG, "opencv loaded successfully");
            // When the libraries are already loaded, the callback is invoked directly, so the view
            // is enabled along the same path as an async success.
            baseLoaderCallback.onManagerConnected(BaseLoaderCallback.SUCCESS);
        }
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        result = new Mat();
        mRgba = new Mat(height, width, CvType.CV_8UC4);
        // Width and height are swapped here, giving the transposed shape of a frame.
        mRgbaT = new Mat(width, height, CvType.CV_8UC4);
        mFGMask = new Mat(height, width, CvType.CV_8UC1);
        mFGMaskW = new Mat(height, width, CvType.CV_8UC4);
        mMaskFB = new Mat(height, width, CvType.CV_8UC4);
        mMaskFW = new Mat(height, width, CvType.CV_8UC4);
        // Filled with 255 so that Core.divide maps a mask value of 255 to 1, while 0 and smaller
        // values such as 127 round to 0.
        mScalar = new Mat(height, width, CvType.CV_8UC1, new Scalar(255));

        mog2 = Video.createBackgroundSubtractorMOG2();

        ((BackgroundSubtractorMOG2) mog2).setHistory(50);
    }

    /**
     * Releases the native memory of each Mat; onCameraViewStarted creates new ones when the camera
     * starts again.
     */
    @Override
    public void onCameraViewStopped() {
        result.release();
        mRgba.release();
        mRgbaT.release();
        mFGMask.release();
        mFGMaskW.release();
        mScalar.release();
        mMaskFB.release();
        mMaskFW.release();
    }

    @Override
    public synchronized Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame cvCameraViewFrame) {
        mRgba = cvCameraViewFrame.rgba();
        // effect may change the frame in place, and its return value is what the view draws. The
        // method is synchronized so the capture click never clones result mid-update.
        result = effect(mRgba, mode);

        return result;
    }


    /**
     * The mode parameter hides the field, so the value passed in decides the effect. Mode 0, or
     * any value other than 1 and 2, only goes through fixFlip.
     */
    public Mat effect(Mat mFrame, int mode) {
        // Applies the filter selected by mode to mFrame.
        if (mode == 1) {
            mFrame = effectAlgo(mFrame, 1);
        } else if (mode == 2) {
            mFrame = effectAlgo(mFrame, 1);
            mFrame = effectAlgo(mFrame, 2);
        }

        return fixFlip(mFrame);
    }

    public Mat effectAlgo(Mat mTarget, int alg){
        // alg 파라미터를 활용해 사용할 알고리즘을 선택할 수 있습니다.

        if (alg == 1) {
            // apply updates the model with this frame and writes a single-channel mask, 0 for
            // background and 255 for foreground.
            mog2.apply(mTarget, mFGMask);
            Mat mOut = new Mat();
            Core.divide(mFGMask, mScalar, mOut);
            // The 0/1 mask is expanded to four channels so it can be multiplied element-wise with
            // the RGBA frame. Background pixels become 0 and foreground pixels keep their value.
            Imgproc.cvtColor(mOut, mFGMaskW, Imgproc.COLOR_GRAY2RGBA);
            Core.multiply(mFGMaskW, mTarget, mTarget);
            mOut.release();
        }

        if (alg == 2) {
            // One byte per channel, so a 640x480 RGBA frame needs 640*480*4 = 1,228,800 bytes. The
            // step of 4 below assumes this four-channel layout.
            byte[] mTargetData = new byte[(int) (mTarget.total() * mTarget.channels())];
            mTarget.get(0, 0, mTargetData);
            // turns black pixels white
            for (int i = 0; i < mTargetData.length; i += 4) {
                // A pixel is changed only when R, G and B are all 0, for example a background
                // pixel zeroed by alg 1. Its alpha byte is left alone, and truly black foreground
                // pixels also turn white.
                if ((mTargetData[i] & 0xFF) + (mTargetData[i + 1] & 0xFF) + (mTargetData[i + 2] & 0xFF) == 0) {
                    mTargetData[i] = (byte) 255;
                    mTargetData[i + 1] = (byte) 255;
                    mTargetData[i + 2] = (byte) 255;
                }
            }
            mTarget.put(0, 0, mTargetData);
        }

        return mTarget;
    }

    public Mat fixFlip(Mat mTarget){
        // 후면 카메라로 촬영할 때와 전면 카메라로 촬영할 때
        // 가로 모드, 세로 모드를 모두 고려해 출력되는 이미지를
        // "항상" 자연스러운 방향으로 출력할 수 있도록 하는 메소드입니다.
        // 인식되는 좌, 우가 실제와 다르게 출력되는 경우에는
        // Core.flip 메소드 부분을 수정하면 됩니다.
        if (camIdx == CameraBridgeViewBase.CAMERA_ID_FRONT){
            // 전면 카메라를 사용하는 경우입니다.
            if(getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE)
            {
                // flipCode 1 mirrors around the vertical axis, swapping left and right.
                Core.flip(mTarget, mTarget, 1);
            }
            else
            {
                // flipCode 0 flips around the horizontal axis, turning the image upside down.
                // Back-camera frames are returned unchanged.
                Core.flip(mTarget, mTarget, 0);
            }
        }
        return mTarget;
    }

    /**
     * Always returns a new Mat that the caller owns and must release. The input is left unchanged.
     */
    public Mat rotateFrame(Mat img, int rt) {
        Mat mRotated = new Mat();
        // rt: rotation type
        Core.rotate(img, mRotated, rt);
        return mRotated;
    }


}
