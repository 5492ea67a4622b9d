/*
 * Shows a stored OneTimeDailyReading in a full-screen, non-cancelable dialog: its three card
 * images deal in with a staggered animation, followed by the title and reading text. The Done
 * button is the only close path in this class, and it calls dismissListener with true before
 * dismissing.
 */
package com.telviza.tinytarot.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat.getDrawable
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.android.material.button.MaterialButton

/**
 * The reading is passed to the constructor and read in onViewCreated; dismissListener's Boolean
 * result is ignored.
 */
class DailyReadingDisplayDialogFragment(private val oneTimeDailyReading: OneTimeDailyReading, private val dismissListener: (Boolean) -> Boolean) : DialogFragment()
{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and touches outside the dialog do not close it, so Done, which also
        // notifies the listener, is the way out.
        isCancelable = false
    }

    override fun onStart()
    {
        super.onStart()

        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.one_time_daily_reading_display_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialButton>(R.id.one_time_daily_reading_display_button_done).setOnClickListener {
            dismissListener(true)
            dismiss()
        }

        // The animations start before the title and reading text are set, and the text appears at
        // once.
        initCardImageViewsAndAnimate(view)
        view.findViewById<TextView>(R.id.one_time_daily_reading_display_title).text = oneTimeDailyReading.title
        view.findViewById<TextView>(R.id.one_time_daily_reading_display_reading).text = oneTimeDailyReading.reading
    }

    private fun initCardImageViewsAndAnimate(view: View)
    {
        //INITIALIZE THE IMAGE VIEWS FOR CARDS
        val cardImageView1 = view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_1_image)
        val cardImageView2 = view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_2_image)
        val cardImageView3 = view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_3_image)

        // SET THE CARD IMAGES FROM OneTimeDailyReading
        oneTimeDailyReading.cards?.also {
            cardImageView1.setImageDrawable(getDrawable(requireContext(), it.first.imageId))
            cardImageView2.setImageDrawable(getDrawable(requireContext(), it.second.imageId))
            cardImageView3.setImageDrawable(getDrawable(requireContext(), it.third.imageId))
        }

        // Load Animations
        val anim1 = AnimationUtils.loadAnimation(requireContext(), R.anim.card_deal_animation)
        // Each view gets its own Animation instance because each card needs its own duration.
        val anim2 = AnimationUtils.loadAnimation(requireContext(), R.anim.card_deal_animation)
        val anim3 = AnimationUtils.loadAnimation(requireContext(), R.anim.card_deal_animation)

        // Set the animations duration
        anim1.duration = 500
        cardImageView1.startAnimation(anim1) // set the first card to anim1

        anim2.duration = 600
        cardImageView2.startAnimation(anim2) // set the second card to anim2

        anim3.duration = 700
        cardImageView3.startAnimation(anim3) // set the third card to anim3
    }
}
