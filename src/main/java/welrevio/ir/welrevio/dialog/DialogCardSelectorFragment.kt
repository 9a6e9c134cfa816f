/*
 * Lists the user's activated cards from SharedObjects.activatedCards in a bottom sheet and hands
 * the tapped card to listener before closing. Each stored card is copied into a BankCardLittle
 * carrying its id, bank key, bank name, card number and card_number_present. The list is built
 * once in onViewCreated with no filtering.
 */
package welrevio.ir.welrevio.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.adapters.ItemHolder
import hivatec.ir.hivatectools.adapters.OnItemClickListener
import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.model.BankCardLittle

class DialogCardSelectorFragment : BottomSheetDialogFragment() {
    /**
     * Must be set by the caller before a tap to receive the choice; when it is null the sheet just
     * closes.
     */
    var listener : CardSelectedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_card_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val cards = SharedObjects.activatedCards
        val listOfCards = ArrayList<BankCardLittle>()
        for (i in cards)
            listOfCards.add(
                BankCardLittle(
                    i.id,
                    i.bank_key,
                    i.bank_name,
                    i.card_number,
                    i.card_number_present
                )
            )
        val adapter = HivaRecyclerAdapter(listOfCards)
        requireView().findViewById<RecyclerView>(R.id.bankCardContainer).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.bankCardContainer).adapter = adapter
        adapter.setOnItemClickListener(BankCardLittle::class.java, object : OnItemClickListener<BankCardLittle> {
            // The tapped card is stored in selectedCard first, passed on only if non-null, and the
            // sheet is dismissed in every case.
            override fun onItemClicked(item: BankCardLittle?, holder: ItemHolder) {
                selectedCard = item
                if (selectedCard != null)
                    if (listener != null) {
                        listener!!.onCardSelected(selectedCard!!)
                    }

                dismiss()
            }
        })
    }

    /**
     * Holds the last tapped card; it stays null until a tap and is not cleared when the sheet
     * closes.
     */
    var selectedCard: BankCardLittle? = null

    interface CardSelectedListener {
        fun onCardSelected(card: BankCardLittle)
    }

}
