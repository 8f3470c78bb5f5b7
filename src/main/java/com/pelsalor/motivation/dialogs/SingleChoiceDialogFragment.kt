/*
 * Shows a single-choice dialog of radio buttons. Their labels come from a string-array resource id
 * and the starting selection from an index, both stored in the arguments by newInstance. Each
 * button carries its list position as its tag. Pressing OK reads the checked button back through
 * that tag and passes the position to the callback before dismissing. Unlike the checkbox list,
 * nothing is reported until OK is pressed.
 */
package com.pelsalor.motivation.dialogs

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import androidx.annotation.ArrayRes
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.DialogFragment
import com.pelsalor.motivation.R

class SingleChoiceDialogFragment : DialogFragment() {

    internal var callback: Callback? = null
    private val items by lazy {
        // An id of 0 is treated as no resource, giving an empty list instead of a resource lookup.
        val itemsArrayId = arguments?.getInt(EK_ITEMS_ARRAY_RES_ID) ?: 0
        if (itemsArrayId == 0) arrayOf<String>()
        else resources.getStringArray(itemsArrayId)
    }
    private val selectedIndex by lazy {
        // Defaults to 0, so without arguments the first item starts selected. An index outside the
        // list, such as 5 with three items, matches no button and leaves all of them unchecked.
        arguments?.getInt(EK_SELECTED_INDEX, 0) ?: 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_single_choise, container, false)

        items.forEachIndexed { i, s ->
            @SuppressLint("InflateParams")
            val radioButton = inflater.inflate(R.layout.item_radio,
                    view.findViewById<RadioGroup>(R.id.radioGroup), false) as AppCompatRadioButton
            radioButton.text = s
            // The tag, not the view id, maps a button back to its position in items when OK is
            // pressed.
            radioButton.tag = i
            view.findViewById<RadioGroup>(R.id.radioGroup).addView(radioButton, i)
            radioButton.isChecked = i == selectedIndex
        }

        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.bOk).setOnClickListener {
            val radiosId = view.findViewById<RadioGroup>(R.id.radioGroup)
                    .checkedRadioButtonId
            // A value of -1 means no button is checked. In that case the callback is skipped, but
            // the dialog still closes.
            when (radiosId != -1) {
                true -> {
                    val radio = view.findViewById<RadioGroup>(R.id.radioGroup)
                            .findViewById<AppCompatRadioButton>(radiosId)
                    // The tag was set as an Int, so its text parses back to the position; for
                    // example, the third button gives 2.
                    val index = radio.tag.toString().toInt()
                    callback?.onSelectionConfirmed(index)
                }
                false -> {}
            }
            dismiss()
        }
    }

    interface Callback {
        fun onSelectionConfirmed(selectedIndex: Int)
    }

    companion object {
        private const val EK_ITEMS_ARRAY_RES_ID = "EK_ITEMS_ARRAY_RES_ID"
        private const val EK_SELECTED_INDEX = "EK_SELECTED_INDEX"

        internal fun newInstance(@ArrayRes itemsArrayId: Int, selectedIndex: Int,
                                 callback: Callback) = SingleChoiceDialogFragment().apply {
            arguments = Bundle().apply {
                putInt(EK_ITEMS_ARRAY_RES_ID, itemsArrayId)
                putInt(EK_SELECTED_INDEX, selectedIndex)
            }
            // The callback lives only in a field, not in the arguments, so after the fragment is
            // recreated the host sets it again.
            this.callback = callback
        }
    }
}
