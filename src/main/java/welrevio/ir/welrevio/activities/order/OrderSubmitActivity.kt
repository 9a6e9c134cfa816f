/*
 * Builds an order screen from a Form looked up by key in a shared map, showing its field items in
 * a RecyclerView ordered by each item's position and ending with a bill button. Each row type gets
 * a listener that copies user edits back into the matching entry of the Form's field lists,
 * matched by position, so the Form holds the input when the bill button serializes it to JSON for
 * the receipt dialog. Select and currency rows go through dialog fragments whose callbacks also
 * replace the adapter row and redraw the list. Attach rows check storage permission and then start
 * an image crop activity, whose result marks the row done and stores the image URI on the FILE
 * entry. getIntentData has to set formKey before setActivityContent reads it, or the lateinit
 * access throws.
 */
package welrevio.ir.welrevio.activities.order

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appizona.yehiahd.fastsave.FastSave
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.dialog.DialogCurrencySelectorFragment
import welrevio.ir.welrevio.dialog.DialogOptionSelectorFragment
import welrevio.ir.welrevio.dialog.DialogOrderReceiptFragment
import welrevio.ir.welrevio.dialog.DialogTermsFragment
import welrevio.ir.welrevio.helper.NewParent
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.Form
import welrevio.ir.welrevio.model.OrderItemBillBtn
import welrevio.ir.welrevio.model.OrderItemsAccountInfo
import welrevio.ir.welrevio.model.OrderItemsAttach
import welrevio.ir.welrevio.model.OrderItemsCheckBox
import welrevio.ir.welrevio.model.OrderItemsDescNoAttach
import welrevio.ir.welrevio.model.OrderItemsDescWithAttach
import welrevio.ir.welrevio.model.OrderItemsEmail
import welrevio.ir.welrevio.model.OrderItemsInitialBalance
import welrevio.ir.welrevio.model.OrderItemsProductUrl
import welrevio.ir.welrevio.model.OrderItemsProtectionCode
import welrevio.ir.welrevio.model.OrderItemsSelect
import welrevio.ir.welrevio.model.OrderItemsText

class OrderSubmitActivity : NewParent() {
    /**
     * The adapter shown on screen; after the reorder, every field row sits at index position - 1,
     * and the select, currency and crop handlers rely on that index.
     */
    var ordersSubmitAdapter: HivaRecyclerAdapter? = null
    /**
     * Only a scratch holder for item lists during the reorder and crop handling; it is never set
     * on the RecyclerView.
     */
    var newOrdersSubmitAdapter: HivaRecyclerAdapter? = null
    /**
     * The Form taken from SharedObjects; listeners change its entries in place, and the bill
     * button serializes whatever state it has at click time.
     */
    var forms: Form? = null
    lateinit var formKey: String
    lateinit var formName: String
    lateinit var terms: String
    /**
     * Counts the field items added before the bill button, so the reorder loop covers them and
     * leaves out the button.
     */
    var itemCount: Int = 0
    /**
     * Set only when a crop finishes with RESULT_OK.
     */
    lateinit var resultUri: Uri
    /**
     * Position of the attach row clicked last; stored before any permission request so fileChooser
     * can still read it after the permission result comes back.
     */
    var attachItemPosition: Int? = null

    override fun setContentViewActivity() {
        setContentView(R.layout.activity_order_submit)
    }

    override fun prepareToolbar() {
    }

    override fun setActivityContent() {
        // Resets the PAYRESULT flag each time the list is built; onActivityResult passes a 140
        // result up only while this flag reads true.
        FastSave.getInstance().saveBoolean("PAYRESULT", false)
        ordersSubmitAdapter = HivaRecyclerAdapter()
        val container = findViewById<RecyclerView>(R.id.ordersSubmitContainer)
        container.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        // This records one position per added item in add order, and the reorder loop below reads
        // it by index up to itemCount.
        val pastPositions = ArrayList<Int>()
        // A missing key gives null here; every group block is then skipped and the list holds only
        // the bill button.
        forms = SharedObjects.forms[formKey]
        // Groups are added in this fixed order, and index i in the reorder loop refers to this add
        // order; every item must have a non-null position or the !! throws.
        if (forms?.AMOUNT_AND_CURRENCY != null) {
            for (item in forms!!.AMOUNT_AND_CURRENCY!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.HAS_ACCOUNT != null) {
            for (item in forms!!.HAS_ACCOUNT!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.FILE != null) {
            for (item in forms!!.FILE!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.TEXTAREA != null) {
            for (item in forms!!.TEXTAREA!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.EMAIL != null) {
            for (item in forms!!.EMAIL!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.URL != null) {
            for (item in forms!!.URL!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.CHECKBOX != null) {
            for (item in forms!!.CHECKBOX!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.SELECT != null) {
            for (item in forms!!.SELECT!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.TEXT != null) {
            for (item in forms!!.TEXT!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }
        if (forms?.PROTECTION_CODE != null) {
            for (item in forms!!.PROTECTION_CODE!!) {
                ordersSubmitAdapter!!.addItem(item)
                pastPositions.add(item.position!!)
                itemCount++
            }
        }


        // TO KEEP LOOK ORDER
        newOrdersSubmitAdapter = HivaRecyclerAdapter()
        // A copy, so the loop below reads every row before any slot is overwritten.
        newOrdersSubmitAdapter!!.items = ArrayList(ordersSubmitAdapter!!.items)
        // Example: one AMOUNT_AND_CURRENCY item with position 3 and two TEXT items with positions
        // 1 and 2 give items [A, T1, T2] and pastPositions [3, 1, 2]; the loop writes A to index
        // 2, T1 to 0 and T2 to 1, giving [T1, T2, A]. If two items share a position, the later one
        // wins that slot and some other slot keeps the row copied there before the loop.
        for (i in 0 until itemCount) {
            // Each item's 1-based position decides its row, so an item from a later field group
            // can appear above one from an earlier group. A position of 0 or beyond the item count
            // throws.
            newOrdersSubmitAdapter!!.items[pastPositions[i] - 1] = ordersSubmitAdapter!!.items[i]
        }
        // The reordered list replaces the displayed one before the bill button is appended.
        ordersSubmitAdapter!!.items = newOrdersSubmitAdapter!!.items

        // ADD THE LAST BILL BUTTON
        val orderBillBtn = OrderItemBillBtn()
        // Added after the reorder, so it sits at index itemCount, outside the position-indexed
        // range.
        ordersSubmitAdapter!!.addItem(orderBillBtn)
        container.adapter = ordersSubmitAdapter

        // LISTENERS
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemBillBtn::class.java,
            object : OrderItemBillBtn.ClickedListener {
                // The form is serialized at click time, so the receipt dialog gets every value the
                // listeners below have written back.
                override fun billBtnClicked(orderItemBillBtn: OrderItemBillBtn) {
                    val bundle = Bundle()
                    bundle.putString("form", Gson().toJson(forms))
                    bundle.putString("formKey", formKey)
                    bundle.putString("formName", formName)
                    val dialogOrderReceipt = DialogOrderReceiptFragment()
                    dialogOrderReceipt.arguments = bundle
                    dialogOrderReceipt.show(supportFragmentManager, dialogOrderReceipt.tag)
                }
            })
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsAccountInfo::class.java,
            object : OrderItemsAccountInfo.EditTextListener,
                OrderItemsAccountInfo.ClickedListener {
                // Each HAS_ACCOUNT handler scans the whole group and copies one field into every
                // entry whose position equals the row's; no match leaves the form unchanged.
                override fun switchClicked(orderItemsAccountInfo: OrderItemsAccountInfo) {
                    if (forms != null && forms!!.HAS_ACCOUNT != null) {
                        for (item in forms!!.HAS_ACCOUNT!!) {
                            if (item.position == orderItemsAccountInfo.position) {
                                item.default_value = orderItemsAccountInfo.default_value
                            }
                        }
                    }
                }

                override fun userNameChanged(orderItemsAccountInfo: OrderItemsAccountInfo) {
                    if (forms != null && forms!!.HAS_ACCOUNT != null) {
                        for (item in forms!!.HAS_ACCOUNT!!) {
                            if (item.position == orderItemsAccountInfo.position) {
                                item.userName = orderItemsAccountInfo.userName
                            }
                        }
                    }
                }

                override fun passwordChanged(orderItemsAccountInfo: OrderItemsAccountInfo) {
                    if (forms != null && forms!!.HAS_ACCOUNT != null) {
                        for (item in forms!!.HAS_ACCOUNT!!) {
                            if (item.position == orderItemsAccountInfo.position) {
                                item.password = orderItemsAccountInfo.password
                            }
                        }
                    }
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsInitialBalance::class.java,
            object : OrderItemsInitialBalance.ClickListener,
                DialogCurrencySelectorFragment.CurrencySelectedListener,
                OrderItemsInitialBalance.AmountListener {
                // The row goes to the dialog both as JSON arguments and as the object itself;
                // setting listener to this object sends the choice back to onCurrencySelected
                // below.
                override fun currencySelector(orderItemsInitialBalance: OrderItemsInitialBalance) {
                    val bundle = Bundle()
                    bundle.putString("currencyOption", Gson().toJson(orderItemsInitialBalance))
                    val dialog = DialogCurrencySelectorFragment()
                    dialog.arguments = bundle
                    dialog.listener = this
                    dialog.orderItemsInitialBalance = orderItemsInitialBalance
                    dialog.show(supportFragmentManager, dialog.tag)
                }

                // The amount is copied only when the form entry has an amount object; if that
                // object is null, the edit is not stored.
                override fun amountChanged(orderItemsInitialBalance: OrderItemsInitialBalance) {
                    if (forms != null && forms!!.AMOUNT_AND_CURRENCY != null) {
                        for (item in forms!!.AMOUNT_AND_CURRENCY!!) {
                            if (item.position == orderItemsInitialBalance.position &&
                                item.amount != null
                            ) {
                                item.amount!!.default_value =
                                    orderItemsInitialBalance.amount?.default_value
                            }
                        }
                    }
                }

                override fun onCurrencySelected(orderItemsInitialBalance: OrderItemsInitialBalance) {
                    if (forms != null && forms!!.AMOUNT_AND_CURRENCY != null) {
                        for (item in forms!!.AMOUNT_AND_CURRENCY!!) {
                            if (item.position == orderItemsInitialBalance.position &&
                                item.currency != null
                            ) {
                                item.currency!!.default_value =
                                    orderItemsInitialBalance.currency?.default_value
                            }
                        }
                    }

                    // Because the reorder placed each field row at index position - 1, this
                    // replaces the row itself; notifyDataSetChanged then redraws it with the
                    // chosen currency.
                    ordersSubmitAdapter!!.items[orderItemsInitialBalance.position!! - 1] =
                        orderItemsInitialBalance
                    ordersSubmitAdapter!!.items = ordersSubmitAdapter!!.items
                    ordersSubmitAdapter!!.notifyDataSetChanged()
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsSelect::class.java,
            object : OrderItemsSelect.ClickListener, DialogOptionSelectorFragment.OptionSelectedListener {
                // Same dialog round trip as the currency selector: the row is passed as JSON and
                // as an object, and this listener gets the choice in onOptionSelected.
                override fun optionSelector(orderItemsSelect: OrderItemsSelect) {
                    val bundle = Bundle()
                    bundle.putString("option", Gson().toJson(orderItemsSelect))
                    val dialog = DialogOptionSelectorFragment()
                    dialog.arguments = bundle
                    dialog.listener = this
                    dialog.orderItemsSelected = orderItemsSelect
                    dialog.show(supportFragmentManager, dialog.tag)
                }

                override fun onOptionSelected(orderItemsSelect: OrderItemsSelect) {
                    if (forms != null && forms!!.SELECT != null) {
                        for (item in forms!!.SELECT!!) {
                            if (item.position == orderItemsSelect.position) {
                                item.default_value = orderItemsSelect.default_value
                            }
                        }
                    }

                    // Same index rule as the currency callback: position - 1 is this row's slot
                    // after the reorder.
                    ordersSubmitAdapter!!.items[orderItemsSelect.position!! - 1] = orderItemsSelect
                    ordersSubmitAdapter!!.items = ordersSubmitAdapter!!.items
                    ordersSubmitAdapter!!.notifyDataSetChanged()
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsAttach::class.java,
            object : OrderItemsAttach.ClickedListener {
                override fun attachClicked(orderItemsAttach: OrderItemsAttach) {
                    // Stored first, because when permission is missing fileChooser runs later from
                    // onRequestPermissionsResult, which has no row at hand.
                    attachItemPosition = orderItemsAttach.position
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Request code 1234 is the one onRequestPermissionsResult handles; if
                        // permission is denied, nothing else happens and the row stays as it was.
                        ActivityCompat.requestPermissions(
                            context,
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ),
                            1234
                        )
                    } else {
                        fileChooser()
                    }
                }
            })
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsDescWithAttach::class.java,
            object : OrderItemsDescWithAttach.ClickedListener {
                override fun attachClicked(orderItemsDescWithAttach: OrderItemsDescWithAttach) {
                    // Opens the crop activity directly, without the permission check or setting
                    // attachItemPosition as attach rows do.
                    CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).start(context)

                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsDescNoAttach::class.java,
            object : OrderItemsDescNoAttach.EditTextListener {
                // Text-area rows store their text in desc, while email, URL and text rows store
                // theirs in default_value.
                override fun descChanged(orderItemsDescNoAttach: OrderItemsDescNoAttach) {
                    if (forms != null && forms!!.TEXTAREA != null) {
                        for (item in forms!!.TEXTAREA!!) {
                            if (item.position == orderItemsDescNoAttach.position) {
                                item.desc = orderItemsDescNoAttach.desc
                            }
                        }
                    }
                }

            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsEmail::class.java,
            object : OrderItemsEmail.EditTextListener {
                override fun emailChanged(orderItemsEmail: OrderItemsEmail) {
                    if (forms != null && forms!!.EMAIL != null) {
                        for (item in forms!!.EMAIL!!) {
                            if (item.position == orderItemsEmail.position) {
                                item.default_value = orderItemsEmail.default_value
                            }
                        }
                    }
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsProductUrl::class.java,
            object : OrderItemsProductUrl.EditTextListener {
                override fun urlChanged(orderItemsProductUrl: OrderItemsProductUrl) {
                    if (forms != null && forms!!.URL != null) {
                        for (item in forms!!.URL!!) {
                            if (item.position == orderItemsProductUrl.position) {
                                item.default_value = orderItemsProductUrl.default_value
                            }
                        }
                    }
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsCheckBox::class.java,
            object : OrderItemsCheckBox.CheckBoxListener {
                // Copies the checked state to the CHECKBOX entry with the same position.
                override fun checkedClicked(orderItemsCheckBox: OrderItemsCheckBox) {
                    if (forms != null && forms!!.CHECKBOX != null) {
                        for (item in forms!!.CHECKBOX!!) {
                            if (item.position == orderItemsCheckBox.position) {
                                item.checked = orderItemsCheckBox.checked
                            }
                        }
                    }
                }
            }
        )
        ordersSubmitAdapter!!.setItemsListener(OrderItemsText::class.java,
            object : OrderItemsText.EditTextListener {
                override fun textChanged(orderItemsText: OrderItemsText) {
                    if (forms != null && forms!!.TEXT != null) {
                        for (item in forms!!.TEXT!!) {
                            if (item.position == orderItemsText.position) {
                                item.default_value = orderItemsText.default_value
                            }
                        }
                    }
                }
            })

        ordersSubmitAdapter!!.setItemsListener(
            OrderItemsProtectionCode::class.java,
            object : OrderItemsProtectionCode.EditTextListener,
                OrderItemsProtectionCode.ClickedListener {
                // The safe calls skip the write when the form entry's with_protection is null, so
                // the switch state is not stored for such an entry.
                override fun switchClicked(orderItemsProtectionCode: OrderItemsProtectionCode) {
                    if (forms != null && forms!!.PROTECTION_CODE != null) {
                        for (item in forms!!.PROTECTION_CODE!!) {
                            if (item.position == orderItemsProtectionCode.position) {
                                item.with_protection?.checked =
                                    orderItemsProtectionCode.with_protection?.checked
                            }
                        }
                    }
                }

                // Likewise, nothing is written when the entry's protection_code object is null.
                override fun protectionCodeChanged(orderItemsProtectionCode: OrderItemsProtectionCode) {
                    if (forms != null && forms!!.PROTECTION_CODE != null) {
                        for (item in forms!!.PROTECTION_CODE!!) {
                            if (item.position == orderItemsProtectionCode.position) {
                                item.protection_code?.default_value =
                                    orderItemsProtectionCode.protection_code?.default_value
                            }
                        }
                    }
                }
            }
        )

    }

    /**
     * The attach position also travels as an extra on the crop intent; onActivityResult finds the
     * row again through attachItemPosition.
     */
    private fun fileChooser() {
        // getIntent is used instead of start so an extra can be added; starting with the library's
        // crop request code sends the result to the CROP_IMAGE_ACTIVITY_REQUEST_CODE branch of
        // onActivityResult.
        CropImage.activity()
            .setGuidelines(CropImageView.Guidelines.ON)
            .getIntent(context)
            .also {
                it.putExtra("position", attachItemPosition)
                startActivityForResult(it, CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
            }
    }

    override fun instantiateViews() {
        val actionBarText = findViewById<TextView>(R.id.actionbar)
        actionBarText.text = intent.getStringExtra("orderTitle")
    }

    override fun getIntentData() {
        // All three extras are required; a missing one throws at the !!.
        formKey = intent.getStringExtra("formKey")!!
        formName = intent.getStringExtra("formName")!!
        terms = intent.getStringExtra("TERMS")!!
        // The terms dialog opens on its own only when SharedObjects reports no terms status for
        // this form key and the terms text is neither empty nor the literal string "null".
        if (!SharedObjects.getTermsStatus(formKey) && terms.isNotEmpty() && terms != "null") {
            showTermsDialog()
        }
        // The same empty or "null" test hides the terms button, so a form without terms offers no
        // way to open the dialog; findViewById here needs the content view to be set already.
        if (terms.isEmpty() || terms == "null") {
            findViewById<ImageButton>(R.id.termsBtn).visibility = View.GONE
        }
    }

    private fun showTermsDialog() {
        // The dialog gets both the terms text and the form key, so it can deal with terms for this
        // specific form.
        val bundle = Bundle().also {
            it.putString("TERMS", terms)
            it.putString("formKey", formKey)
        }
        val termsDialog = DialogTermsFragment()
        termsDialog.arguments = bundle
        termsDialog.show(supportFragmentManager, termsDialog.tag)
    }

    override fun setViewListeners() {
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageButton>(R.id.termsBtn).setOnClickListener {
            showTermsDialog()
        }
    }

    override fun refreshContent() {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only 1234, the code used by the attach listener, is handled; other request codes are
        // ignored.
        when (requestCode) {
            1234 -> {
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fileChooser()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This check runs for every result before the crop branch: with the flag true and result
        // code 140, the ORDERID extra (0 when absent) is returned to the caller under code 140 and
        // the activity finishes.
        if (FastSave.getInstance().isKeyExists("PAYRESULT")) {
            if (FastSave.getInstance().getBoolean("PAYRESULT") && resultCode == 140) {
                val intent = Intent()
                intent.putExtra("ORDERID", data?.getIntExtra("ORDERID", 0))
                setResult(140, intent)
                finish()
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The URI is kept in resultUri and also stored as a string on the matching
                    // FILE entry below.
                    resultUri = result.uri
                    // The crop result carries no extras of its own: the row is the one whose attach
                    // button opened the chooser.
                    val position = attachItemPosition
                    // The scratch adapter takes the displayed list so the matching attach row can
                    // be found and flagged.
                    newOrdersSubmitAdapter = HivaRecyclerAdapter()
                    newOrdersSubmitAdapter?.items = ordersSubmitAdapter?.items
                    for (item in newOrdersSubmitAdapter!!.items) {
                        if (item is OrderItemsAttach) {
                            // Only an OrderItemsAttach row whose position equals the stored one is
                            // changed; with no stored position, no row matches.
                            if (item.position == position) {
                                item.done = true
                                // position - 1 is this row's index after the reorder in
                                // setActivityContent.
                                newOrdersSubmitAdapter!!.items[position!! - 1] = item

                                // The FILE entry with the same position gets the URI string and
                                // the done flag, so the serialized form carries the attached
                                // image.
                                if (forms != null && forms!!.FILE != null) {
                                    for (subItem in forms!!.FILE!!) {
                                        if (subItem.position == position) {
                                            subItem.uri = resultUri.toString()
                                            subItem.done = item.done
                                        }
                                    }
                                }
                            }
                        }
                    }
                    ordersSubmitAdapter?.items = newOrdersSubmitAdapter?.items
                    val container = findViewById<RecyclerView>(R.id.ordersSubmitContainer)
                    // Setting the adapter again rebinds every row, which shows the attach row as
                    // done.
                    container.adapter = ordersSubmitAdapter


                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    val error = result.error
                    // A crop error is only logged at info level under the class name; the row and
                    // the form stay unchanged.
                    Log.i(localClassName, error.toString())
                }
            }
        }
    }

}
