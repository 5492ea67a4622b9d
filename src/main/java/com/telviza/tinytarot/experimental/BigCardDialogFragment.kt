/*
 * Shows a full-screen dialog that deals three fixed tarot card images with staggered animations
 * and reveals each one with a flash when tapped. onStart stretches the dialog window and
 * onCreateView inflates the layout. onViewCreated gives each card its background image and deal
 * animation, then prepares a frame animation on a separate overlay view for each card. Each card's
 * click listener makes its own overlay visible, puts the card's background drawable into its image
 * and starts that overlay's frame animation.
 */
package com.telviza.tinytarot.experimental

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.R

class BigCardDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Sizing happens in onStart, after the dialog exists, so both dimensions fill the parent;
        // the ?. calls skip the resize when there is no dialog or window.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)  // Full screen DialogFragment.
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The superclass result is discarded and the inflated layout is returned in its place.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
            R.layout.big_card_dialog_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each card loads its own Animation instance, so setting one duration does not change the
        // others; a shared instance would leave all three cards with the last duration set.
        val animCardDeal1 =
            AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val animCardDeal2 =
            AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val animCardDeal3 =
            AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)

        val bigCard1ImageView = view.findViewById<ImageView>(R.id.big_card1_image_view)
        bigCard1ImageView.setBackgroundResource(R.drawable.seekins_tarot_magician)
        // All three animations start in the same pass, so durations of 500, 600 and 700 ms make
        // the cards finish one after another, about 100 ms apart.
        animCardDeal1.duration = 500  //Note and measure this against bigCard2 below.
        bigCard1ImageView.startAnimation(animCardDeal1)

        val bigCard2ImageView = view.findViewById<ImageView>(R.id.big_card2_image_view)
        bigCard2ImageView.setBackgroundResource(R.drawable.seekins_tarot_fool)
        animCardDeal2.duration = 600  //Note and measure this against bigCard1 above.
        bigCard2ImageView.startAnimation(animCardDeal2)

        val bigCard3ImageView = view.findViewById<ImageView>(R.id.big_card3_image_view)
        bigCard3ImageView.setBackgroundResource(R.drawable.seekins_tarot_tower)
        animCardDeal3.duration = 700
        bigCard3ImageView.startAnimation(animCardDeal3)

        val flashAnimationImageView1 =
            view.findViewById<ImageView>(R.id.flash_animation_image_view1)
        flashAnimationImageView1.setBackgroundResource(R.drawable.flash_reveal_animation)
        // The cast holds only if flash_reveal_animation inflates to an AnimationDrawable; any
        // other drawable type throws ClassCastException here, before any click listener is
        // attached.
        val card1FlashReveal = flashAnimationImageView1.background as AnimationDrawable

        val flashAnimationImageView2 =
            view.findViewById<ImageView>(R.id.flash_animation_image_view2)
        flashAnimationImageView2.setBackgroundResource(R.drawable.flash_reveal_animation)
        val card2FlashReveal = flashAnimationImageView2.background as AnimationDrawable

        val flashAnimationImageView3 =
            view.findViewById<ImageView>(R.id.flash_animation_image_view3)
        flashAnimationImageView3.setBackgroundResource(R.drawable.flash_reveal_animation)
        val card3FlashReveal = flashAnimationImageView3.background as AnimationDrawable


        //Listeners to reveal card with animations upon tap.
        bigCard1ImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                flashAnimationImageView1.visibility = View.VISIBLE
                // The drawable already used as the card's background is also set as its image, so
                // the card face is drawn in both layers.
                bigCard1ImageView.setImageDrawable(bigCard1ImageView.background)
                // AnimationDrawable.start() has no effect while the animation is running, so a
                // quick second tap does not restart the flash.
                card1FlashReveal.start()
            }
        })

        // This does the same reveal as the first card, using the second overlay and its
        // AnimationDrawable.
        bigCard2ImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                flashAnimationImageView2.visibility = View.VISIBLE
                bigCard2ImageView.setImageDrawable(bigCard2ImageView.background)
                card2FlashReveal.start()
            }
        })

        // This does the same reveal for the third card, with its own overlay and
        // AnimationDrawable.
        bigCard3ImageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                flashAnimationImageView3.visibility = View.VISIBLE
                bigCard3ImageView.setImageDrawable(bigCard3ImageView.background)
                card3FlashReveal.start()
            }
        })
    }
}
