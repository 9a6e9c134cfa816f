/*
 * Fills a read-only dialog with one transaction's details and adds a close button. The caller
 * passes the Transaction as Gson JSON under "transaction". onViewCreated parses it and writes the
 * type, summary, amount, balance, order number and date into the layout.
 */
package welrevio.ir.welrevio.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.gson.Gson

import hivatec.ir.hivatectools.helper.StringHelper
import hivatec.ir.hivatectools.views.HivaButton

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.model.Transaction

/**
 * Details of one wallet transaction, passed as JSON in the "transaction" argument.
 */
class DialogTransactionFragment : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.dialog_transaction_fragment, container, false)

        if (dialog?.window != null) {
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val transaction = Gson().fromJson(arguments?.getString("transaction"), Transaction::class.java)
        // As in the list row, "up" is money in and anything else money out; the sign is dropped
        // from the amount.
        requireView().findViewById<TextView>(R.id.type).text = if (transaction.icon == "up") "واریز" else "برداشت"
        requireView().findViewById<TextView>(R.id.summery).text = transaction.summery
        // The amount is turned into text and every '-' is removed before formatting, so -250000 is
        // passed on as 250000; the type label carries the direction.
        requireView().findViewById<TextView>(R.id.amount).text =
            "مبلغ: " + StringHelper.get3Digits(transaction.amount.toString().replace("-", "")) + " تومان"
        // Unlike the amount, the balance keeps its sign.
        requireView().findViewById<TextView>(R.id.balance).text =
            "موجودی: " + StringHelper.get3Digits(transaction.balance.toString()) + " تومان"
        // A null order shows "-" instead of the text null that string concatenation would
        // otherwise produce.
        requireView().findViewById<TextView>(R.id.order).text = "شماره سفارش: " + (transaction.order ?: "-")
        requireView().findViewById<TextView>(R.id.date).text = transaction.created_at
        requireView().findViewById<HivaButton>(R.id.closeBtn).setOnClickListener { dismiss() }
    }
}
