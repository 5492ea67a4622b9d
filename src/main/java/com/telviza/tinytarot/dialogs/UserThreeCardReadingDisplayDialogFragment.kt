package com.telviza.tinytarot.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.android.material.button.MaterialButton

class UserThreeCardReadingDisplayDialogFragment(
    oneTimeDailyReading: OneTimeDailyReading
) : DialogFragment() {

    private val oneTimeDailyReading = oneTimeDailyReading

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside taps do not close this dialog. Only the Done button dismisses
        // it.
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()

        //set dialog size on start... this will override the layout layout_width and layout_height xml attributes!!
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        //return the inflated xml layout resources as a View object, to be displayed in the modal
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(
            R.layout.one_time_daily_reading_display_layout,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set done button on click listener to dismiss dialog entirely
        view.findViewById<MaterialButton>(R.id.one_time_daily_reading_display_button_done).apply {
            setOnClickListener {
                dismiss()
            }
        }

        //init the card image views
        initCardImageViewsAndAnimate(view)

        //show the reading's title and text
        val title = view.findViewById<TextView>(R.id.one_time_daily_reading_display_title)
        val reading = view.findViewById<TextView>(R.id.one_time_daily_reading_display_reading)

        title.text = oneTimeDailyReading.title
        reading.text = oneTimeDailyReading.reading

    }

    /**
     * If cards is null, the image views keep their layout drawables, but all three deal animations
     * still run.
     */
    private fun initCardImageViewsAndAnimate(view: View) {
        val viewContext = requireContext()

        //use context from requireContext() to load and animate cards
        //1. init card views from view
        val card1ImageView =
            view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_1_image)
        val card2ImageView =
            view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_2_image)
        val card3ImageView =
            view.findViewById<ImageView>(R.id.one_time_daily_reading_display_card_3_image)

        //2. set image resources from cards
        oneTimeDailyReading.cards?.let {
            // imageId is passed as a drawable resource id, and getDrawable resolves it against
            // this dialog's context.
            card1ImageView.setImageDrawable(
                it.first.imageId.run {
                    ContextCompat.getDrawable(
                        viewContext,
                        this
                    )
                }
            )

            card2ImageView.setImageDrawable(
                it.second.imageId.run {
                    ContextCompat.getDrawable(
                        viewContext,
                        this
                    )
                }
            )

            card3ImageView.setImageDrawable(
                it.third.imageId.run {
                    ContextCompat.getDrawable(
                        viewContext,
                        this
                    )
                }
            )
        }

        //declare and init animations for card deal (one per card)
        val animCardDeal1 = AnimationUtils.loadAnimation(viewContext, R.anim.card_deal_animation)
        // Each card gets its own Animation instance because each needs a different duration. A
        // shared instance would carry one duration for all three.
        val animCardDeal2 = AnimationUtils.loadAnimation(viewContext, R.anim.card_deal_animation)
        val animCardDeal3 = AnimationUtils.loadAnimation(viewContext, R.anim.card_deal_animation)

        //3. animate and set durations for the three card views
        animCardDeal1.duration = 500
        // With durations of 500, 600 and 700 ms starting together, the cards finish 100 ms apart,
        // left to right.
        card1ImageView.startAnimation(animCardDeal1)
        animCardDeal2.duration = 600
        card2ImageView.startAnimation(animCardDeal2)
        animCardDeal3.duration = 700
        card3ImageView.startAnimation(animCardDeal3)

    }

}
