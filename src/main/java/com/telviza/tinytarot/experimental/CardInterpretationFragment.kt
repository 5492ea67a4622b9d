/*
 * Shows a three-card reading. For each slot it fills in the card's title and image, then loads a
 * randomly picked interpretation from Firestore. The host must call the setCard methods only after
 * the view exists. It then reveals slots one by one with setReadingCardVisibilityWithAnimation.
 * When all three slot cards are visible, the add-reading layout fades in and
 * allReadingsVisibleListener(true) is called. The add-reading button then hands the three stored
 * cards to createReadingClickListener. The reset methods hide the slots and that layout again, but
 * they keep the stored cards and texts.
 */
package com.telviza.tinytarot.experimental

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.telviza.tinytarot.MainActivity
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreCardMeaningGetter
import com.telviza.tinytarot.dialogs.UserAddInterpretationDialogFragment
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Locale

/**
 * The two constructor callbacks are the only way this fragment reports back to its host. Their
 * Boolean results are ignored everywhere in this class.
 */
class CardInterpretationFragment(
    private val createReadingClickListener: (Triple<TarotCard, TarotCard, TarotCard>) -> Boolean,
    private val allReadingsVisibleListener: (Boolean) -> Boolean): Fragment() {
    /**
     * This is first assigned in onViewCreated. The visibility check reads it, so revealing a card
     * before the view is created would throw UninitializedPropertyAccessException.
     */
    private lateinit var prefs: Prefs

    /**
     * Each card stays null until its setCard method runs. The reset methods don't clear these
     * fields, so a later button press can still send the cards from the previous spread.
     */
    private var card1: TarotCard? = null
    private var card2: TarotCard? = null
    private var card3: TarotCard? = null



    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_card_interpretation_experiment,
            container,
            false
        )
    }



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()

        // Prefs is built from the fragment's context and is later used only to read the deck
        // prefix.
        prefs = Prefs(context)

        val addReadingForSpreadBackToHomeButton: MaterialButton = view.findViewById(R.id.fragment_reading_add_for_spread_home_button)
        addReadingForSpreadBackToHomeButton.setOnClickListener {
            // A press before all three cards have been set does nothing and gives no feedback. The
            // fields are mutable properties, so Kotlin can't smart-cast them, which is why the
            // non-null assertions follow the check.
            if (card1 != null && card2 != null && card3 != null) {
                createReadingClickListener(
                    Triple(
                        card1!!,
                        card2!!,
                        card3!!
                    )
                )
            }
        }
    }

    /**
     * Fills slot 1 and starts its Firestore lookup. requireView() throws IllegalStateException if
     * this runs before onCreateView has returned a view or after the view is destroyed. Calling it
     * again replaces the slot's listeners and starts a new lookup.
     */
    public fun setCard1(tarotCard: TarotCard) {
        card1 = tarotCard
        val view = requireView()
        val context = requireContext()
        val cardReading1Title: TextView = view.findViewById(R.id.fragment_card_reading_1_title)
        val cardReading1ImageView: ImageView = view.findViewById(R.id.fragment_image_view_tarot_card_side_1)
        val cardReading1Interpretation: TextView = view.findViewById(R.id.fragment_card_reading_1_interpretation)
        val cardReading1SubmissionInfo: TextView = view.findViewById(R.id.fragment_card_reading_1_submission_info)
        val cardReading1InfoImage: ImageView = view.findViewById(R.id.fragment_card_reading_1_info_image)

        val userAddInterpretationCard1Button: ImageView = view.findViewById(R.id.fragment_user_add_card1_interpretation_button)

        cardReading1Title.text = tarotCard.title

        // Only slot 1 wires this info icon, which opens a dialog that explains user
        // interpretations and has a single dismiss button.
        cardReading1InfoImage.setOnClickListener {
            MaterialAlertDialogBuilder(context)
                .setTitle(context.resources.getString(R.string.user_interpretations_info_title))
                .setMessage(context.resources.getString(R.string.user_interpretations_info_dialog_text))
                .setPositiveButton(context.resources.getString(R.string.under_review_dialog_title_button_positive_text)) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }

        cardReading1ImageView.setImageDrawable(ContextCompat.getDrawable(context, tarotCard.imageId))

        // This builds the lookup key from the title, so "The High Priestess" becomes
        // "the_high_priestess". Locale.US keeps the lowercasing independent of the device
        // language; under a Turkish locale, for example, "I" would lower to a dotless i.
        val title1 = tarotCard.title.lowercase(Locale.US).replace(" ", "_")
        getCardMeaningFromFirestore(
            cardTitle = title1,
            cardReading1Interpretation,
            cardReading1SubmissionInfo
        )

        // The listener reads card1 at click time, not the card passed in. So after a second
        // setCard1 call, the dialog opens for the newest card.
        userAddInterpretationCard1Button.setOnClickListener {
            try {
                // Adding an interpretation needs a signed-in user. Otherwise a toast is shown and
                // no dialog opens.
                if (MainActivity.currentUser != null) {
                    card1?.let {
                        // The cast assumes the fragment's context is a FragmentActivity. Any
                        // exception thrown here, such as a ClassCastException, is caught below and
                        // only logged.
                        UserAddInterpretationDialogFragment(it)
                            .show((context as FragmentActivity).supportFragmentManager,
                                "UserAddInterpretationDialogFragment"
                            )
                    }
                } else {
                    Toast.makeText(context,
                        "Please sign in to add your own card interpretations",
                        Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.d("XYZ", "userAddInterpretationCard1Button click error: $e")
            }
        }
    }

    /**
     * Same flow as setCard1 for slot 2, except that no info-icon dialog is wired.
     */
    public fun setCard2(tarotCard: TarotCard) {
        card2 = tarotCard
        val view = requireView()
        val context = requireContext()

        val cardReading2Title: TextView = view.findViewById(R.id.fragment_card_reading_2_title)
        val cardReading2ImageView: ImageView = view.findViewById(R.id.fragment_image_view_tarot_card_side_2)
        val cardReading2Interpretation: TextView = view.findViewById(R.id.fragment_card_reading_2_interpretation)
        val cardReading2SubmissionInfo: TextView = view.findViewById(R.id.fragment_card_reading_2_submission_info)
        val userAddInterpretationCard2Button: ImageView = view.findViewById(R.id.fragment_user_add_card2_interpretation_button)

        cardReading2Title.text = tarotCard.title

        cardReading2ImageView.setImageDrawable(ContextCompat.getDrawable(context, tarotCard.imageId))

        // This uses the same key rule as slot 1: lowercase with Locale.US, then replace spaces
        // with underscores.
        val title2 = tarotCard.title.lowercase(Locale.US).replace(" ", "_")
        getCardMeaningFromFirestore(title2, cardReading2Interpretation, cardReading2SubmissionInfo)

        // This reads card2 when clicked, so it always opens the dialog for the latest card set in
        // slot 2.
        userAddInterpretationCard2Button.setOnClickListener {
            try {
                if (MainActivity.currentUser != null) {
                    card2?.let {
                        UserAddInterpretationDialogFragment(it)
                            .show((context as FragmentActivity).supportFragmentManager,
                                "UserAddInterpretationDialogFragment"
                            )
                    }
                } else {
                    Toast.makeText(context,
                        "Please sign in to add your own card interpretations",
                        Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.d("XYZ", "userAddInterpretationCard1Button click error: $e")
            }
        }
    }

    /**
     * Same flow as setCard2 for slot 3. Like the other setters, it needs the view to exist.
     */
    public fun setCard3(tarotCard: TarotCard) {
        card3 = tarotCard
        val view = requireView()
        val context = requireContext()

        val cardReading3Title: TextView = view.findViewById(R.id.fragment_card_reading_3_title)
        val cardReading3ImageView: ImageView = view.findViewById(R.id.fragment_image_view_tarot_card_side_3)
        val cardReading3Interpretation: TextView = view.findViewById(R.id.fragment_card_reading_3_interpretation)
        val cardReading3SubmissionInfo: TextView = view.findViewById(R.id.fragment_card_reading_3_submission_info)
        val userAddInterpretationCard3Button: ImageView = view.findViewById(R.id.fragment_user_add_card3_interpretation_button)

        cardReading3Title.text = tarotCard.title


        cardReading3ImageView.setImageDrawable(ContextCompat.getDrawable(context, tarotCard.imageId))

        // This key must match the form used by the Firestore getter, so keep it identical to the
        // other two slots.
        val title3 = tarotCard.title.lowercase(Locale.US).replace(" ", "_")
        getCardMeaningFromFirestore(title3, cardReading3Interpretation, cardReading3SubmissionInfo)

        // Tapping while signed out only shows the toast. Tapping while signed in opens the dialog
        // for card3 as it is at click time.
        userAddInterpretationCard3Button.setOnClickListener {
            try {
                if (MainActivity.currentUser != null) {
                    card3?.let {
                        UserAddInterpretationDialogFragment(it)
                            .show((context as FragmentActivity).supportFragmentManager,
                                "UserAddInterpretationDialogFragment"
                            )
                    }
                } else {
                    Toast.makeText(context,
                        "Please sign in to add your own card interpretations",
                        Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Log.d("XYZ", "userAddInterpretationCard1Button click error: $e")
            }
        }

    }

    /**
     * Reveals one slot. Any position other than 2 or 3 falls back to slot 1, so passing 0 or 4
     * reveals card 1.
     */
    public fun setReadingCardVisibilityWithAnimation(cardPosition: Int) {
        val view = requireView()
        val card: MaterialCardView = when (cardPosition) {
            1 -> view.findViewById(R.id.fragment_card_reading_1_main_card)
            2 -> view.findViewById(R.id.fragment_card_reading_2_main_card)
            3 -> view.findViewById(R.id.fragment_card_reading_3_main_card)
            else -> view.findViewById(R.id.fragment_card_reading_1_main_card)
        }

        // A 300 ms slide in from the layout's start edge. It targets only this card, so sibling
        // views change without animating.
        val transition: Transition = Slide(Gravity.START)
        transition.duration = 300
        transition.addTarget(card)

        // beginDelayedTransition has to run before the visibility change. Reversed, the card would
        // simply appear with no slide.
        TransitionManager.beginDelayedTransition(card, transition)
        card.visibility = View.VISIBLE

        // The check runs after every reveal, so the reveal that makes the third slot visible is
        // the one that shows the add-reading layout.
        checkAllReadingCardsRevealedAndSetAddReadingForSpreadButton()
    }

    /**
     * Both deck-prefix branches run the same steps. When all three slot cards are VISIBLE, the
     * add-reading layout fades in over 300 ms and the listener gets true. Any reveal made while
     * all three are already visible calls the listener again. The listener is never passed false.
     */
    private fun checkAllReadingCardsRevealedAndSetAddReadingForSpreadButton() {
        val view = requireView()
        val cardReading1MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_1_main_card)
        val cardReading2MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_2_main_card)
        val cardReading3MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_3_main_card)
        val cardReadingAddReadingForSpreadLinearLayoutMain: LinearLayout = view.findViewById(R.id.fragment_add_reading_for_spread_linear_layout_main)

        // The prefix is read fresh from Prefs on every check.
        if (prefs.getPrefDeckPrefix() == "seekins_") {
            if (cardReading1MainCard.visibility == View.VISIBLE &&
                cardReading2MainCard.visibility == View.VISIBLE &&
                cardReading3MainCard.visibility == View.VISIBLE) {

                val transition = Fade()
                transition.duration = 300
                transition.addTarget(cardReadingAddReadingForSpreadLinearLayoutMain)

                // The fade's scene root is the layout itself, and its visibility change must
                // follow this call to be animated.
                TransitionManager.beginDelayedTransition(cardReadingAddReadingForSpreadLinearLayoutMain, transition)
                cardReadingAddReadingForSpreadLinearLayoutMain.visibility = View.VISIBLE

                allReadingsVisibleListener(true)
            }
        } else {
            if (cardReading1MainCard.visibility == View.VISIBLE &&
                cardReading2MainCard.visibility == View.VISIBLE &&
                cardReading3MainCard.visibility == View.VISIBLE) {

                val transition = Fade()
                transition.duration = 300
                transition.addTarget(cardReadingAddReadingForSpreadLinearLayoutMain)

                TransitionManager.beginDelayedTransition(cardReadingAddReadingForSpreadLinearLayoutMain, transition)
                cardReadingAddReadingForSpreadLinearLayoutMain.visibility = View.VISIBLE

                allReadingsVisibleListener(true)
            }
        }

    }

    /**
     * Hides the three slot cards and the add-reading layout. INVISIBLE rather than GONE keeps
     * their space, so the layout doesn't jump when they return. Titles, images, texts and stored
     * cards stay as they were until the setters run again.
     */
    fun resetTinyDeckReadingCards() {
        val view = requireView()
        val cardReadingAddReadingForSpreadLinearLayoutMain: LinearLayout = view.findViewById(R.id.fragment_add_reading_for_spread_linear_layout_main)
        val card1MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_1_main_card)
        val card2MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_2_main_card)
        val card3MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_3_main_card)

        card1MainCard.visibility = View.INVISIBLE
        card2MainCard.visibility = View.INVISIBLE
        card3MainCard.visibility = View.INVISIBLE
        cardReadingAddReadingForSpreadLinearLayoutMain.visibility = View.INVISIBLE
    }

    /**
     * Does the same as the tiny-deck reset: all three slot cards and the add-reading layout become
     * INVISIBLE.
     */
    fun resetSeekinsDeckReadingCards() {
        val view = requireView()
        val cardReadingAddReadingForSpreadLinearLayoutMain: LinearLayout = view.findViewById(R.id.fragment_add_reading_for_spread_linear_layout_main)
        val card1MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_1_main_card)
        val card2MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_2_main_card)
        val card3MainCard: MaterialCardView = view.findViewById(R.id.fragment_card_reading_3_main_card)

        card1MainCard.visibility = View.INVISIBLE
        card2MainCard.visibility = View.INVISIBLE
        card3MainCard.visibility = View.INVISIBLE
        cardReadingAddReadingForSpreadLinearLayoutMain.visibility = View.INVISIBLE
    }

    /**
     * Clears the slot, then asks a FirestoreCardMeaningGetter for the interpretations stored under
     * the card key. When the list comes back, one entry is picked at random for display.
     */
    private fun getCardMeaningFromFirestore(
        cardTitle: String,
        tvReading: TextView,
        tvSubmissionInfo: TextView
    ) {
        // Clearing first stops the previous card's meaning from showing while the new request is
        // pending.
        tvReading.text = ""
        tvSubmissionInfo.text = ""
        // Marks the slot with the card asked about, so a late answer for a previous card is dropped.
        tvReading.tag = cardTitle

        object : FirestoreCardMeaningGetter(Firebase.firestore) {
            override fun onReturnUserInterpretationList(listOfUserInterpretationObjects: ArrayList<Interpretation>) {
                // Example: slot 1 is set to "the_fool" and then to "the_moon". The late reply for
                // the fool finds the tag "the_moon" and is dropped.
                if (tvReading.tag != cardTitle) return
                // random() throws NoSuchElementException if the returned list is empty.
                val randomInterpretationObject = listOfUserInterpretationObjects.random()
                // The Past, Present or Future label comes from which slot's view was passed in,
                // not from the card. A view with any other id keeps the empty text set earlier.
                when (tvSubmissionInfo.id) {
                    R.id.fragment_card_reading_1_submission_info -> {
                        tvSubmissionInfo.text = "Past"
                    }
                    R.id.fragment_card_reading_2_submission_info -> {
                        tvSubmissionInfo.text = "Present"
                    }
                    R.id.fragment_card_reading_3_submission_info -> {
                        tvSubmissionInfo.text = "Future"
                    }
                }
                tvReading.text = randomInterpretationObject.meaning
            }
        }.getUserInterpretationsAggregateByCardTitle(cardTitle)
    }



}
