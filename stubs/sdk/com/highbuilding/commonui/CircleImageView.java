// Stand-in for the round image view of the com.highbuilding.commonui UI library (not served by any
// registry); it shows its image unclipped.
package com.highbuilding.commonui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
