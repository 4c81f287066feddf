// Stand-in for the TouchImageView library (served by no registry here): a plain ImageView without
// the pinch-zoom engine; the app only uses the inherited setImageBitmap and setOnLongClickListener.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
