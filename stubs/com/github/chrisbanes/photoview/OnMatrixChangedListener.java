// Small working replacement for the PhotoView library: told the shown image's rectangle
// whenever the zoom or pan changes.
package com.github.chrisbanes.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {
    void onMatrixChanged(RectF rect);
}
