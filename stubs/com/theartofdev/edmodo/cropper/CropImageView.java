// Stand-in for the Android Image Cropper library: holds the crop frame shapes the app names
// (no crop view is drawn here).
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    public enum CropShape { RECTANGLE, OVAL }
}
