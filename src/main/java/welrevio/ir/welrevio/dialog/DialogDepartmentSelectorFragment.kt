/*
 * Shows a bottom sheet listing the departments held in SharedObjects and reports the one tapped.
 * onViewCreated binds that shared list to a vertical RecyclerView. A tap stores the item in
 * department, passes it to listener and closes the sheet.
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
import welrevio.ir.welrevio.model.Department

class DialogDepartmentSelectorFragment : BottomSheetDialogFragment() {
    var listener: DepartmentSelector? = null
    var department: Department? = null


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_department_selector_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads SharedObjects.departments when the view is created, so that list must be filled
        // before the sheet is shown.
        val adapter = HivaRecyclerAdapter(SharedObjects.departments)
        requireView().findViewById<RecyclerView>(R.id.departmentContainer).layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.departmentContainer).adapter = adapter
        adapter.setOnItemClickListener(Department::class.java, object : OnItemClickListener<Department> {

            override fun onItemClicked(item: Department?, holder: ItemHolder) {
                department = item
                // A null item makes the !! throw before dismiss runs; with no listener set, the
                // choice is kept only in department.
                listener?.departmentSelected(department!!)
                dismiss()
            }
        })
    }

    interface DepartmentSelector {
        fun departmentSelected(department: Department)
    }
}
