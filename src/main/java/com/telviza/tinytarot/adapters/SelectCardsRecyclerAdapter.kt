/*
 * Shows a set of face-down cards for the user to pick from, with one row per TarotCard in data.
 * Each tap goes through a single CodeThrottle and then through draw. draw gives
 * RandomCardDrawRecyclerAdapter a triple of the picked card along with a slot number from 1 to 3,
 * reports the card through clickListener, and removes it from the list. The slot counter
 * cardDrawPosition is shared by every row. prefs is only assigned when a ViewHolder is built, so
 * binding depends on onCreateViewHolder having run first. swap replaces the whole list and
 * animates the difference.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.experimental.CodeThrottle
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView

class SelectCardsRecyclerAdapter(
    val data: ArrayList<TarotCard>,
    private val context: Context,
    val randomCardDrawRecyclerAdapter: RandomCardDrawRecyclerAdapter,
    val clickListener: (TarotCard) -> (Boolean)
) : RecyclerView.Adapter<SelectCardsRecyclerAdapter.ViewHolder>() {

    /**
     * Counts picks in the current spread. draw raises it before use, so the slots passed on are 1,
     * 2 and 3, and after the third pick it goes back to 0.
     */
    var cardDrawPosition = 0
    private lateinit var prefs: Prefs
    /**
     * One throttle instance is shared by the click listeners of every row.
     */
    val codeThrottle = CodeThrottle()
    fun swap(datas: ArrayList<TarotCard>) {
        try {
            // The diff is computed while data still holds the old cards, because data is cleared
            // and refilled right after.
            val result: DiffUtil.DiffResult =
                DiffUtil.calculateDiff(SelectCardsDiffCallback(data, datas))
            data.clear()
            data.addAll(datas)
            result.dispatchUpdatesTo(this)
        } catch (e: Exception) {
            // Errors are only logged and are not rethrown.
            Log.d("XYZ", " swap error: $e")
        }
    }

    /**
     * Declared inner so the holder can reach data, prefs, the shared counter and the throttle.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val itemSelectCardsCardViewMainSeekins: MaterialCardView =
            view.findViewById(R.id.item_select_cards_card_view_main_seekins)
        val itemSelectCardsCardViewMainTiny: MaterialCardView =
            view.findViewById(R.id.item_select_cards_card_view_main_tiny)

        /**
         * Both card views get the same handler. Only one of them is visible, depending on the deck
         * prefix.
         */
        init {
            prefs = Prefs(context)

            itemSelectCardsCardViewMainSeekins.setOnClickListener {
                codeThrottle.throttle {
                    draw()
                }
            }
            itemSelectCardsCardViewMainTiny.setOnClickListener {
                codeThrottle.throttle {
                    draw()
                }
            }
        }

        private fun draw() {
            // A card already removed (by a pick or a swap, still animating out) has no position.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // Example: with the counter at 2, a pick raises it to 3 and sends slot 3, then resets
            // it to 0, so the next pick starts a new spread at slot 1.
            if (cardDrawPosition < 3) {
                cardDrawPosition++
                val triple1: Triple<TarotCard, TarotCard, TarotCard> =
                    Triple(data[adapterPosition], data[adapterPosition], data[adapterPosition])
                randomCardDrawRecyclerAdapter.swap(mutableListOf(triple1), false, cardDrawPosition)
                if (cardDrawPosition == 3) cardDrawPosition = 0
            }
            // The card is reported before it is removed, and the same adapterPosition is used for
            // the removal and the notification; the listener's Boolean result is ignored.
            clickListener(data[adapterPosition])
            data.removeAt(adapterPosition)
            notifyItemRemoved(adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_view_select_card_layout_seekins, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binding only sets visibility from the deck preference, so every row looks the same whatever
     * card it holds.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        toggleLayoutVisibility(holder, prefs.getPrefDeckPrefix())
    }

    private fun toggleLayoutVisibility(holder: ViewHolder, deckPrefix: String) {
        // Any other prefix leaves both views' visibility as it already was.
        when (deckPrefix) {
            "" -> {
                holder.itemSelectCardsCardViewMainTiny.visibility = View.VISIBLE
                holder.itemSelectCardsCardViewMainSeekins.visibility = View.GONE
            }
            "seekins_" -> {
                holder.itemSelectCardsCardViewMainSeekins.visibility = View.VISIBLE
                holder.itemSelectCardsCardViewMainTiny.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
