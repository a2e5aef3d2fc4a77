// Stand-in for the P2P camera SDK sample's live view (com.thecamhi.base.MyLiveViewGLMonitor): an
// ImageView the camera session draws its frames into.
package com.thecamhi.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.thecamhi.bean.MyCamera;

public class MyLiveViewGLMonitor extends ImageView {
    public MyLiveViewGLMonitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    // shows the camera's last frame until its stream delivers a new one
    public void setCamera(MyCamera camera) {
        Bitmap last = camera.getSnapshot();
        if (last != null) setImageBitmap(last);
    }
}
