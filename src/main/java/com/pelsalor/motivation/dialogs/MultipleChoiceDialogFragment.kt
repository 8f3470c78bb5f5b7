/*
 * Shows a dialog of checkboxes built from a string array and a matching boolean array that
 * newInstance stores in the fragment arguments. onCreateView adds one checkbox per item to the
 * choices container and sets its starting state. Every toggle goes straight to the callback as it
 * happens, and the OK button only dismisses, so there is no separate confirm step. The callback is
 * kept in a field rather than the arguments, so changes are reported only while it is set on this
 * instance.
 */
package com.pelsalor.motivation.dialogs

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import com.pelsalor.motivation.R

class MultipleChoiceDialogFragment : DialogFragment() {

    internal var callback: Callback? = null
    /**
     * Read once, on first access. Missing arguments give an empty array, so no checkboxes are
     * added.
     */
    private val items by lazy { arguments?.getStringArray(EK_ITEMS_ARRAY) ?: arrayOf() }
    private val checked by lazy { arguments?.getBooleanArray(EK_CHECKED_ARRAY) ?: booleanArrayOf() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_multiple_choice, container, false)

        items.forEachIndexed { i, s ->
            @SuppressLint("InflateParams")
            val checkbox = inflater.inflate(R.layout.item_check_box,
                    view.findViewById<LinearLayout>(R.id.choicesContainer), false)
                    as AppCompatCheckBox
            checkbox.text = s
            checkbox.tag = i
            view.findViewById<LinearLayout>(R.id.choicesContainer).addView(checkbox, i)
            // Looked up by position, so checked needs at least one entry per item. The state is
            // set before the listener is attached, so the starting state is not reported to the
            // callback.
            checkbox.isChecked = checked[i]
            checkbox.setOnCheckedChangeListener { _, isChecked -> callback?.onItemChecked(i, isChecked) }
        }

        // Color 0 is fully transparent, so only the inflated layout is visible, with no window
        // background behind it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.bOk).setOnClickListener { dismiss() }
    }

    interface Callback {
        fun onItemChecked(which: Int, isChecked: Boolean)
    }

    companion object {
        private const val EK_ITEMS_ARRAY = "EK_ITEMS_ARRAY"
        private const val EK_CHECKED_ARRAY = "EK_CHECKED_ARRAY"

        internal fun newInstance(items: Array<String>, checked: BooleanArray, callback: Callback) =
                MultipleChoiceDialogFragment().apply {
                    arguments = Bundle().apply {
                        putStringArray(EK_ITEMS_ARRAY, items)
                        putBooleanArray(EK_CHECKED_ARRAY, checked)
                    }
                    // The callback is held only in a field, not in the arguments, so a fragment
                    // recreated by the system gets it again from its host.
                    this.callback = callback
                }
    }
}
