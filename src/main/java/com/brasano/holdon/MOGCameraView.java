package com.brasano.holdon;

import android.content.Context;
import android.util.AttributeSet;

import org.opencv.android.JavaCameraView;

// The app's camera view, as activity_main's cameraView inflates it.
public class MOGCameraView extends JavaCameraView {

    public MOGCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
