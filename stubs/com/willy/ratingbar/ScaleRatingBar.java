// Small working replacement for the SimpleRatingBar library's ScaleRatingBar: the plain star
// rating bar of BaseRatingBar (no scale animation).
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;

public class ScaleRatingBar extends BaseRatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
