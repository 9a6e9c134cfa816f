/*
 * Shows the signed-in user's verification status and bank details, and sends edited bank details
 * to the server. Once the view exists it reads the shared user from SharedObjects to set the
 * status icons and fill the bank fields, then wires buttons that open other activities or dialogs.
 * The bank selector and email dialogs call back into this fragment through the two listener
 * interfaces, either changing the selected bank or re-reading verification status. Saving posts
 * the form through ApiHelper and, on success, replaces SharedObjects.user and refills the fields
 * from it. onResume refreshes the ticket and notification counters from
 * SharedObjects.accountOverview.
 */
package welrevio.ir.welrevio.fragments

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import hivatec.ir.hivatectools.views.HivaButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import welrevio.ir.welrevio.R
import welrevio.ir.welrevio.activities.MainActivity
import welrevio.ir.welrevio.activities.bank.BankCardsActivity
import welrevio.ir.welrevio.activities.identity.UserInfoEntryActivity
import welrevio.ir.welrevio.activities.notification.NotificationsActivity
import welrevio.ir.welrevio.activities.ticketing.TicketsActivity
import welrevio.ir.welrevio.dialog.DialogBankSelectorFragment
import welrevio.ir.welrevio.dialog.DialogEmailFragment
import welrevio.ir.welrevio.dialog.DialogLogoutFragment
import welrevio.ir.welrevio.dialog.DialogPhoneFragment
import welrevio.ir.welrevio.helper.ErrorHandler
import welrevio.ir.welrevio.helper.MaskTextWatcher
import welrevio.ir.welrevio.helper.SharedObjects
import welrevio.ir.welrevio.helper.TransparentStatusAndNavigation
import welrevio.ir.welrevio.model.BankWithKey
import welrevio.ir.welrevio.model.User
import welrevio.ir.welrevio.webservice.ApiHelper
import welrevio.ir.welrevio.webservice.ProfileResponse

/**
 * Implements both dialog listener interfaces so the dialogs opened here can report back through
 * their listener field set to this.
 */
class ProfileFragment : Fragment(), DialogBankSelectorFragment.BankSelectedListener, DialogEmailFragment.UpdateListener {

    /**
     * Bank shown in bankName. loadProfileDetails sets it from the user and onBankSelected replaces
     * it. Its key is sent on save, and a null value there throws.
     */
    var selectedBank: BankWithKey? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TransparentStatusAndNavigation.set(activity!!)

        // Both calls look up views through requireView(), so they must run here, after the view
        // exists, and before any click can happen.
        checkStatus(SharedObjects.user)
        loadProfileDetails(SharedObjects.user)

        requireView().findViewById<ImageView>(R.id.ticketBtn).setOnClickListener { startActivity(Intent(context, TicketsActivity::class.java)) }
        requireView().findViewById<ImageView>(R.id.notifications).setOnClickListener { startActivity(Intent(context, NotificationsActivity::class.java)) }
        requireView().findViewById<ConstraintLayout>(R.id.documentIcon).setOnClickListener {
            // Missing flags throw. A verified user only gets a toast, and so does one still
            // awaiting review. Only when both flags are false does the entry activity open, with
            // request code 0.
            val legalVerificationStatus = SharedObjects.accountOverview.verification_status ?: throw NullPointerException()
            if (legalVerificationStatus) {
                Toast.makeText(context, "مدارک ارسالی شما ثبت و تایید شده است.", Toast.LENGTH_SHORT).show()
            } else {
                val waitingForVerification = SharedObjects.accountOverview.waiting_for_verification ?: throw NullPointerException()
                if (waitingForVerification) {
                    Toast.makeText(context, "مدارک ارسالی شما در حال بررسی می باشد.", Toast.LENGTH_SHORT).show()
                } else {
                    val intent = Intent(context, UserInfoEntryActivity::class.java)
                    startActivityForResult(intent, 0)
                }
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.bankCardIcon).setOnClickListener {
            val intent = Intent(context, BankCardsActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<ConstraintLayout>(R.id.mailIcon).setOnClickListener {
            val fragment = DialogEmailFragment()
            // The email dialog reports back through emailUpdated, which re-reads every status from
            // SharedObjects.user.
            fragment.listener = this
            fragmentManager?.let { fragment.show(it, fragment.tag) }
        }
        requireView().findViewById<ConstraintLayout>(R.id.phoneIcon).setOnClickListener {
            val fragment = DialogPhoneFragment()
            // No listener is set, so a phone change shows here only when checkStatus next runs, on
            // view creation or after an email update.
            fragmentManager?.let { fragment.show(it, fragment.tag) }
        }

        requireView().findViewById<HivaButton>(R.id.okBtn).setOnClickListener {
            updateProfile()
        }
        requireView().findViewById<ConstraintLayout>(R.id.bankCardLayout).setOnClickListener {
            val fragment = DialogBankSelectorFragment()
            fragment.listener = this
            // Passes the current selection to the dialog. The new choice arrives in
            // onBankSelected.
            fragment.selectedBank = selectedBank
            fragmentManager?.let { fragment.show(it, fragment.tag) }
        }
        // The mask inserts dashes as the user types. updateProfile strips them before sending, so
        // "1234-5678-9012-3456" goes out as "1234567890123456".
        requireView().findViewById<EditText>(R.id.cardNumber).addTextChangedListener ( MaskTextWatcher(requireView().findViewById(R.id.cardNumber), "####-####-####-####"))
        requireView().findViewById<FloatingActionButton>(R.id.logoutBtn).setOnClickListener {
            val dialog = DialogLogoutFragment()
            fragmentManager?.let { dialog.show(it, dialog.tag) }
        }

    }

    private fun loadProfileDetails(user: User) {
        requireView().findViewById<EditText>(R.id.accountHolderName).setText(user.bank_account_owner)
        requireView().findViewById<EditText>(R.id.accountNumber).setText(user.bank_account)
        requireView().findViewById<EditText>(R.id.shabaNumber).setText(user.bank_shaba)

        // Show a 16-digit card number as four dash-separated groups
        if (user.bank_card != null && user.bank_card!!.length == 16) {
            // Each insert shifts later characters right, so the indices 4, 9 and 14 already count
            // the dashes added before them: "1234567890123456" becomes "1234-5678-9012-3456". A
            // null card, or one of any other length, leaves the field as it was.
            val cardNumber = StringBuilder(user.bank_card!!)
            cardNumber.insert(4, "-")
            cardNumber.insert(9, "-")
            cardNumber.insert(14, "-")
            requireView().findViewById<EditText>(R.id.cardNumber).setText(cardNumber.toString())
        }

        // A null bank_name defaults to the "MELLAT" key. The bank object comes from
        // SharedObjects.banks by key, and when that lookup gives null the label text is set to
        // null.
        selectedBank = if (user.bank_name == null) BankWithKey("MELLAT", SharedObjects.banks["MELLAT"]) else BankWithKey(user.bank_name!!, SharedObjects.banks[user.bank_name.toString()])
        requireView().findViewById<TextView>(R.id.bankName).text = selectedBank!!.bank?.name

    }

    override fun emailUpdated() {
        checkStatus(SharedObjects.user)
    }

    /**
     * Called by DialogBankSelectorFragment. Only the label changes here; nothing is sent until the
     * save button is pressed.
     */
    override fun onBankSelected(bankWithKey: BankWithKey) {
        selectedBank = bankWithKey
        requireView().findViewById<TextView>(R.id.bankName).text = selectedBank!!.bank?.name
    }

    /**
     * Sends the selected bank key and the four text fields, with dashes removed from the card
     * number. The loading state started here is stopped in both callbacks.
     */
    private fun updateProfile() {
        requireView().findViewById<HivaButton>(R.id.okBtn).startLoadingState()
        ApiHelper.myApiInterface.updateProfile(
                SharedObjects.accept, SharedObjects.appVersion, SharedObjects.token,
                selectedBank?.key!!,
                requireView().findViewById<EditText>(R.id.accountHolderName).text.toString(),
                requireView().findViewById<EditText>(R.id.accountNumber).text.toString(),
                requireView().findViewById<EditText>(R.id.cardNumber).text.toString().replace("-", ""),
                requireView().findViewById<EditText>(R.id.shabaNumber).text.toString()
        ).enqueue(object : Callback<ProfileResponse> {
            override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {
                // The view is gone when the user left the tab before the reply; the stored user is
                // still updated, and the next view is filled from it.
                view?.findViewById<HivaButton>(R.id.okBtn)?.stopLoadingState()
                // A null body sends the error body to ErrorHandler. A nonzero error code shows the
                // server message and keeps the fields as edited.
                if (response.body() != null) {
                    if (response.body()!!.error != 0) {
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    } else {
                        // The stored user is replaced only when the reply carries one. Either way
                        // the fields are refilled from SharedObjects.user, which overwrites the
                        // form with the stored values.
                        if (response.body()!!.user != null) SharedObjects.user = response.body()!!.user as User
                        if (view != null) loadProfileDetails(SharedObjects.user)
                        Toast.makeText(context, response.body()?.messages, Toast.LENGTH_SHORT).show()
                    }
                } else ErrorHandler.handle(response.errorBody())
            }

            // Transport failures land here, such as no connection or an unreadable reply. The
            // message comes from the throwable.
            override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
                view?.findViewById<HivaButton>(R.id.okBtn)?.stopLoadingState()
                Toast.makeText(context, t.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun checkStatus(user: User) {
        // Every flag is force-unwrapped, so a user with no verifications, or with any of these
        // flags null, throws. Documents count as done only when national_code and phone are both
        // true, and the bank card only when at least one activated card exists.
        setStatus(requireView().findViewById(R.id.mailImg), requireView().findViewById(R.id.mailStatus), user.verifications?.email!!)
        setStatus(requireView().findViewById(R.id.phoneImg), requireView().findViewById(R.id.phoneStatus), user.verifications?.mobile!!)
        setStatus(requireView().findViewById(R.id.documentImg), requireView().findViewById(R.id.documentStatus), user.verifications!!.national_code!! && user.verifications!!.phone!!)
        setStatus(requireView().findViewById(R.id.bankCardImg), requireView().findViewById(R.id.cardStatus), (SharedObjects.activatedCards.size != 0))
    }

    /**
     * For true, tints the icon with colorPrimary using MULTIPLY and shows a check on a green
     * circle. For false, clears the tint and shows an alert on a yellow circle. Null views are
     * skipped, but a detached fragment throws on context!!.
     */
    private fun setStatus(image: ImageView?, statusImg: ImageView?, status: Boolean) {
        if (status) {
            image?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context!!, R.color.colorPrimary), PorterDuff.Mode.MULTIPLY)
            statusImg?.setImageResource(R.drawable.ic_check_new)
            statusImg?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_circle_green)
        } else {
            image?.colorFilter = null
            statusImg?.setImageResource(R.drawable.ic_alert_new)
            statusImg?.background = ContextCompat.getDrawable(context!!, R.drawable.bg_circle_yellow)
        }
    }

    /**
     * Runs on every resume, so the counters and badge reflect accountOverview as it stands at that
     * moment, including changes made in the activities opened from here.
     */
    override fun onResume() {
        super.onResume()
        updateInProgressTickets()
        updateUnseenNotifications()
        updateProfileBadge()
    }

    private fun updateProfileBadge() {
        // Creates the badge when the sum is positive; for example, 0 tickets plus 2 unseen
        // notifications gives 2. When the sum is 0, this method leaves the badge as it is. The
        // cast assumes the host is MainActivity.
        if(SharedObjects.accountOverview.in_progress_tickets!! + SharedObjects.accountOverview.unseen_notification!! > 0){
            (activity as MainActivity).createProfileBadge()
        }
    }

    private fun updateUnseenNotifications() {
        if (SharedObjects.accountOverview.unseen_notification!! > 0) {
            requireView().findViewById<TextView>(R.id.notificationCount).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.notificationCount).text = SharedObjects.accountOverview.unseen_notification.toString()
        } else {
            // INVISIBLE hides the count but keeps its layout space, so the icon does not move.
            requireView().findViewById<TextView>(R.id.notificationCount).visibility = View.INVISIBLE
        }
    }

    private fun updateInProgressTickets() {
        // Same pattern as the notification count: a positive count is shown as text, and zero
        // hides the label without freeing its space.
        if (SharedObjects.accountOverview.in_progress_tickets!! > 0) {
            requireView().findViewById<TextView>(R.id.ticketCount).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.ticketCount).text = SharedObjects.accountOverview.in_progress_tickets.toString()
        } else {
            requireView().findViewById<TextView>(R.id.ticketCount).visibility = View.INVISIBLE
        }
    }

}
