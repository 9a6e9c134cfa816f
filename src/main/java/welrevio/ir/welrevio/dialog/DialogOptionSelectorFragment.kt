/*
 * Bottom sheet that lists the choices of one OrderItemsSelect, received as JSON in the "option"
 * argument, and reports the one picked. onViewCreated turns the options map into Option rows in a
 * vertical list. A tap writes the chosen key into default_value, keeps the updated object in
 * orderItemsSelected, notifies listener and closes the sheet.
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
import welrevio.ir.welrevio.model.OrderItemsSelect

class DialogOptionSelectorFragment : BottomSheetDialogFragment() {
    interface OptionSelectedListener {
        fun onOptionSelected(orderItemsSelect: OrderItemsSelect)
    }

    /**
     * Optional callback for the picked option. When it is null, the choice is only kept in
     * orderItemsSelected.
     */
    var listener: OptionSelectedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_option_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val options = mutableListOf<Option>()
        val gson = Gson()
        val option = gson.fromJson(arguments?.getString("option"), OrderItemsSelect::class.java)
        // Each map entry becomes one row in the map's iteration order. For example, {"s": "Small",
        // "l": "Large"} gives two rows, Option("s", "Small") then Option("l", "Large").
        for ((key, value) in option.options?.toList()!!)
            options.add(Option(key, value))
        val adapter = HivaRecyclerAdapter(options)
        view.findViewById<RecyclerView>(R.id.container).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.container).adapter = adapter
        adapter.setOnItemClickListener<Option>(Option::class.java, object : OnItemClickListener<Option> {
            override fun onItemClicked(model: Option?, holder: ItemHolder?) {
                // The parsed object itself is changed, so the listener gets the same instance with
                // default_value set to the tapped key.
                option.default_value = model?.key
                orderItemsSelected = option
                if (model != null)
                    listener?.onOptionSelected(orderItemsSelect = option)
                // The sheet closes after any tap, even when no model came with it.
                dismiss()
            }
        })
    }

    /**
     * Holds the last updated selection. It stays null until a row is tapped and can still be read
     * after dismissal.
     */
    var orderItemsSelected : OrderItemsSelect? = null
}
