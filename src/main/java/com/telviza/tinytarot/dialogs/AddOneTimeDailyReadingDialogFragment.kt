/*
 * Shows a full-screen dialog where the user writes a title and interpretation for a three-card
 * draw and stores it in Firestore as a OneTimeDailyReading. The cards come either from the
 * caller's triples or from a fresh random draw off a deck built by TarotCardFactory, and the
 * refresh button can replace them. A RecyclerView adapter holds the cards and is the single place
 * the submit handler reads them from. Submitting checks both fields for listed words and then for
 * blank text, sets or clears each field's error, and only then writes through a
 * FirestoreDailyReadingsSetter whose callbacks close the dialog or re-enable submit.
 */
package com.telviza.tinytarot.dialogs

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreDailyReadingsSetter
import com.telviza.tinytarot.adapters.AddOneTimeDailyReadingCardDrawRecyclerAdapter
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Calendar
import java.util.Locale

/**
 * dataFromHomeFragment, when non-null, replaces the random draw; hideFab hides the redraw button;
 * dismissListener is called with true on cancel and after a successful write, and its Boolean
 * result is ignored.
 */
class AddOneTimeDailyReadingDialogFragment(private val dataFromHomeFragment: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>? = null, private val hideFab: Boolean = false, private val dismissListener: (Boolean) -> Boolean) : DialogFragment()
{
    private var currentFirebaseUser: FirebaseUser? = null
    private lateinit var oneTimeDailyReadingCardDrawRecyclerAdapter: AddOneTimeDailyReadingCardDrawRecyclerAdapter
    private lateinit var tarotCardFactory: TarotCardFactory

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState) }

    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to fill the screen; the safe calls make this a no-op when
        // the fragment has no dialog or window.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.add_one_time_daily_reading_dialog_fragment_layout,
                container, false)

        // A failure finding or configuring the refresh button is logged and swallowed, so the view
        // is still returned without the redraw feature.
        try
        {
            val fab = view.findViewById<FloatingActionButton>(R.id.fab_refresh_one_time_daily_reading_cards)
            fab.visibility = if (hideFab) View.GONE else View.VISIBLE

            // Only replaces the adapter's cards; text already typed in the fields stays as it is.
            fab.setOnClickListener {
                // redraw the cards
                drawNewCards()
            }
        }
        catch (e: Exception) { Log.d("XYZ", "toolbar = view.findViewById(R.id.toolbar_panel) error: $e") }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        currentFirebaseUser = getCurrentUser() // get current user
        // The factory must exist before getTarotDeck runs just below, and the adapter must be set
        // before initButtons so the submit handler can read it.
        tarotCardFactory = TarotCardFactory(requireContext()) // init tarot card factory

        // also returns its receiver, so the elvis branch runs only when dataFromHomeFragment is
        // null; exactly one of the two init calls happens.
        dataFromHomeFragment?.also {
            // If dataFromHomeFragment is not null, we need to pass it to the adapter instead of drawing three cards
            // from the deck
            initRandomDrawRecyclerView(view, it)

        } ?: initRandomDrawRecyclerView(
            view,
            drawThreeFromDeck(getTarotDeck())
        )

        initButtons(view)
    }

    @SuppressLint("LongLogTag")
    private fun initButtons(view: View)
    {
        val title = view.findViewById<TextInputLayout>(R.id.add_one_time_daily_reading_TextInputLayout_title)
        val reading = view.findViewById<TextInputLayout>(R.id.add_one_time_daily_reading_TextInputLayout_card_reading)

        view.findViewById<MaterialButton>(R.id.add_one_time_daily_reading_dialog_button_cancel)
                .setOnClickListener {
                    dismissListener(true)
                    dismiss()
                }

        view.findViewById<MaterialButton>(R.id.add_one_time_daily_reading_dialog_button_submit)
                .setOnClickListener {

                    // The user is looked up at tap time, so with no signed-in user the tap does
                    // nothing and shows no error.
                    getCurrentUser()?.let { firebaseUser ->

                        val readingText = reading.editText?.text ?: return@setOnClickListener

                        // Counts the raw text, including leading and trailing whitespace, while
                        // the blank check below ignores whitespace.
                        val readingCharCount = readingText.length
                        val hasBadWordsInTitle = hasBadWords(title.editText?.text.toString())
                        val hasBadWordsInReading = hasBadWords(reading.editText?.text.toString())
                        val hasEmptyTitle = title.editText?.text.toString().isBlank()
                        val hasEmptyReading = reading.editText?.text.toString().isBlank()

                        // Word checks take priority: while either field has a listed word, the
                        // blank checks are skipped, so an empty field gets no error until both
                        // fields pass the word check.
                        if (hasBadWordsInTitle || hasBadWordsInReading)
                        {
                            //check title for bad words
                            if (hasBadWordsInTitle)
                                title.error = "Please don't use bad words"
                            else
                                title.error = null

                            // check reading for bad words
                            if (hasBadWordsInReading)
                                reading.error = "Please don't use bad words"
                            else
                                reading.error = null
                        }
                        else
                        {
                            if (hasEmptyTitle || hasEmptyReading)
                            {
                                // check title for empty title
                                if (hasEmptyTitle)
                                    title.error = "Please add a title"
                                else
                                    title.error = null

                                // check reading for empty reading
                                if (hasEmptyReading)
                                    reading.error = "Please add a reading"
                                else
                                    reading.error = null
                            }
                            else
                            {
                                val now = Calendar.getInstance().time
                                val tarotDealTimestamp = Timestamp(now)
                                // Only the first triple in the adapter's data is stored, so for a
                                // typical draw, three card titles in order first, second, third.
                                val drawCardList = oneTimeDailyReadingCardDrawRecyclerAdapter.data
                                val tarotCardList: ArrayList<String> =
                                        ArrayList<String>().also {
                                            it.add(drawCardList[0]
                                                    .first
                                                    .title)
                                            it.add(drawCardList[0]
                                                    .second
                                                    .title)
                                            it.add(drawCardList[0]
                                                    .third
                                                    .title)
                                        }

                                // build the reading object
                                val oneTimeDailyReading = OneTimeDailyReading(
                                        creatorId = firebaseUser.uid,
                                        title = title.editText?.text.toString(),
                                        cardTitleArray = tarotCardList,
                                        reading = reading.editText?.text.toString(),
                                        readingCharCount = readingCharCount,
                                        timeStampCreationTime = tarotDealTimestamp,
                                        claimed = false
                                )

                                // The dialog stays open until the success callback dismisses it;
                                // submit stays disabled meanwhile, so a second tap stores nothing.
                                it.isEnabled = false
                                // The write runs asynchronously; the dialog is closed only in the
                                // success callback, and the button is re-enabled only on failure.
                                addOneTimeDailyReadingToFirestore(oneTimeDailyReading)
                            }
                        }
                    }
                }
    }

    private fun addOneTimeDailyReadingToFirestore(oneTimeDailyReading: OneTimeDailyReading)
    {
        // The anonymous subclass supplies the success and failure callbacks and is used for this
        // single write.
        object : FirestoreDailyReadingsSetter(Firebase.firestore)
        {
            override fun onDailyReadingAddSuccess()
            {
                // The user may have left before the write completed.
                if (!isAdded) return
                Toast.makeText(requireContext(), "Reading successfully added!", Toast.LENGTH_LONG).show()
                dismissListener(true)
                dismiss()
            }

            override fun onDailyReadingAddFailure()
            {
                // view is null once the fragment's view is destroyed, and then nothing is
                // re-enabled.
                view?.findViewById<MaterialButton>(R.id.add_one_time_daily_reading_dialog_button_submit)?.isEnabled = true
            }
        }
        .addOneTimeDailyReadingToFirestore(oneTimeDailyReading)
    }

    private fun getCurrentUser(): FirebaseUser?
    {
        return FirebaseAuth.getInstance().currentUser
    }

    private fun initRandomDrawRecyclerView(view: View, data: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>)
    {
        val drawCardRecyclerView
                = view.findViewById<RecyclerView>(R.id.recycler_view_add_one_time_daily_reading_card_horizontal)
        // Horizontal layout so the drawn cards scroll side by side.
        drawCardRecyclerView.layoutManager = LinearLayoutManager(requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false)
        oneTimeDailyReadingCardDrawRecyclerAdapter =
                AddOneTimeDailyReadingCardDrawRecyclerAdapter(data, requireContext())
        drawCardRecyclerView.adapter = oneTimeDailyReadingCardDrawRecyclerAdapter
    }

    private fun getTarotDeck(): ArrayList<TarotCard>
    {
        // The deck is built from the four suits named here; which cards it contains beyond that
        // depends on generateTarotCardDeck.
        val suitList: ArrayList<Suit> = arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords)

        return tarotCardFactory.generateTarotCardDeck(suitList)
    }

    /**
     * Each drawn card is removed from the passed list before the next draw, so the three cards are
     * distinct, and the passed list is mutated. The result wraps the three cards in a
     * single-element list because the adapter takes a list of triples. random throws
     * NoSuchElementException if the list runs out before three draws.
     */
    private fun drawThreeFromDeck(tarotCardList: ArrayList<TarotCard>): ArrayList<Triple<TarotCard, TarotCard, TarotCard>>
    {
        val drawCards: ArrayList<TarotCard> = arrayListOf()

        for (index in 0..2)
        {
            val tarotCard = tarotCardList.random()
            tarotCardList.remove(tarotCard)
            drawCards.add(tarotCard)
        }

        return arrayListOf(Triple(drawCards[0], drawCards[1], drawCards[2]))
    }

    private fun drawNewCards()
    {
        // A fresh deck is built on every redraw, so earlier draws do not shrink it; any exception,
        // including an adapter not yet initialized, is only logged.
        try { oneTimeDailyReadingCardDrawRecyclerAdapter.swap(drawThreeFromDeck(getTarotDeck())) }
        catch (e: Exception) { Log.d("XYZ", "drawNewCards error: $e") }
    }

    // simple method for ensuring no bad words are in the daily reading
    // / or daily reading title
    private fun hasBadWords(interpretationString: String): Boolean
    {
        // The text is lowercased with Locale.US and matched as a substring, so a listed word found
        // anywhere inside longer text also returns true. An empty string returns false.
        for (badWord in badWordsArray)
        {
            if (interpretationString.lowercase(Locale.US).contains(badWord))
                return true
        }

        return false
    }

    companion object
    {
        // Entries are lowercase to match the lowercased input; the list is shared through the
        // companion object by every instance.
        val badWordsArray: ArrayList<String> = arrayListOf("shit", "fuck", "fag", "bitch", "hoe", "cunt", "retard", "nigger",
                "cunt", "dick", "pussy", "faggot", "anus", "n*gger", "nigg*r", "niggr", "n*gg*r")
    }
}
