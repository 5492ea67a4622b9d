/*
 * Shows three-card draws in a RecyclerView, one row per Triple of TarotCard, with each card's
 * drawable taken from its imageId and dealt in with a staggered animation. swap replaces the
 * contents of the data list in place, and AddOneTimeDailyReadingDiffCallback lets DiffUtil
 * dispatch only the rows that changed. data is a public val, so the list that swap mutates is the
 * same one callers can read.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.TarotCard

class AddOneTimeDailyReadingCardDrawRecyclerAdapter(
    val data: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>,
    private val context: Context
) :
    RecyclerView.Adapter<AddOneTimeDailyReadingCardDrawRecyclerAdapter.ViewHolder>() {

    fun swap(datas: List<Triple<TarotCard, TarotCard, TarotCard>>) {
        // The diff has to run before data is cleared, because the callback holds this same data
        // list as its old list; clearing first would compare against an empty list.
        val diffResult = DiffUtil.calculateDiff(AddOneTimeDailyReadingDiffCallback(data, datas))
        data.clear()
        data.addAll(datas)
        // Updates are dispatched only after data holds the new items, so the inserts, removes and
        // moves match what getItemCount and onBindViewHolder now return.
        diffResult.dispatchUpdatesTo(this)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card1ImageView: ImageView = view.findViewById(R.id.one_time_daily_reading_image_view_tarot_card_1)
        val card2ImageView: ImageView = view.findViewById(R.id.one_time_daily_reading_image_view_tarot_card_2)
        val card3ImageView: ImageView = view.findViewById(R.id.one_time_daily_reading_image_view_tarot_card_3)
    }

    // Generate new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddOneTimeDailyReadingCardDrawRecyclerAdapter.ViewHolder {
        // create a new view

        val view = LayoutInflater.from(context)
            .inflate(
                R.layout.item_view_random_card_draw_user_add_one_time_daily_reading,
                parent,
                false
            )
        return ViewHolder(view)

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: AddOneTimeDailyReadingCardDrawRecyclerAdapter.ViewHolder, position: Int) {

        holder.card1ImageView.setImageDrawable(
            ContextCompat.getDrawable(context,
                data[position].first.imageId
            ))
        holder.card2ImageView.setImageDrawable(
            ContextCompat.getDrawable(context,
                data[position].second.imageId
            ))
        holder.card3ImageView.setImageDrawable(
            ContextCompat.getDrawable(context,
                data[position].third.imageId
            ))

        // Every bind restarts the deal animation, so a row dealt again after it scrolls back into
        // view or after the diff rebinds it.
        animateCardDeals(holder)
    }

    private fun animateCardDeals(holder: AddOneTimeDailyReadingCardDrawRecyclerAdapter.ViewHolder) {
        // Each card loads its own Animation instance so that each one can be given a different
        // duration.
        val anim1 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val anim2 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val anim3 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        // The durations of 500, 600 and 700 ms make card 1 settle first and card 3 last, 100 ms
        // apart.
        anim1.duration = 500
        holder.card1ImageView.startAnimation(anim1)
        anim2.duration = 600
        holder.card2ImageView.startAnimation(anim2)
        anim3.duration = 700
        holder.card3ImageView.startAnimation(anim3)
    }


    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return data.size
    }
}
