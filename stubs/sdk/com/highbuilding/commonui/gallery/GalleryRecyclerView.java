// Stand-in for the paging gallery list of the com.highbuilding.commonui UI library (not served by any
// registry): a RecyclerView whose pages snap into place, opening at a given position.
package com.highbuilding.commonui.gallery;

import android.content.Context;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** Only the snapping and the first position take effect; the fling, paging and animation settings do nothing. */
public class GalleryRecyclerView extends RecyclerView {
    private int initPosition;

    public GalleryRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryRecyclerView initFlingSpeed(int speed) {
        return this;
    }

    public GalleryRecyclerView initPageParams(int pageMargin, int leftPageVisibleWidth) {
        return this;
    }

    public GalleryRecyclerView setAnimFactor(float factor) {
        return this;
    }

    public GalleryRecyclerView setAnimType(int type) {
        return this;
    }

    public GalleryRecyclerView autoPlay(boolean autoPlay) {
        return this;
    }

    public GalleryRecyclerView intervalTime(int interval) {
        return this;
    }

    public GalleryRecyclerView initPosition(int position) {
        initPosition = position;
        return this;
    }

    public GalleryRecyclerView setUp() {
        new PagerSnapHelper().attachToRecyclerView(this);
        scrollToPosition(initPosition);
        return this;
    }
}
