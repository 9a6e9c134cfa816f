/*
 * Shows a dashboard built only from data already cached in SharedObjects, with no network calls of
 * its own. Three currency buttons share one selector that dims the others and lists that
 * currency's exchange rates from SharedObjects.prices. Summary tiles open the orders or tickets
 * screens, or switch the bottom navigation tab of the host MainActivity. onResume redraws the
 * account summary from SharedObjects.accountOverview each time the fragment returns to the front.
 */
package welrevio.ir.welrevio.fragments

import android.os.Bundle
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx

import hivatec.ir.hivatectools.adapters.HivaRecyclerAdapter
import hivatec.ir.hivatectools.helper.StringHelper

import kotlinx.android.synthetic.main.fragment_dashboard.view.*

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.order.OrdersActivity
import welrevio.ir.welrevio.activities.ticketing.TicketsActivity
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.helper.TransparentStatusAndNavigation
import welrevio.ir.welrevio.model.ExchangeRate

class DashboardFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TransparentStatusAndNavigation.set(requireActivity())

        requireView().dollar.setOnClickListener { exchangeRateSelector(it) }
        requireView().euro.setOnClickListener { exchangeRateSelector(it) }
        requireView().pound.setOnClickListener { exchangeRateSelector(it) }
        // Must run after the listeners above are set, so the dollar list is loaded and highlighted
        // when the screen first opens.
        requireView().dollar.performClick()
        // The whole row forwards to its currency button, so a tap anywhere on it selects that
        // currency.
        requireView().dollarLayout.setOnClickListener { requireView().dollar.performClick() }
        requireView().poundLayout.setOnClickListener { requireView().pound.performClick() }
        requireView().euroLayout.setOnClickListener { requireView().euro.performClick() }
        requireView().inProgressOrdersLayout.setOnClickListener { startActivity(Intent(context, OrdersActivity::class.java)) }
        requireView().inProgressTicketsLayout.setOnClickListener { startActivity(Intent(context, TicketsActivity::class.java)) }
        // Assumes the host is MainActivity, or the cast throws. Setting currentItem switches tabs
        // as a user tap would.
        requireView().sumDepositLayout.setOnClickListener { (activity as MainActivity).findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).currentItem = 1 }
        requireView().sumOrdersLayout.setOnClickListener { startActivity(Intent(context, OrdersActivity::class.java)) }
        requireView().verificationStatusLayout.setOnClickListener { (activity as MainActivity).findViewById<BottomNavigationViewEx>(R.id.bottom_navigation).currentItem = 4 }
    }

    /**
     * Every button first drops to half opacity, then the tapped one returns to full. For example,
     * tapping euro leaves dollar and pound at 0.5 and euro at 1.
     */
    private fun exchangeRateSelector(currencyView: View) {
        requireView().dollar.alpha = 0.5F
        requireView().euro.alpha = 0.5F
        requireView().pound.alpha = 0.5F
        currencyView.alpha = 1F

        var result: List<ExchangeRate>? = null

        // View equality is identity, so this matches the exact button instance. Any other view
        // leaves result null, which shows an empty list.
        when (currencyView) {
            requireView().dollar -> {
                // A missing currency key turns into null through the safe calls. Rows follow the
                // iteration order of the inner map.
                result = SharedObjects.prices["USD"]?.values?.toList()
            }
            requireView().euro -> {
                result = SharedObjects.prices["EUR"]?.values?.toList()
            }
            requireView().pound -> {
                result = SharedObjects.prices["GBP"]?.values?.toList()
            }
        }

        loadExchangeRates(result)
    }

    private fun loadExchangeRates(items: List<ExchangeRate>?) {
        // toList() returns an ArrayList only for two or more entries, so copy into one; absent
        // prices show an empty list
        val adapter = HivaRecyclerAdapter(ArrayList(items ?: emptyList()))
        // A new layout manager and adapter are attached on every selection, replacing the previous
        // list.
        requireView().exchangeContainer.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().exchangeContainer.adapter = adapter
    }


    override fun onResume() {
        super.onResume()

        val accountOverview = SharedObjects.accountOverview

        // The flag picks a matching pair of label text and background drawable.
        if (accountOverview.verification_status!!) {
            requireView().verificationStatus.text = "تایید شده"
            requireView().verificationStatus.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_account_status_done)
        } else {
            requireView().verificationStatus.text = "ناقص است"
            requireView().verificationStatus.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_account_status_canceled)
        }

        // The text is set only when the field is non-null. Otherwise the layout's existing text
        // stays.
        if (accountOverview.in_progress_orders?.toInt() != null) {
            requireView().inProgressOrders.text = accountOverview.in_progress_orders.toString()
        }
        if (accountOverview.in_progress_tickets?.toInt() != null) {
            requireView().inProgressTickets.text = accountOverview.in_progress_tickets.toString()
        }
        if (accountOverview.sum_deposit?.toInt() != null) {
            // The value goes through StringHelper.get3Digits, then gets a leading space and a
            // currency suffix.
            requireView().sumDeposit.text = " " + StringHelper.get3Digits(accountOverview.sum_deposit.toString()) + " تومان"
        }
        if (accountOverview.sum_orders?.toInt() != null) {
            requireView().sumOrders.text = " " + StringHelper.get3Digits(accountOverview.sum_orders.toString()) + " تومان"
        }

    }

}
