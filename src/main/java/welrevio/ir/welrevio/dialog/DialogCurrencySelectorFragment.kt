/*
 * Shows a bottom sheet listing the currency options of an order balance passed in as JSON, and
 * reports the one chosen. onViewCreated parses the balance from the arguments and turns its
 * options into Option rows in a vertical list. A tap writes the tapped key into the balance's
 * default currency, hands the balance to listener and closes the sheet.
 */
package welrevio.ir.welrevio.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.Option
import welrevio.ir.welrevio.model.OrderItemsInitialBalance

class DialogCurrencySelectorFragment : BottomSheetDialogFragment() {
    /**
     * Must be set by the host before a tap; if it is null, the choice is kept only in
     * orderItemsInitialBalance.
     */
    var listener: CurrencySelectedListener? = null
    var orderItemsInitialBalance: OrderItemsInitialBalance? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_currency_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val options = mutableListOf<Option>()
        val gson = Gson()
        // The JSON must be supplied under the "currencyOption" argument key before the view is
        // created; the field above is not read here.
        val balance = gson.fromJson(arguments?.getString("currencyOption"), OrderItemsInitialBalance::class.java)
        // Requires currency and its options to be present, or the !! throws; each element's first
        // and second become the Option's two constructor values, in that order.
        balance.currency?.options?.toList()!!.forEach {
            options.add(Option(it.first, it.second))
        }
        val adapter = HivaRecyclerAdapter(options)
        requireView().findViewById<RecyclerView>(R.id.currencyContainer).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.currencyContainer).adapter = adapter
        adapter.setOnItemClickListener(Option::class.java, object : OnItemClickListener<Option> {
            override fun onItemClicked(item: Option?, holder: ItemHolder) {
                // Changes the parsed balance itself, so the listener gets the object that was
                // shown with only its default currency replaced.
                balance.currency?.default_value = item?.key
                orderItemsInitialBalance = balance
                item?.let { listener?.onCurrencySelected(orderItemsInitialBalance!!) }
                dismiss()
            }
        })
    }

    interface CurrencySelectedListener {
        fun onCurrencySelected(orderItemsInitialBalance: OrderItemsInitialBalance)
    }
}
