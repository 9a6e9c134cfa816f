/*
 * Shows a bottom sheet that turns a filled-in form, passed as JSON in the arguments, into one flat
 * map of server field names to values, previews the receipt for that map, and sends the same map
 * as an order when the submit button is pressed. onViewCreated reads the arguments, builds the map
 * and starts loadReceipt; the click listener later hands that same map to createOrder, which adds
 * the form's files as multipart parts. Both requests run through asynchronous Retrofit callbacks
 * that return early once the sheet's view is gone. A successful order opens OrderSummaryActivity
 * with the returned order as JSON and closes the sheet.
 */
package welrevio.ir.welrevio.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.helper.PhoneInformation
import hivatec.ir.hivatectools.views.HivaButton

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.order.OrderSummaryActivity
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.LogHelper
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Form
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.CreateOrderResponse
import welrevio.ir.welrevio.webservice.OrderReceiptResponse

import java.io.File

class DialogOrderReceiptFragment : BottomSheetDialogFragment() {
    /**
     * These three are filled from the arguments in onViewCreated and stay null before that.
     */
    var form: Form? = null
    var formKey: String ?=null
    var formName: String ?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_order_receipt_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // open the bottom sheet fully expanded
        view.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener stays registered, so every layout pass sets the sheet back to
                // expanded.
                override fun onGlobalLayout() {
                    val dialog: BottomSheetDialog = dialog as BottomSheetDialog
                    // The cast to View throws if the dialog has no view with this id.
                    val bottomSheet: View = dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet) as View
                    val behaviour: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
                    behaviour.state = BottomSheetBehavior.STATE_EXPANDED
                }
            })


        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        val progress = requireView().findViewById<ProgressBar>(R.id.loading)
        // The spinner stays visible until one of loadReceipt's callbacks hides it.
        progress.visibility = View.VISIBLE

        val bundle = arguments
        val gson = Gson()
        // The double-bang throws when the fragment has no arguments; a missing "form" string makes
        // Gson return null, which skips every form block below.
        form= gson.fromJson(bundle!!.getString("form"), Form::class.java)

        formKey=bundle.getString("formKey")
        formName=bundle.getString("formName")

        // A missing formName is shown as the text "null", since Kotlin templates print null that
        // way.
        requireView().findViewById<TextView>(R.id.titleForm).text=" رسید $formName  "

        // Keys are the fields' server names. Because this is a HashMap, a later group overwrites
        // an earlier one with the same name, so TEXT and PROTECTION_CODE win over the groups
        // before them.
        val map = HashMap<String, Any?>()
        // Wrapping formKey in a template turns a null key into the string "null" rather than
        // leaving a null value.
        map["order_type"] = "$formKey"
        form?.AMOUNT_AND_CURRENCY?.forEach {
            // Amount and currency values go in as they are (nulls are dropped below); any of the !!
            // operators throws if the form lacks a name.
            map[it.amount!!.name!!] = it.amount!!.default_value
            map[it.currency!!.name!!] = it.currency!!.default_value
        }
        form?.HAS_ACCOUNT?.forEach {
            // Username and password are added only for accounts whose default_value is true; a
            // null default_value throws.
            if (it.default_value!!){
                map[it.name_username!!] = it.userName
                map[it.name_password!!] = it.password
            }
        }
        form?.TEXTAREA?.forEach {
            // Text areas send desc, not default_value; null becomes an empty string so the field
            // survives the null removal below.
            map[it.name!!] = if(it.desc!=null) it.desc  else  ""
        }
        form?.EMAIL?.forEach {
            map[it.name!!] = if(it.default_value!=null) it.default_value  else  ""
        }
        form?.URL?.forEach {
            map[it.name!!] = if(it.default_value!=null) it.default_value  else  ""
        }
        form?.CHECKBOX?.forEach {
            // The checked value is stored as it is, so a null one is dropped later.
            map[it.name!!] = it.checked
        }
        form?.SELECT?.forEach {
            map[it.name!!] = it.default_value
        }
        form?.TEXT?.forEach {
            map[it.name!!] = if(it.default_value!=null) it.default_value  else  ""
        }
        form?.PROTECTION_CODE?.forEach {
            // The code is sent only when with_protection is checked; a null with_protection or
            // checked value throws here.
            if(it.with_protection?.checked!!){
                map[it.protection_code!!.name] = if(it.protection_code!!.default_value!=null) it.protection_code!!.default_value!!  else  ""
            }
        }

        // Retrofit's QueryMap refuses null values, so unset fields are not sent at all.
        map.values.removeAll { it == null }

        // The same map object is captured by the submit listener, so the preview and the order
        // carry identical values.
        loadReceipt(map)

        requireView().findViewById<HivaButton>(R.id.submitOrderBtn).setOnClickListener {
            createOrder(map)
        }

    }

    /**
     * On a body with error 0 the receipt rows fill the RecyclerView; a body with another error
     * shows its messages in a toast; no body means an unsuccessful HTTP status, whose error body
     * goes to ErrorHandler.
     */
    private fun loadReceipt(map: HashMap<String, Any?>) {
        ApiHelper.myApiInterface
            .getReceipt(
                SharedObjects.accept,
                SharedObjects.appVersion,
                SharedObjects.token,
                map
            )
            .enqueue(object : Callback<OrderReceiptResponse> {
                override fun onResponse(call: Call<OrderReceiptResponse>, response: Response<OrderReceiptResponse>) {
                    // The callback can arrive after the sheet is dismissed; its view is gone then,
                    // so there is nothing left to show.
                    if (view == null) return
                    // The spinner is hidden before branching, so every response outcome stops it.
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    if (response.body() != null) {
                        if (response.body()!!.error == 0) {
                            val adapter: HivaRecyclerAdapter = HivaRecyclerAdapter(response.body()!!.receipt)
                            requireView().findViewById<RecyclerView>(R.id.container).layoutManager =
                                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                            requireView().findViewById<RecyclerView>(R.id.container).adapter = adapter



                        } else {
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }
                override fun onFailure(call: Call<OrderReceiptResponse>, t: Throwable) {
                    if (view == null) return
                    if (requireView().findViewById<ProgressBar>(R.id.loading)!=null)requireView().findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                    Toast.makeText(activity?.applicationContext, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * The button shows its loading state until a callback stops it, and a part is made only for
     * each FILE entry that has a uri.
     */
    private fun createOrder(map: HashMap<String, Any?>) {
        requireView().findViewById<HivaButton>(R.id.submitOrderBtn).startLoadingState()
        val parts = ArrayList<MultipartBody.Part>()
        form?.FILE?.forEach {
            if (it.uri != null) {
                val myUrl = Uri.parse(it.uri)
                // The uri's path is used directly as a file path; a uri without a path throws on
                // the double-bang.
                val file = File(myUrl.path!!)
                val requestFile =
                    RequestBody.create(MediaType.get("*/*"), file)
                parts.add(
                    MultipartBody.Part.createFormData(
                        it.name!!,
                        file.name, requestFile
                    )
                )
            }
        }

        LogHelper.i("$parts")

        var call: Call<CreateOrderResponse>
        // With at least one file the multipart endpoint is used; otherwise createOrderNoImg sends
        // the map alone.
        if (!parts.isNullOrEmpty()) {
            call = ApiHelper.myApiInterface
                .createOrder(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    "android|${PhoneInformation.getAndroidVersion()}",
                    map,
                    parts
                )
        } else {
            call = ApiHelper.myApiInterface
                .createOrderNoImg(
                    SharedObjects.accept,
                    SharedObjects.appVersion,
                    SharedObjects.token,
                    "android|${PhoneInformation.getAndroidVersion()}",
                    map
                )
        }
        call.enqueue(object : Callback<CreateOrderResponse> {
                override fun onResponse(call: Call<CreateOrderResponse>, response: Response<CreateOrderResponse>) {
                    // A sheet closed meanwhile has no view; the order stays in the orders list.
                    if (view == null) return
                    // Loading stops before branching, so a rejected order leaves the button usable
                    // for another try.
                    requireView().findViewById<HivaButton>(R.id.submitOrderBtn).stopLoadingState()
                    if (response.body() != null) {
                        if (response.body()!!.error == 0) {
                            val intent = Intent(context, OrderSummaryActivity::class.java)
                            val gson = Gson()
                            intent.putExtra("orderDetails", gson.toJson(response.body()!!.order));
                            // The summary is started before dismiss, because once the sheet is
                            // dismissed its view is gone.
                            startActivityForResult(intent, 0)
                            dismiss()
                        } else {
                            Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        ErrorHandler.handle(response.errorBody())
                    }
                }
                override fun onFailure(call: Call<CreateOrderResponse>, t: Throwable) {
                    if (view == null) return
                    requireView().findViewById<HivaButton>(R.id.submitOrderBtn).stopLoadingState()
                    Toast.makeText(activity?.applicationContext, t.message, Toast.LENGTH_SHORT).show()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
