/*
 * Displays a blog post's raw content URL in a WebView, with the Blog passed as a JSON string in
 * the "blogInfo" extra. getIntentData decodes it, setActivityContent configures the WebView and
 * loads the URL, and MyBrowser keeps link navigation inside the view and hides the progress bar
 * when a page finishes.
 */
package welrevio.ir.welrevio.activities.blog

import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar

import com.google.gson.Gson

import hivatec.ir.hivatectools.activityHelpers.ParentActivity

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.Blog

class BlogWebviewActivity : ParentActivity() {
    var blogInfo: Blog? = null


    override fun getIntentData() {
        // If the extra is missing, Gson returns null for the null string and blogInfo stays null.
        blogInfo = Gson().fromJson(intent.getStringExtra("blogInfo"), Blog::class.java)

    }

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_blog_webview)
    }

    override fun instantiateViews() {
        // The spinner is shown only here, once. onPageFinished hides it.
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
    }

    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun refreshContent() {

    }

    override fun prepareToolbar() {

    }

    override fun setActivityContent() {

        findViewById<WebView>(R.id.webview).webViewClient = MyBrowser()
        findViewById<WebView>(R.id.webview).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        findViewById<WebView>(R.id.webview).loadUrl(blogInfo?.raw_content_url)

    }

    private inner class MyBrowser : WebViewClient() {


        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            // Every link loads inside the same WebView. Returning true tells the WebView the app
            // has handled the URL.
            view.loadUrl(url)
            return true

        }


        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Pages reached later by following links finish without the spinner reappearing, since
            // nothing shows it again.
            findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
        }

    }


}
