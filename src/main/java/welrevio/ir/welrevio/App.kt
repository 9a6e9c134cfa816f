package welrevio.ir.welrevio

import android.app.Application

import com.appizona.yehiahd.fastsave.FastSave

import hivatec.ir.hivatectools.helper.G

/**
 * Sets up the global Context and the FastSave store before any screen starts.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // ErrorHandler and InternetHelper read G.context, so it is set first.
        G.context = this
        FastSave.init(this)
    }
}
