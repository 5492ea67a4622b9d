/*
 * Drives a two-panel card draw on the deck list passed in. While the user holds a Lottie
 * animation, a Handler loop shuffles that list, shows a swipe-to-cut card and, once that card is
 * tapped, rotates the list, updating the title with cycling dots. Releasing the hold stops the
 * loop, resets its state and cross-fades from the focus panel to a horizontal RecyclerView picker.
 * Each pick goes through onCardSelected, which fills three slots kept in the companion object.
 * After the third pick the cards go to the listener as a Triple, the slots clear and the panels
 * fade back.
 */
package com.telviza.tinytarot.experimental

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.telviza.tinytarot.R
import com.telviza.tinytarot.adapters.RandomCardDrawRecyclerAdapter
import com.telviza.tinytarot.adapters.SelectCardsRecyclerAdapter
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView
import java.util.Collections

class SelectCardsFragment(
    private val focusedDeck: ArrayList<TarotCard>,
    private val randomCardDrawRecyclerAdapter: RandomCardDrawRecyclerAdapter,
    private val scrollViewHomeFragment: ScrollView,
    private val onAllCardsSelectedListener: (Triple<TarotCard, TarotCard, TarotCard>) -> Boolean,
    ): Fragment() {

    private lateinit var selectCardsRecyclerAdapter:    SelectCardsRecyclerAdapter
    private lateinit var textViewTitle:                 TextView
    /**
     * Gap in milliseconds before the next tick: 1000 while shuffling, 2000 on the tick that cuts,
     * and unchanged on the ticks that only show the swipe card.
     */
    private var delay:                                  Long = 1000
    /**
     * Ticks in the current hold, counted from 1 and reset to 0 on release, so the swipe card
     * appears on ticks 2 and 3 of every hold.
     */
    private var animationIterations:                    Int = 0
    /**
     * Index into messageDots; it runs 1, 2, 3, 0, 1 and so on, so the title gains one dot per tick
     * and wraps after three.
     */
    private var dotCount:                               Int = 0
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * timerRunnable runs on that thread.
     */
    private val timerHandler:                           Handler = Handler()

    companion object {
        // These slots live in the companion object, so every instance of this fragment shares the
        // same three picks.
        private var selectedCard1: TarotCard?   = null
        private var selectedCard2: TarotCard?   = null
        private var selectedCard3: TarotCard?   = null
    }

    /**
     * Number of slots filled so far, from 0 to 3; onCardSelected puts it back to 0 as soon as it
     * reaches 3.
     */
    private var cardsSelectedCount:                     Int = 0

    private val focusMessagesShuffle =                  arrayListOf("Shuffling the deck", "While holding swipe down to cut the deck", "Cutting the deck")
    private val messageDots =                           arrayListOf("", ".", "..", "...")
    /**
     * Set by a tap on the swipe card and read on the next tick, which does the cut and clears it
     * again.
     */
    private var shouldCutDeck:                          Boolean = false

    // Repeats while the animation is held: shuffles the deck, shows the swipe-to-cut card, or cuts the deck, updating the title message
    private val timerRunnable: Runnable =               object : Runnable {
        override fun run() {
            // Trace: tick 1 shuffles, ticks 2 and 3 show the swipe card, and every later tick
            // shuffles again unless a cut is pending. A pending cut takes priority over all of
            // these.
            animationIterations++
            if (dotCount >= 3) {
                dotCount =                              0
            } else {
                dotCount++
            }

            // requireView throws when the view is gone, for example if a tick runs after the view
            // is destroyed. The catch logs this and the loop still reschedules.
            try {
                if (shouldCutDeck) {
                    textViewTitle.text =                focusMessagesShuffle[2] + messageDots[dotCount]
                    cutDeck()
                    delay =                             2000
                } else {
                    if (animationIterations in 2..3) {
                        setSwipeToCutCardVisibilityWithAnimation()
                    } else {
                        shuffleDeck()
                        textViewTitle.text =            focusMessagesShuffle[0] + messageDots[dotCount]
                        delay =                         1000
                    }
                }
            } catch (e: Exception) {
                Log.d("XYZ", "textViewTitle.text set error: $e")
            }

            // Reschedules itself until ACTION_UP or ACTION_CANCEL removes it, so the deck keeps
            // changing only while the animation is held.
            timerHandler.postDelayed(this, delay)
        }
    }

    private fun shuffleDeck() {
        Collections.shuffle(focusedDeck)
    }

    /**
     * Moves the front card to the back 40 times, which rotates the list by 40 modulo its size.
     * With 50 cards, the card at index 40 comes first; with 10 cards, the order is unchanged. An
     * empty list throws in removeAt, and the catch leaves shouldCutDeck true, so the next tick
     * tries the cut again.
     */
    private fun cutDeck() {
        try {
            for (i in 0..39) {
                val cardToRemove: TarotCard =       focusedDeck.removeAt(0)
                focusedDeck.add(focusedDeck.size,   cardToRemove)
            }
            shouldCutDeck =                         false
        } catch (e: Exception) {
            Log.d("XYZ", "cutDeck error: $e")
        }
    }

    private fun setSwipeToCutCardVisibilityWithAnimation() {
        // Fades the card in over 300 ms. beginDelayedTransition has to run before the visibility
        // change, or the change is not animated.
        val view: MaterialCardView =                requireView().findViewById(R.id.fragment_focus_intention_dialog_swipe_to_cut_deck_card)
        val transition: Transition =                Fade()
        transition.duration =                       300

        transition.addTarget(view)

        TransitionManager.beginDelayedTransition(   view, transition)
        view.visibility =                           View.VISIBLE
    }

    /**
     * Flips each panel between VISIBLE and INVISIBLE, so the result depends on their current
     * states. On release the focus panel fades out and the picker fades in; after three picks the
     * reverse happens.
     */
    private fun toggleViewVisibility(rootView: View, fadeOutDuration: Long, fadeInDuration: Long) {
        val selectCardsTransitionRoot:              LinearLayout = rootView.findViewById(R.id.fragment_focus_deck_linear_main)
        val selectCardsTransitionTarget:            LinearLayout = rootView.findViewById(R.id.fragment_select_cards_linear_main)
        val fadeOutTransition: Transition =         Fade()
        fadeOutTransition.duration =                fadeOutDuration

        fadeOutTransition.addTarget(selectCardsTransitionRoot)

        TransitionManager.beginDelayedTransition(   selectCardsTransitionRoot, fadeOutTransition)

        val fadeInTransition: Transition =          Fade()
        fadeInTransition.duration =                 fadeInDuration
        TransitionManager.beginDelayedTransition(   selectCardsTransitionTarget, fadeInTransition)

        fadeInTransition.addTarget(                 selectCardsTransitionTarget)
        selectCardsTransitionRoot.visibility =      if (selectCardsTransitionRoot.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        selectCardsTransitionTarget.visibility =    if (selectCardsTransitionTarget.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
    }

    private fun initFocusIntentionOnTouch() {
        val rootView = requireView()
        val selectCardsTransitionRoot:              LinearLayout =  rootView.findViewById(R.id.fragment_focus_deck_linear_main)
        val selectCardsTransitionTarget:            LinearLayout =  rootView.findViewById(R.id.fragment_select_cards_linear_main)

        // These start states make the first toggleViewVisibility call after a hold reveal the
        // picker.
        selectCardsTransitionRoot.visibility =      View.VISIBLE
        selectCardsTransitionTarget.visibility =    View.INVISIBLE

        val focusIntentionAnimation: LottieAnimationView = requireView().findViewById(R.id.fragment_focus_intention_animation)
        val focusIntentionSwipeToCutDeckCard: MaterialCardView = requireView().findViewById(R.id.fragment_focus_intention_dialog_swipe_to_cut_deck_card)

        focusIntentionAnimation.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Keeps the home ScrollView from taking over the gesture, so a vertical
                        // drag during a hold does not cancel it.
                        scrollViewHomeFragment.requestDisallowInterceptTouchEvent(true)
                        focusIntentionAnimation.playAnimation()
                        focusIntentionAnimation.repeatCount = LottieDrawable.INFINITE

                        // A delay of 0 makes the first tick shuffle as soon as the press lands.
                        timerHandler.postDelayed(timerRunnable, 0)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        scrollViewHomeFragment.requestDisallowInterceptTouchEvent(false)
                        timerHandler.removeCallbacks(timerRunnable)
                        // With a repeat count of 0 the animation no longer loops after the press
                        // ends.
                        focusIntentionAnimation.repeatCount = 0
                        focusIntentionSwipeToCutDeckCard.visibility = View.INVISIBLE
                        animationIterations = 0
                        shouldCutDeck = false
                        textViewTitle.text = getString(R.string.focus_intention_dialog_text_view_title_text)

                        toggleViewVisibility(rootView, 250, 300)
                    }
                }
                // Consuming every event keeps ACTION_UP and ACTION_CANCEL coming to this listener,
                // so the loop is always stopped.
                return true
            }
        })

        focusIntentionSwipeToCutDeckCard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only sets the flag; the cut itself happens on the next timer tick.
                if (!shouldCutDeck) {
                    shouldCutDeck = true
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_select_cards_experiment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super .onViewCreated(view, savedInstanceState)
        textViewTitle =                             view.findViewById(R.id.fragment_focus_intention_dialog_text_view_title)
        // textViewTitle is assigned first because the timer and the release handler write to it
        // once a touch arrives.
        initSelectCardsRecyclerView(view, focusedDeck)
        initFocusIntentionOnTouch()
    }

    /**
     * Refills the picker with a new deck, so a refresh starts over from every card.
     */
    fun swapDeck(deck: ArrayList<TarotCard>) {
        initSelectCardsRecyclerView(requireView(), deck)
    }

    private fun initSelectCardsRecyclerView(view: View, data: ArrayList<TarotCard>) {
        // Touching the lateinit adapter throws until it is assigned, and check throws while this
        // view's RecyclerView has no adapter (a recreated view). So the first call for each view
        // builds the RecyclerView in the catch, and later calls only swap in the data.
        try {
            check(view.findViewById<RecyclerView>(R.id.fragment_recycler_view_select_cards).adapter != null)
            selectCardsRecyclerAdapter.swap(data)
        } catch (e: Exception) {
            // This runs on the first call for each view: it builds a horizontal list and routes
            // every card click to onCardSelected.
            val recyclerView: RecyclerView =        view.findViewById(R.id.fragment_recycler_view_select_cards)
            recyclerView.layoutManager =            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)

            selectCardsRecyclerAdapter =            SelectCardsRecyclerAdapter(data, requireContext(), randomCardDrawRecyclerAdapter) { tarotCard: TarotCard -> onCardSelected(tarotCard) }

            recyclerView.adapter =                  selectCardsRecyclerAdapter
        }
    }

    private fun onCardSelected(tarotCard: TarotCard): Boolean {
        val rootView = requireView()
        // Trace: picks 1 and 2 fill slots 1 and 2. Pick 3 fills slot 3, sends the Triple, clears
        // the slots and resets the counter, so the next pick starts again at slot 1.
        if (cardsSelectedCount < 3) {
            cardsSelectedCount++
            setSelectedCard(cardsSelectedCount, tarotCard)

            if (cardsSelectedCount == 3) {
                // The Triple is built only when all three slots hold a card; the return value of
                // the listener is ignored.
                if (selectedCard1 != null && selectedCard2 != null && selectedCard3 != null) {
                    onAllCardsSelectedListener(Triple(
                        selectedCard1!!,
                        selectedCard2!!,
                        selectedCard3!!
                    ))
                }
                cardsSelectedCount = 0
                selectedCard1 = null
                selectedCard2 = null
                selectedCard3 = null

                // The picker was visible and the focus panel hidden, so this one-second cross-fade
                // returns to the focus panel for a new hold.
                toggleViewVisibility(rootView, 1000, 1000)
            }
        }

        return true
    }

    private fun setSelectedCard(position: Int, tarotCard: TarotCard) {
        // Positions outside 1 to 3 match no branch and change nothing.
        when (position) {
            1 -> selectedCard1 = tarotCard
            2 -> selectedCard2 = tarotCard
            3 -> selectedCard3 = tarotCard
        }
    }
}
