/*
 * Shows a query that already has an answer, read-only and full screen: the question, the reading's
 * title and text, and the three cards drawn for it. Each card image gets its own copy of the deal
 * animation, with durations that grow from card to card so the cards land one after another. Done
 * is the only control and just dismisses the dialog.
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
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.Query
import com.google.android.material.button.MaterialButton

/**
 * Reads everything from the Query passed in, and expects queryAnswer to be present because its
 * fields are used directly.
 */
class QueryAnswerDisplayDialogFragment(private val query: Query) : DialogFragment() {

    override fun onStart() {
        super.onStart()
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.setLayout(width, height)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.query_answer_display_dialog_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val doneButton: MaterialButton = view.findViewById(R.id.query_answer_display_button_done)
        doneButton.setOnClickListener{
            dismiss()
        }
        initCardImageViewsAndAnimate(view)
        val readingTitle: TextView = view.findViewById(R.id.query_answer_display_title)
        val readingText: TextView = view.findViewById(R.id.query_answer_display_reading)
        val queryTitle: TextView = view.findViewById(R.id.query_answer_display_questions_text_view)
        queryTitle.text = query.questionText
        readingTitle.text = query.queryAnswer.readingTitle
        readingText.text = query.queryAnswer.readingText
    }

    private fun initCardImageViewsAndAnimate(view: View) {
        val context = requireContext()
        val card1ImageView: ImageView = view.findViewById(R.id.query_answer_display_card_1_image)
        val card2ImageView: ImageView = view.findViewById(R.id.query_answer_display_card_2_image)
        val card3ImageView: ImageView = view.findViewById(R.id.query_answer_display_card_3_image)
        val queryDrawnCards = query.queryAnswer.cards
        // When no cards are stored, the image views keep their layout drawables, but the deal
        // animation below still runs on them.
        if(queryDrawnCards != null){
            card1ImageView.setImageDrawable(ContextCompat.getDrawable(context, queryDrawnCards.first.imageId))
            card2ImageView.setImageDrawable(ContextCompat.getDrawable(context, queryDrawnCards.second.imageId))
            card3ImageView.setImageDrawable(ContextCompat.getDrawable(context, queryDrawnCards.third.imageId))
        }
        // Each view is given a separate Animation instance, because one shared instance would
        // force a single duration on all three views.
        val leftToRightAnimation1 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val leftToRightAnimation2 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        val leftToRightAnimation3 = AnimationUtils.loadAnimation(context, R.anim.card_deal_animation)
        // 500, 600 and 700 ms: card 1 finishes first, then card 2 and card 3 follow at 100 ms
        // steps, which gives a left-to-right deal.
        leftToRightAnimation1.duration = 500L
        card1ImageView.startAnimation(leftToRightAnimation1)
        leftToRightAnimation2.duration = 600L
        card2ImageView.startAnimation(leftToRightAnimation2)
        leftToRightAnimation3.duration = 700L
        card3ImageView.startAnimation(leftToRightAnimation3)
    }
}
