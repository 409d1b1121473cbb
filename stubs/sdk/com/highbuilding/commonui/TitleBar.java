// Stand-in for the older title bar of the com.highbuilding.commonui UI library (not served by any
// registry); the same bar as the library's widget.TitleBar.
package com.highbuilding.commonui;

import android.content.Context;
import android.util.AttributeSet;

public class TitleBar extends com.highbuilding.commonui.widget.TitleBar {
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
