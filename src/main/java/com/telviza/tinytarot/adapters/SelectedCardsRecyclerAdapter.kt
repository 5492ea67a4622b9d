/*
 * Shows rows of three large card images, one row per pair in data. The adapter keeps the most
 * recently bound holder in vHolder, and setCardOne works only on that holder's first image.
 * setCardOne may be called only after at least one bind, because reading vHolder before then
 * throws.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.TarotCard

class SelectedCardsRecyclerAdapter(
    private val data: ArrayList<Pair<Int, TarotCard>>,
    private val context: Context
) : RecyclerView.Adapter<SelectedCardsRecyclerAdapter.ViewHolder>() {

    /**
     * Holds only the holder from the latest onBindViewHolder call; with several rows this is
     * whichever was bound last, not a chosen row.
     */
    private lateinit var vHolder : ViewHolder
    private var prefs : Prefs = Prefs(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_view_selected_cards_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        vHolder = holder
    }

    /**
     * Puts the card back image on the first large image of vHolder and plays the deal animation
     * over 500 ms.
     */
    fun setCardOne() {
        val animation= AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        vHolder.bigCard1ImageView.setImageDrawable(
            ContextCompat.getDrawable(context, R.drawable.backing_diamond)
        )
        // The duration is set before startAnimation so that it replaces the duration loaded from
        // the animation resource.
        animation.duration = 500
        vHolder.bigCard1ImageView.startAnimation(animation)
    }

    private fun initSeekinsDeck(holder: ViewHolder, position: Int) {
        if (data[position].first == 1) {
            val animation= AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
            holder.bigCard1ImageView.setImageDrawable(
                ContextCompat.getDrawable(context, R.drawable.backing_diamond)
            )
            animation.duration = 500
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemSelectCardsLinearLayoutMain: LinearLayout = itemView.findViewById(R.id.item_select_cards_linear_layout_main)
        val bigCard1ImageView: ImageView = itemView.findViewById(R.id.item_select_cards_big_card1_image_view)
        val bigCard2ImageView: ImageView = itemView.findViewById(R.id.item_select_cards_big_card2_image_view)
        val bigCard3ImageView: ImageView = itemView.findViewById(R.id.item_select_cards_big_card3_image_view)
    }
}
