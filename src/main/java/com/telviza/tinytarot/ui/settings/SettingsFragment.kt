/*
 * Shows a settings screen where the user picks one of two card decks by tapping Material cards.
 * The choice is stored in Prefs as a deck prefix string. After each tap, both cards' checked state
 * is redrawn from the stored value. Prefs must exist before the first redraw in onViewCreated.
 */
package com.telviza.tinytarot.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.google.android.material.card.MaterialCardView

class SettingsFragment : Fragment() {

    /**
     * Assigned in onViewCreated, and toggleSelectedDeck reads it, so a call before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: Prefs

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val deckSeekinsMCV: MaterialCardView = view.findViewById(R.id.settings_fragment_select_a_deck_seekins_material_card_view)
        val deckDefaultMCV: MaterialCardView = view.findViewById(R.id.settings_fragment_select_a_deck_tiny_material_card_view)

        prefs = Prefs(requireContext())
        // Marks the stored deck on every new view, including after recreation.
        toggleSelectedDeck(view)

        deckSeekinsMCV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View?) {
                // This string must match a branch in toggleSelectedDeck, or neither card changes.
                prefs.setPrefDeckPrefix("seekins_")
                // Reads back from prefs instead of setting the cards directly, so the screen shows
                // what was saved.
                toggleSelectedDeck(view)
            }
        })

        deckDefaultMCV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(clicked: View?) {
                prefs.setPrefDeckPrefix("")
                toggleSelectedDeck(view)
            }
        })
    }

    private fun toggleSelectedDeck(view: View) {
        val deckSeekinsMCV: MaterialCardView =
            view.findViewById(R.id.settings_fragment_select_a_deck_seekins_material_card_view)
        val deckDefaultMCV: MaterialCardView =
            view.findViewById(R.id.settings_fragment_select_a_deck_tiny_material_card_view)

        // Any other stored prefix matches neither branch and leaves both cards as they were.
        when(prefs.getPrefDeckPrefix()) {
            "seekins_" -> {
                // Both flags are set so at most one card appears checked.
                deckSeekinsMCV.isChecked = true
                deckDefaultMCV.isChecked = false
            }
            "" -> {
                deckDefaultMCV.isChecked = true
                deckSeekinsMCV.isChecked = false
            }
        }
    }
}
