// A small stand-in for CropImageView of the Android-Image-Cropper library, written from the app's call sites.
package com.theartofdev.edmodo.cropper;

/**
 * Holds only the guideline option that callers pass to {@link CropImage.ActivityBuilder}.
 */
public class CropImageView {

    public enum Guidelines {
        /**
         * Only ON here; the library also has OFF and ON_TOUCH.
         */
        ON
    }
}
