/*
 * Binds three-card tarot spreads into a RecyclerView and draws each item with one of two layouts,
 * chosen by the saved deck prefix: the "seekins_" deck with large cards and flash overlays, or the
 * default deck with sprite-animated cards. The caller steps through a reading by calling swap()
 * with a cardDealPosition. Values 1, 2 and 3 play the deal animation for that card. A value of -1,
 * or for the default deck any value outside 0..4, sets up face-down cards that flip when tapped.
 * Each setup and each tap also sends the cards and a reveal index to the optional
 * CardInterpretationFragment. The reset helpers write cardDealPosition back to 0, so swap() and
 * binding share that field.
 */
package com.telviza.tinytarot.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.experimental.CardInterpretationFragment
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView

/**
 * The data list is kept by reference and swap() clears and refills it in place, so the caller's
 * list changes too. isEmpty makes binding clear the cards instead of setting them up, and
 * cardDealPosition chooses between dealing and setup.
 */
class RandomCardDrawRecyclerAdapter(private val data: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>,
                                    private val context: Context,
                                    private var isEmpty: Boolean = false,
                                    private var cardDealPosition: Int = 0,
                                    private val cardInterpretationFragment: CardInterpretationFragment? = null
) : RecyclerView.Adapter<RandomCardDrawRecyclerAdapter.ViewHolder>() {

    /**
     * Set in init from the context, so it is ready before any bind reads the deck prefix.
     */
    private lateinit var prefs: Prefs
    private val cardInterpretationsObjectsMap = mutableMapOf<String, Pair<String, Interpretation>>()

    init {
        prefs = Prefs(context)
    }

    /**
     * Sets the mode fields before the diff is dispatched, so that every rebind triggered by the
     * dispatch reads the new isEmpty and cardDealPosition values.
     */
    fun swap(datas: List<Triple<TarotCard, TarotCard, TarotCard>>, isEmpty: Boolean, cardDealPosition: Int = 0){
        this.isEmpty = isEmpty
        this.cardDealPosition = cardDealPosition
        cardInterpretationsObjectsMap.clear()
        // The diff is computed while this.data still holds the old items; clearing the list first
        // would make the diff compare an empty old list.
        val diffCallback = DiffCallback(this.data, datas)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        this.data.clear()
        this.data.addAll(datas)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_view_random_card_draw, parent, false)
        return ViewHolder(v)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The prefix is read on every bind, so a changed deck preference shows on the next rebind.
        // Only the chosen layout is made visible; the other is set to INVISIBLE and still takes up
        // space.
        if(prefs.getPrefDeckPrefix() == "seekins_") {
            holder.seekinsCardDeckLayoutCardViewMain.visibility = View.VISIBLE
            holder.cardRandomDrawMain.visibility = View.INVISIBLE

            // For this deck, a value outside 0..4 other than -1, such as 7, matches no branch and
            // leaves the holder untouched.
            when(cardDealPosition){
                in 0..4 -> {
                    dealSeekinsCards(holder)
                }
                -1 -> {
                    initSeekinsDeck(holder, position)
                }
            }
        } else {
            holder.cardRandomDrawMain.visibility = View.VISIBLE
            holder.seekinsCardDeckLayoutCardViewMain.visibility = View.INVISIBLE

            // Unlike the seekins branch, any value outside 0..4 leads to setup here, including -1.
            when(cardDealPosition){
                in 0..4 -> {
                    dealTinyCards(holder)
                }
                else -> {
                    initTinyDeck(holder, position)
                }
            }
        }
    }

    private fun dealTinyCards(holder: ViewHolder) {
        // Only 1, 2 and 3 do anything, so 0 and 4 leave the views as they are. Each step shows the
        // card backs up to and including step n, then animates only card n.
        when(cardDealPosition){
            // At step 3, cards 1 and 2 keep their dealt backs and only card3 slides in, over 700
            // ms. Steps 2 and 1 use 600 ms and 500 ms, so later cards take longer.
            3 -> {
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.card1.setBackgroundResource(R.drawable.tarot_spin_1)
                holder.card2.setBackgroundResource(R.drawable.tarot_spin_1)
                holder.card3.setBackgroundResource(R.drawable.tarot_spin_1)
                animDeal.duration = 700
                holder.card3.startAnimation(animDeal)
            }
            2 -> {
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.card1.setBackgroundResource(R.drawable.tarot_spin_1)
                holder.card2.setBackgroundResource(R.drawable.tarot_spin_1)
                animDeal.duration = 600
                holder.card2.startAnimation(animDeal)
            }
            1 -> {
                // Step 1 starts a new deal. It first clears the last reading's backgrounds and the
                // card1 listener, and it sets cardDealPosition to 0.
                resetTinyDeck(holder)
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.card1.setBackgroundResource(R.drawable.tarot_spin_1)
                animDeal.duration = 500
                holder.card1.startAnimation(animDeal)
            }
        }
    }

    private fun initTinyDeck(holder: ViewHolder, position: Int) {
        // When isEmpty is false, each of the three cards gets a new reveal sprite and a click
        // listener for this position's triple.
        if(!isEmpty){
            cardInterpretationFragment?.resetTinyDeckReadingCards()
            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.card1.background = null
            // The cast below only works if card_reveal_animation inflates to an AnimationDrawable;
            // any other drawable type throws ClassCastException.
            holder.card1.setBackgroundResource(R.drawable.card_reveal_animation)
            val drawCard1AnimationObject = holder.card1.background as AnimationDrawable

            //Load the card face image from resources
            val dCard1 = ContextCompat.getDrawable(context, data[position].first.imageId)

            //Append the card face as the last frame
            if (dCard1 != null) {
                // The face is added as the last frame and shown for 50 ms, so the sprite ends on
                // this card. If the image cannot be loaded, no face frame is added.
                drawCard1AnimationObject.addFrame(dCard1, 50)
            }

            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.card2.background = null
            holder.card2.setBackgroundResource(R.drawable.card_reveal_animation)
            val drawCard2AnimationObject = holder.card2.background as AnimationDrawable

            //Load the card face image from resources
            val dCard2 = ContextCompat.getDrawable(context, data[position].second.imageId)

            //Append the card face as the last frame
            if (dCard2 != null) {
                drawCard2AnimationObject.addFrame(dCard2, 50)
            }

            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.card3.background = null
            holder.card3.setBackgroundResource(R.drawable.card_reveal_animation)
            val drawCard3AnimationObject = holder.card3.background as AnimationDrawable

            //Load the card face image from resources
            val dCard3 = ContextCompat.getDrawable(context, data[position].third.imageId)

            //Append the card face as the last frame
            if (dCard3 != null) {
                drawCard3AnimationObject.addFrame(dCard3, 50)
            }

            // The fragment gets all three cards at setup time, before any of them is tapped.
            cardInterpretationFragment?.setCard1(data[position].first)
            cardInterpretationFragment?.setCard2(data[position].second)
            cardInterpretationFragment?.setCard3(data[position].third)

            //Set onclick listener for image card sprite animation for animated card reveal
            holder.card1.setOnClickListener {
                //Start the animation (This changes the image source after a delay)
                drawCard1AnimationObject.start()
                // The index, 1, 2 or 3, tells the fragment which reading card to show with its
                // animation.
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(1)
            }

            holder.card2.setOnClickListener {
                //Start the animation (This changes the image source after a delay)
                drawCard2AnimationObject.start()
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(2)
            }

            holder.card3.setOnClickListener {
                //Start the animation (This changes the image source after a delay)
                drawCard3AnimationObject.start()
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(3)
            }
        } else {
            // An empty swap takes this branch, which clears the cards and also sets
            // cardDealPosition back to 0.
            resetTinyDeck(holder)
        }



    }

    /**
     * Only card1's listener is removed here; card2 and card3 keep whatever listener they were last
     * given.
     */
    private fun resetTinyDeck(holder: ViewHolder) {
        holder.card1.setOnClickListener(null)
        holder.card1.background = null
        holder.card2.background = null
        holder.card3.background = null
        cardInterpretationFragment?.resetTinyDeckReadingCards()
        // Because this writes 0 to the shared field, a later rebind without a new swap() takes the
        // deal branch with 0, which matches no case and changes nothing.
        cardDealPosition = 0
    }

    /**
     * Follows the same 1, 2, 3 steps and timings as the default deck, but shows the diamond back
     * with setImageDrawable instead of setting a background.
     */
    private fun dealSeekinsCards(holder: ViewHolder) {
        when(cardDealPosition){
            3 -> {
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.bigCard1ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                holder.bigCard2ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                holder.bigCard3ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                animDeal.duration = 700
                holder.bigCard3ImageView.startAnimation(animDeal)
            }
            2 -> {
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.bigCard1ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                holder.bigCard2ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                animDeal.duration = 600
                holder.bigCard2ImageView.startAnimation(animDeal)
            }
            1 -> {
                resetSeekinsDeck(holder)
                val animDeal = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
                holder.bigCard1ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
                animDeal.duration = 500
                holder.bigCard1ImageView.startAnimation(animDeal)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initSeekinsDeck(holder: ViewHolder, position: Int) {
        if(!isEmpty) {
            // Starts each large card face down on the diamond back; the faces are loaded only when
            // a card is tapped.
            cardInterpretationFragment?.resetSeekinsDeckReadingCards()
            holder.bigCard1ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
            holder.bigCard2ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))
            holder.bigCard3ImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.backing_diamond))

            // Each flash overlay is hidden and given a fresh flash_reveal_animation background.
            // The cast below assumes that resource is an AnimationDrawable.
            holder.flashAnimationImageView1.background = null
            holder.flashAnimationImageView1.visibility = View.INVISIBLE
            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.flashAnimationImageView1.setBackgroundResource(R.drawable.flash_reveal_animation)
            val drawCard1AnimationObject = holder.flashAnimationImageView1.background as AnimationDrawable


            holder.flashAnimationImageView2.background = null
            holder.flashAnimationImageView2.visibility = View.INVISIBLE
            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.flashAnimationImageView2.setBackgroundResource(R.drawable.flash_reveal_animation)
            val drawCard2AnimationObject = holder.flashAnimationImageView2.background as AnimationDrawable


            holder.flashAnimationImageView3.background = null
            holder.flashAnimationImageView3.visibility = View.INVISIBLE
            //Set the AnimationDrawable as XML backing for an image viewHolder.
            holder.flashAnimationImageView3.setBackgroundResource(R.drawable.flash_reveal_animation)
            val drawCard3AnimationObject = holder.flashAnimationImageView3.background as AnimationDrawable

            // As with the default deck, the fragment gets the whole spread before any card is
            // revealed.
            cardInterpretationFragment?.setCard1(data[position].first)
            cardInterpretationFragment?.setCard2(data[position].second)
            cardInterpretationFragment?.setCard3(data[position].third)

            //Set onclick listener for image card sprite animation for animated card reveal
            holder.bigCard1ImageView.setOnClickListener {
                //Show the flash, reveal the card face and start the flash animation
                holder.flashAnimationImageView1.visibility = View.VISIBLE
                // position is captured when the card is bound, so the tap shows the card from that
                // bind's triple.
                val drawable = ContextCompat.getDrawable(context, data[position].first.imageId)
                if (drawable != null) {
                    holder.bigCard1ImageView.setImageDrawable(drawable)
                }
                // The flash runs on the overlay, while the face was set directly on the card
                // beneath it.
                drawCard1AnimationObject.start()
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(1)
            }

            holder.bigCard2ImageView.setOnClickListener {
                //Show the flash, reveal the card face and start the flash animation
                holder.flashAnimationImageView2.visibility = View.VISIBLE
                val drawable = ContextCompat.getDrawable(context, data[position].second.imageId)
                if (drawable != null) {
                    holder.bigCard2ImageView.setImageDrawable(drawable)
                }
                drawCard2AnimationObject.start()
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(2)
            }

            holder.bigCard3ImageView.setOnClickListener {
                //Show the flash, reveal the card face and start the flash animation
                holder.flashAnimationImageView3.visibility = View.VISIBLE
                val drawable = ContextCompat.getDrawable(context, data[position].third.imageId)
                if (drawable != null) {
                    holder.bigCard3ImageView.setImageDrawable(drawable)
                }
                drawCard3AnimationObject.start()
                cardInterpretationFragment?.setReadingCardVisibilityWithAnimation(3)
            }
        } else {
            resetSeekinsDeck(holder)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun resetSeekinsDeck(holder: ViewHolder) {
        holder.bigCard1ImageView.setOnClickListener(null)
        // Both setImageResource(0) and setImageDrawable(null) leave each large card with no image.
        holder.bigCard1ImageView.setImageResource(0)
        holder.bigCard2ImageView.setImageResource(0)
        holder.bigCard3ImageView.setImageResource(0)
        holder.bigCard1ImageView.setImageDrawable(null)
        holder.bigCard2ImageView.setImageDrawable(null)
        holder.bigCard3ImageView.setImageDrawable(null)
        cardInterpretationFragment?.resetSeekinsDeckReadingCards()
        // As in resetTinyDeck, this writes the shared field, so later binds fall into the deal
        // branch with 0 and do nothing.
        cardDealPosition = 0
    }

    /**
     * Each item is one whole three-card spread, so a single reading has a count of 1.
     */
    override fun getItemCount(): Int { return data.size }

    /**
     * Looks up the views for both deck layouts once per holder; onBindViewHolder only changes
     * which layout is visible.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val seekinsCardDeckLayoutCardViewMain: MaterialCardView = itemView.findViewById(R.id.seekins_card_deck_layout_card_view_main)
        val cardRandomDrawMain: MaterialCardView = itemView.findViewById(R.id.card_random_draw_main)
        val bigCard1ImageView: ImageView = itemView.findViewById(R.id.big_card1_image_view)
        val bigCard2ImageView: ImageView = itemView.findViewById(R.id.big_card2_image_view)
        val bigCard3ImageView: ImageView = itemView.findViewById(R.id.big_card3_image_view)
        val flashAnimationImageView1: ImageView = itemView.findViewById(R.id.flash_animation_image_view1)
        val flashAnimationImageView2: ImageView = itemView.findViewById(R.id.flash_animation_image_view2)
        val flashAnimationImageView3: ImageView = itemView.findViewById(R.id.flash_animation_image_view3)
        val card1: ImageView = itemView.findViewById(R.id.image_view_tarot_card_1)
        val card2: ImageView = itemView.findViewById(R.id.image_view_tarot_card_2)
        val card3: ImageView = itemView.findViewById(R.id.image_view_tarot_card_3)
    }

}
