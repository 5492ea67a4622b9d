/*
 * Shows a dialog that cannot be cancelled, with two deck cards to choose from. Tapping either card
 * outlines it and clears the other's outline. It then stores a deck prefix and a selected flag
 * through Prefs, calls the dismiss listener with true, and closes the dialog. Prefs is created in
 * onCreate and used by the click handlers set up in onViewCreated, so onCreate must run before any
 * tap. The first card is outlined when the dialog opens, so it looks like the default choice.
 */
package com.telviza.tinytarot.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.google.android.material.card.MaterialCardView

/**
 * dismissListener receives true just before the dialog closes itself after the user picks a deck.
 */
class SelectDeckDialogFragment(
    private val dismissListener: (wasDismissedFirstTime: Boolean) -> Boolean
) : DialogFragment() {

    private lateinit var prefs: Prefs

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(requireContext())
        // Back presses and taps outside do not close the dialog, so it only goes away through one
        // of the two card taps.
        isCancelable = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.select_deck_dialog_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val selectDeckSeekinsMaterialCardView =
            view.findViewById<MaterialCardView>(R.id.select_a_deck_seekins_material_card_view)
        val selectDeckTinyMaterialCardView =
            view.findViewById<MaterialCardView>(R.id.select_a_deck_tiny_material_card_view)

        // Gives the first card the same 2-width purple outline its click handler applies, so it
        // appears selected at open time.
        selectDeckSeekinsMaterialCardView.strokeWidth = 2
        selectDeckSeekinsMaterialCardView.strokeColor =
            ContextCompat.getColor(requireContext(), R.color.purple_200)

        selectDeckSeekinsMaterialCardView.setOnClickListener {
            selectDeckTinyMaterialCardView.strokeWidth = 0
            selectDeckSeekinsMaterialCardView.strokeWidth = 2
            selectDeckSeekinsMaterialCardView.strokeColor =
                ContextCompat.getColor(requireContext(), R.color.purple_200)

            // This card stores "seekins_" as the prefix, and the other card stores a different
            // prefix. Both mark a deck as selected before calling the listener.
            prefs.setPrefDeckPrefix("seekins_")
            prefs.setPrefDeckSelected(true)

            dismissListener(true)
            dismiss()
        }

        selectDeckTinyMaterialCardView.setOnClickListener {
            selectDeckSeekinsMaterialCardView.strokeWidth = 0
            selectDeckTinyMaterialCardView.strokeWidth = 2
            selectDeckTinyMaterialCardView.strokeColor =
                ContextCompat.getColor(requireContext(), R.color.purple_200)

            prefs.setPrefDeckPrefix("")
            prefs.setPrefDeckSelected(true)

            dismissListener(true)
            dismiss()
        }
    }
}
