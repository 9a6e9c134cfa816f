/*
 * Shows a paged list of blog posts, ten per page, from getBlogs and opens BlogWebviewActivity with
 * the tapped post as JSON. getBlogs fetches the first page and loadItems fills the list with it,
 * then loadMore appends later pages when the user scrolls to the end. Both share pageNumber, the
 * loadMore flag and a single LoadingItem footer row. The flag means another page exists and no
 * loadMore request is running, and the footer sits at the list end only while the flag is set.
 */
package welrevio.ir.welrevio.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.blog.BlogWebviewActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Blog
import welrevio.ir.welrevio.model.LoadingItem
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.BlogsResponse

class BlogFragment : Fragment() {

    /**
     * Footer row kept at the end of the list while more pages can load, which loadMore removes and
     * re-adds by identity.
     */
    var loadMoreItem: LoadingItem? = null
    var blogAdapter = HivaRecyclerAdapter()
    /**
     * Next page to request, which starts at 1 and goes up by one each time a reply carries a
     * next_page_url.
     */
    var pageNumber = 1
    /**
     * The scroll listener reads this flag to decide whether reaching the end should fetch another
     * page.
     */
    var loadMore = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Turns off the translucent status bar and, on Lollipop and later, paints it with
        // R.color.statusBar.
        activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity!!.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            activity!!.window.statusBarColor =
                ContextCompat.getColor(
                    activity!!.applicationContext,
                    R.color.statusBar
                )
        }
        if (isAdded) {

            // The adapter outlives the view, and so does its loading row: a recreated view keeps
            // the same item, so removeItem still finds it.
            loadMoreItem = loadMoreItem ?: LoadingItem()
            requireView().findViewById<RecyclerView>(R.id.blogContainer).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.blogContainer).adapter = blogAdapter

            // With 10 posts plus the footer there are 11 items, so a scroll state change that
            // leaves index 10 (the footer) visible while loadMore is true asks for the next page.
            requireView().findViewById<RecyclerView>(R.id.blogContainer).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val lastVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    if (lastVisibleItemPosition == blogAdapter.itemCount - 1 && loadMore)
                        loadMore()
                }
            })

            // The tapped post travels to BlogWebviewActivity as a Gson string under "blogInfo".
            blogAdapter.setOnItemClickListener(Blog::class.java, object : OnItemClickListener<Blog> {
                override fun onItemClicked(item: Blog, view: ItemHolder) {
                    startActivity(
                        Intent(context, BlogWebviewActivity::class.java).putExtra(
                            "blogInfo",
                            Gson().toJson(item)
                        )
                    )
                }
            })

            // An adapter that already holds posts means the view was recreated, so the first page
            // is not fetched again.
            if (blogAdapter.items.isEmpty())
                getBlogs()
        }
    }

    /**
     * Replaces every item with the given posts, appends the footer when another page exists, then
     * redraws the whole list.
     */
    private fun loadItems(posts: ArrayList<Blog>) {
        blogAdapter.setItems(posts)
        if (loadMore)
            blogAdapter.addItem(loadMoreItem!!)
        blogAdapter.notifyDataSetChanged()
    }

    private fun getBlogs() {
        requireView().findViewById<SpinKitView>(R.id.loading).visibility = View.VISIBLE
        ApiHelper.myApiInterface.getBlogs(
            SharedObjects.accept,
            SharedObjects.appVersion,
            SharedObjects.token,
            pageNumber,
            10
        )
            .enqueue(object : Callback<BlogsResponse> {
                @SuppressLint("NotifyDataSetChanged")
                override fun onResponse(
                    call: Call<BlogsResponse?>?,
                    response: Response<BlogsResponse?>
                ) {
                    if (response.body() != null) {
                        // An error code other than 0 shows the server's messages as a toast, and a
                        // missing body goes to ErrorHandler with the error body.
                        if (response.body()?.error == 0) {
                            // The view is gone when the user left the screen before the reply;
                            // the posts still go into the adapter, which the next view shows.
                            view?.findViewById<SpinKitView>(R.id.loading)?.visibility = View.GONE
                            // A next_page_url means more posts, so paging is enabled and
                            // pageNumber moves on, for example from 1 to 2.
                            if (response.body()?.next_page_url != null) {
                                loadMore = true
                                pageNumber++
                            }
                            response.body()?.posts?.let { loadItems(it) }
                        } else {
                            Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(call: Call<BlogsResponse?>?, t: Throwable) {
                    Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadMore() {
        // Cleared before the request so further scroll events cannot start a second call for the
        // same page, and only a successful reply with a next_page_url sets it again.
        loadMore = false
        ApiHelper.myApiInterface
            .getBlogs(
                SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token,
                pageNumber,
                10
            )
            .enqueue(object : Callback<BlogsResponse> {
                override fun onResponse(
                    call: Call<BlogsResponse?>,
                    response: Response<BlogsResponse?>
                ) {
                    if (response.body() != null) {
                        if (response.body()?.error == 0) {
                            view?.findViewById<SpinKitView>(R.id.loading)?.visibility = View.GONE
                            // Takes the footer off before appending so the new posts land after
                            // the existing ones rather than after the footer.
                            blogAdapter.removeItem(loadMoreItem!!)

                            blogAdapter.addItems(response.body()?.posts)
                            // For example, if page 2 returns a next_page_url, pageNumber becomes 3
                            // and the footer goes back at the end, while without one paging stops
                            // and the footer stays off.
                            if (response.body()!!.next_page_url != null) {
                                loadMore = true
                                pageNumber++
                                blogAdapter.addItem(loadMoreItem!!)
                            } else loadMore = false
                            blogAdapter.notifyDataSetChanged()

                        } else {
                            Toast.makeText(context, response.body()!!.messages, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }

                override fun onFailure(
                    call: Call<BlogsResponse?>?,
                    t: Throwable?
                ) {
                    // A failure leaves loadMore false, so scrolling alone does not request this
                    // page again.
                    Toast.makeText(
                        context,
                        t!!.message, Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }
}
