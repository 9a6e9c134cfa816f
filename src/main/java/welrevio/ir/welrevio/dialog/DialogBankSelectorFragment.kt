/*
 * Shows the banks from SharedObjects.banks as a list in an expanded bottom sheet, filtered by name
 * prefix as the user types, and reports the tapped bank to listener before closing. onViewCreated
 * builds the full list once and reuses it as the source for every filter pass. loadItems rebuilds
 * the adapter and click handling for whichever list it is given.
 */
package welrevio.ir.welrevio.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.BankWithKey

class DialogBankSelectorFragment : BottomSheetDialogFragment() {
    /**
     * Set by the caller before a bank is tapped; when it is null the sheet still closes, but
     * nothing receives the choice.
     */
    var listener : BankSelectedListener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_bank_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the sheet to the expanded state on each global layout pass, since the listener is
        // never removed.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val d = dialog as BottomSheetDialog
                val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        })
        val banks = SharedObjects.banks
        val banksList = ArrayList<BankWithKey>()
        // Each map entry becomes one BankWithKey holding the entry's key and value.
        for (i in banks)
            banksList.add(BankWithKey(i.key, i.value))
        loadItems(banksList)
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<EditText>(R.id.bankEdt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // An empty field restores the full list; otherwise, e.g. typing "me" keeps banks whose
            // name starts with "Me" or "me", as the match ignores case.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isNotEmpty()) {
                    val filterBanks = ArrayList<BankWithKey>()
                    for (bank in banksList) {
                        // Requires every entry to have a bank with a name, since !! turns a null
                        // result of this chain into an exception.
                        if (bank.bank?.name?.startsWith(s, true)!!)
                            filterBanks.add(bank)
                    }
                    loadItems(filterBanks)
                } else
                    loadItems(banksList)
            }
        })
    }

    var selectedBank: BankWithKey? = null

    /**
     * Each call creates a new adapter and layout manager and reattaches the click listener, so the
     * list shows exactly the entries given.
     */
    private fun loadItems(banksList: ArrayList<BankWithKey>) {
        val adapter = HivaRecyclerAdapter(banksList)
        requireView().findViewById<RecyclerView>(R.id.container).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.container).adapter = adapter
        adapter.setOnItemClickListener(BankWithKey::class.java, object : OnItemClickListener<BankWithKey> {
            // selectedBank keeps the last tapped item; the listener is called only for a non-null
            // item, and the sheet is dismissed either way.
            override fun onItemClicked(item: BankWithKey?, holder: ItemHolder) {
                selectedBank = item
                if (selectedBank != null)
                    if (listener != null) {
                        listener!!.onBankSelected(selectedBank!!)
                    }

                dismiss()
            }
        })
    }
    interface BankSelectedListener {
        fun onBankSelected(bank: BankWithKey)
    }

}
