/*
 * Shows a bottom sheet with a vertical list of priorities and closes itself when a row is tapped.
 * onCreateView inflates the layout. onViewCreated then builds the list, attaches the adapter and
 * registers the click handler, so the list exists only once the view does.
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
import welrevio.ir.welrevio.model.Priority

class DialogPrioritySelectorFragment() : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_priority_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The whole list is four Priority objects made with the no-argument constructor, and the
        // adapter renders one row per entry.
        val priorities = ArrayList<Priority>()
        priorities.add(Priority())
        priorities.add(Priority())
        priorities.add(Priority())
        priorities.add(Priority())

        val priorityAdapter = HivaRecyclerAdapter(priorities)
        requireView().findViewById<RecyclerView>(R.id.priorityContainer).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.priorityContainer).adapter = priorityAdapter

        // Taps are routed by item class, so this handler fires for every Priority row in the list.
        priorityAdapter.setOnItemClickListener(Priority::class.java, object : OnItemClickListener<Priority> {
            override fun onItemClicked(item: Priority, view: ItemHolder) {
                dismiss()
            }

        })
    }

}
