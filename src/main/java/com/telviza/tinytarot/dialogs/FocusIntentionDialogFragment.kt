package com.telviza.tinytarot.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.transition.Fade
import androidx.transition.TransitionManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView

/**
 * Full-screen hold-to-focus dialog. While the animation is held, a 1 s timer shuffles the deck,
 * and a fast downward swipe or a tap on the cut card cuts it once. On release or cancel, the deck
 * goes to dismissListener.
 */
class FocusIntentionDialogFragment(
    private val isQueryFocus: Boolean = false,
    private val queryQuestionText: String = "",
    private var deck: ArrayList<TarotCard>? = null,
    private val dismissListener: (ArrayList<TarotCard>) -> Boolean
) : DialogFragment() {
    private var mVelocityTracker: VelocityTracker? = null
    private var shouldCutDeck = false
    private var dotCount = 0
    private var animationIterations = 0

    private lateinit var textViewTitle: TextView

    private val focusMessagesShuffle = arrayListOf(
        "Shuffling the deck",
        "While holding swipe down to cut the deck",
        "Cutting the deck"
    )
    /**
     * Indexed by dotCount, which cycles 0,1,2,3,0, so the title gains one dot per tick and then
     * resets.
     */
    private val messageDots = arrayListOf("", ".", "..", "...")
    private var delay: Long = 1000

    private val timerHandler = Handler()
    private val timerRunnable = object : Runnable {
        override fun run() {

            if (!isQueryFocus) {
                // animation iterations is to track each tick so that we can
                // change the text on the screen at specific times
                animationIterations++
                if (dotCount >= 3) dotCount = 0 else dotCount++

                try {
                    // A swipe only sets the flag. The cut happens here on the next tick, and the 2
                    // s delay holds the cut message longer.
                    if (shouldCutDeck) {

                        // while cutting the deck
                        textViewTitle.text = focusMessagesShuffle[2] + messageDots[dotCount]
                        cutDeck()
                        delay = 2000

                    } else if (animationIterations in 2..3) {

                        // Ticks 2 and 3 reveal the cut card instead of shuffling and keep the
                        // previous delay.
                        setSwipeToCutCardVisibilityWithAnimation()
                    } else {

                        shuffleDeck()
                        textViewTitle.text = focusMessagesShuffle[0] + messageDots[dotCount]
                        delay = 1000
                    }
                } catch (e: Exception) {
                    // Errors are logged, and the next tick is still posted below, so the timer
                    // keeps running.
                    Log.d("XYZ", "textViewTitle.text set error: $e")
                }

                // delaying the next execution depending on whether the deck is being cut
                timerHandler.postDelayed(this, delay)
            } else {

                // Capped at 2, so every tick from the second on re-sets the question text and cut
                // card.
                if (animationIterations < 2) animationIterations++

                if (animationIterations >= 2) {

                    textViewTitle.text = queryQuestionText
                    setSwipeToCutCardVisibilityWithAnimation()
                }

                // no need to shuffle in this, so a consistent 1 second delay
                timerHandler.postDelayed(this, 1000)
            }

        }
    }

    private fun shuffleDeck() {
        deck!!.shuffle()
    }

    private fun cutDeck() {
        try {
            // Moves the top 40 cards to the bottom, a rotation that keeps the size. With 78 cards,
            // the old index 40 becomes the top. With 22 cards, the rotation is 40 mod 22 = 18.
            for (i in 0..39) {
                val removedCard = deck!!.removeAt(0)
                deck!!.add(deck!!.size, removedCard)
            }

            // deck cut, so no longer needed variable
            shouldCutDeck = false
        } catch (e: Exception) {
            Log.d("XYZ", "cutDeck error: $e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.focus_intention_dialog_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        textViewTitle = view.findViewById(R.id.focus_intention_dialog_text_view_title)

        if (isQueryFocus) textViewTitle.text = getString(R.string.query_focus_title_text)

        val focusIntentionAnimation: LottieAnimationView =
            view.findViewById(R.id.focus_intention_animation)

        // handling touch on the animation
        focusIntentionAnimation.setOnTouchListener { _, event ->

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // start the timer

                    // --- detecting cutting ---
                    // Reset the velocity tracker back to its initial state.
                    mVelocityTracker?.clear()

                    // If necessary retrieve a new VelocityTracker object to watch the
                    // velocity of a motion.
                    mVelocityTracker = mVelocityTracker ?: VelocityTracker.obtain()

                    // Add a user's movement to the tracker.
                    mVelocityTracker?.addMovement(event)

                    // --- detecting cutting ---

                    focusIntentionAnimation.playAnimation()
                    focusIntentionAnimation.repeatCount = LottieDrawable.INFINITE
                    // A delay of 0 runs the first tick on the next pass of the main looper.
                    timerHandler.postDelayed(timerRunnable, 0)
                }

                MotionEvent.ACTION_MOVE -> {

                    // --- detecting cutting ---
                    mVelocityTracker?.apply {
                        val pointerId: Int = event.getPointerId(event.actionIndex)

                        addMovement(event)

                        // Calculate velocity in pixels per second
                        computeCurrentVelocity(1000)
                        val velocityX = getXVelocity(pointerId)
                        val velocityY = getYVelocity(pointerId)

                        // a fast downward swipe cuts the deck
                        if (velocityY >= 7000) {
                            if (velocityX >= -2000) {

                                if (!shouldCutDeck) shouldCutDeck = true
                            }
                        }
                    }
                    // --- detecting cutting ---

                }

                MotionEvent.ACTION_UP -> {
                    // release the timer

                    mVelocityTracker?.recycle()
                    // Cleared after recycle so the next ACTION_DOWN obtains a fresh tracker.
                    mVelocityTracker = null

                    // Stopped before handing the deck back, so no later tick shuffles or cuts it.
                    timerHandler.removeCallbacks(timerRunnable)

                    // sending back the deck with what the user has done with the cards
                    dismissListener(deck!!)

                    // dismiss the fragment dialog
                    dismiss()
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A hold the system cancels only stops; the deck goes back on release or when
                    // the dialog is cancelled.
                    mVelocityTracker?.recycle()
                    mVelocityTracker = null
                    timerHandler.removeCallbacks(timerRunnable)
                }

            }
            // Returning true consumes ACTION_DOWN, which is what lets this listener receive the
            // MOVE and UP events that follow.
            true
        }

        view.findViewById<MaterialCardView>(R.id.focus_intention_dialog_swipe_to_cut_deck_card).setOnClickListener {

            if (!shouldCutDeck) shouldCutDeck = true
        }
    }

    /**
     * To show swipe to cut deck with an animation after a couple of iterations of focusing on intention
     *
     */
    private fun setSwipeToCutCardVisibilityWithAnimation() {

        val root = requireView().findViewById<MaterialCardView>(R.id.focus_intention_dialog_swipe_to_cut_deck_card)
        val visibility = Fade()
        visibility.duration = 300

        visibility.addTarget(root)

        // Must run before the visibility change so the change is animated as a 300 ms fade.
        TransitionManager.beginDelayedTransition(root, visibility)
        root.visibility = View.VISIBLE
    }

    override fun onCancel(dialog: DialogInterface) {
        // Cancel paths such as back press also return the deck. dismiss() does not trigger
        // onCancel, so each path calls the listener once.
        super.onCancel(dialog)
        // Stopped before handing the deck back, as on release, so no later tick runs.
        timerHandler.removeCallbacks(timerRunnable)
        // if for some reason user presses back button, we are still sending the data back up
        dismissListener(deck!!)
    }

}
