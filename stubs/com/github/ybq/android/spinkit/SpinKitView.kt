// A small stand-in for SpinKitView of the SpinKit library, written from the app's call sites.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Loading indicator: a plain indeterminate ProgressBar, usable in layout XML.
 */
class SpinKitView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ProgressBar(context, attrs)
