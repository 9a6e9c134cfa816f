// A small stand-in for CropImageActivity of the Android-Image-Cropper library, written from the app's call sites.
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Lets the user pick an image, crops it to its largest centred square and returns it as a JPEG
 * file:// Uri in the result Intent's data (RESULT_OK). A cancelled pick gives RESULT_CANCELED, a
 * failure [CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE] with the exception.
 */
class CropImageActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null)
            // Gallery only; the library's chooser also offers the camera.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val result = Intent()
        val picked = data?.data
        if (resultCode != RESULT_OK || picked == null) {
            setResult(RESULT_CANCELED, result)
        } else {
            try {
                result.data = Uri.fromFile(cropToSquare(picked))
                setResult(RESULT_OK, result)
            } catch (e: Exception) {
                result.putExtra(CropImage.EXTRA_ERROR, e)
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result)
            }
        }
        finish()
    }

    private fun cropToSquare(source: Uri): File {
        val image = contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Cannot decode $source")
        val side = minOf(image.width, image.height)
        // Always the centred square; the library lets the user drag the crop frame.
        val square = Bitmap.createBitmap(image, (image.width - side) / 2, (image.height - side) / 2, side, side)
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { square.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private companion object {
        const val PICK_IMAGE = 1
    }
}
