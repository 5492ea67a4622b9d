/*
 * Shows a list of selectable cards; each tap hands the tapped card to
 * randomCardDrawRecyclerAdapter with a running draw count, reports the card to clickListener, and
 * then removes it from the list. cardDrawPosition is one counter shared by every holder, so the
 * count runs across taps on any row. swap replaces the whole list and lets DiffUtil work out the
 * row changes. onBindViewHolder sets nothing, so each row shows only its inflated layout.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView

class SelectTinyCardsRecyclerAdapter(
    val data: ArrayList<TarotCard>,
    private val context: Context,
    val randomCardDrawRecyclerAdapter: RandomCardDrawRecyclerAdapter,
    val clickListener: (TarotCard) -> Boolean
) : RecyclerView.Adapter<SelectTinyCardsRecyclerAdapter.ViewHolder>() {

    /**
     * Draw count for the current round, shared by all holders: three taps send 1, 2 and 3, the
     * third resets it to 0, and a fourth tap sends 1 again.
     */
    var cardDrawPosition = 0

    /**
     * Any exception while diffing or dispatching is only logged, so a failed swap leaves no error
     * for the caller to see.
     */
    fun swap(datas: ArrayList<TarotCard>) {
        try{
            // The diff is worked out while data still holds the old items, and it is dispatched
            // only after data has been refilled, so the notified changes match the new contents.
            val diffCallback = SelectCardsDiffCallback(this.data, datas)
            val diffResult = DiffUtil.calculateDiff(diffCallback)
            data.clear()
            data.addAll(datas)
            diffResult.dispatchUpdatesTo(this)
        } catch (e: java.lang.Exception) {
            Log.d("XYZ", " swap error: $e")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_view_select_card_layout_seekins, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val itemSelectCardsCardViewMain: MaterialCardView = itemView.findViewById(R.id.item_select_cards_card_view_main_seekins)

        init {
            itemSelectCardsCardViewMain.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // A card already removed (a second tap during its removal animation) has no
                    // position and is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // Up to three cards are drawn per round, then the count starts over
                    if (cardDrawPosition < 3){
                        cardDrawPosition++
                        Log.d("XYZ", "cardDrawPosition: $cardDrawPosition")
                        // The same card fills all three slots of the triple; the incremented
                        // count, from 1 to 3, goes along with it to the draw adapter.
                        val list = mutableListOf(Triple(data[adapterPosition], data[adapterPosition], data[adapterPosition]))
                        randomCardDrawRecyclerAdapter.swap(list, false, cardDrawPosition)
                        if (cardDrawPosition == 3) {
                            cardDrawPosition = 0
                        }
                    }

                    // The card is read before removal, and the listener's Boolean result is
                    // ignored; removeAt and notifyItemRemoved use the same position so the list
                    // and the view stay in step.
                    clickListener(data[adapterPosition])
                    data.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                }
            })
        }
    }
}
