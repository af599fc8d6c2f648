package com.example.ins_tracer_cell_client.loading

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.example.ins_tracer_cell_client.R
import com.example.ins_tracer_cell_client.helper.Helper_val

class showLoading: DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val progressBar = ProgressBar(requireContext()).apply {
            isIndeterminate = true
            // The sizes are in raw pixels, not dp, so they look smaller on dense screens.
            layoutParams = LinearLayout.LayoutParams(100, 100) // Adjust width and height as needed
        }

        val textView = TextView(requireContext()).apply {
            // The text is read only once, so later changes to loadingText do not update an open
            // dialog.
            text = Helper_val.loadingText
            textSize = 20f // Set the text size as needed
            setPadding(16, 0, 0, 0) // Add padding if needed
        }

        val linearLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL // Set the orientation as needed
            gravity = Gravity.CENTER_VERTICAL // Center the views vertically
            addView(progressBar)
            addView(textView)
            setPadding(10, 25, 10, 25) // Add padding if needed
        }

        // Back and outside touches cannot close it, so it stays until code dismisses it.
        val builder: AlertDialog = AlertDialog.Builder(requireContext())
            .setView(linearLayout)
            .setCancelable(false)
            .create()

        builder.setCanceledOnTouchOutside(false)
        // DialogFragment applies its own cancelable flag to the dialog when it shows it.
        isCancelable = false
        // window is non-null once create() has run.
        builder.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
        builder.show()
        return builder
    }
}
