package welrevio.ir.welrevio.helper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import hivatec.ir.hivatectools.helper.G

/**
 * Connection checks for the splash screen. Neither sends anything over the network, so both are
 * safe on the main thread.
 */
object InternetHelper {

    /**
     * Fetched again on every call, so each check reflects the current active network.
     */
    private val manager get() = G.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Without an active network this is false.
     */
    fun isConnected() = manager.activeNetworkInfo?.isConnected == true

    /**
     * Whether the active network says it reaches the internet. Before API 23 there is no way to ask
     * without a request, so a connection is taken as enough.
     */
    fun hasInternet() = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
