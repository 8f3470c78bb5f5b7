/*
 * Shows a hint dialog with two buttons, each of which updates a flag in the app's prefs and then
 * closes the dialog. Later clears shouldShowOptimizationHintDialog. The settings button sets
 * neverShowOptimizationHintDialog and then tries to open the screen given by the activity's
 * autoStartIntent.
 */
package com.pelsalor.motivation.dialogs

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.pelsalor.motivation.R
import com.pelsalor.motivation.app.prefs
import com.pelsalor.motivation.util.autoStartIntent

/**
 * A dialog to tell a user to enable some optimization steps.
 */
class OptimizationHintDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_optimization_hint, container, false)
        // Color 0 is fully transparent, so the window draws no background of its own behind the
        // inflated layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(0))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.bLater).setOnClickListener {
            prefs.shouldShowOptimizationHintDialog = false
            dismiss()
        }
        view.findViewById<Button>(R.id.bToSettings).setOnClickListener {
            prefs.neverShowOptimizationHintDialog = true
            dismiss()
            // The dialog is dismissed first, so it closes even when launching fails. A null
            // activity or a null intent launches nothing, and any exception from startActivity is
            // shown as a short toast instead.
            try {
                activity?.let {
                    val intent = it.autoStartIntent
                    if (intent != null) it.startActivity(intent)
                }
            } catch (e: Exception) {
                Toast.makeText(activity, R.string.error_starting_settings_activity,
                        Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        internal fun newInstance() = OptimizationHintDialog()
    }
}
