/*
 * Shows a full-screen, non-cancelable dialog in which the signed-in user answers another user's
 * query by writing a title and a reading over three randomly drawn tarot cards. Opening the dialog
 * marks the query's answer as in progress in Firestore; Cancel clears that flag, and dismissal
 * waits for the update to succeed. The drawn cards live in the recycler adapter's data, which the
 * refresh button replaces and Submit reads back as card titles. Submit runs a profanity check and
 * then a blank check, and only clean, filled input is written to the query; a successful write
 * calls dismissListener(true) and closes the dialog.
 */
package com.telviza.tinytarot.dialogs

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerInProgress
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerSetter
import com.telviza.tinytarot.adapters.AddOneTimeDailyReadingCardDrawRecyclerAdapter
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Calendar
import java.util.Locale

/**
 * Callers pass in the user, the query being answered and the Firestore instance; dismissListener
 * is called with true whenever the dialog closes itself, and its Boolean result is ignored here.
 */
class QueryAnswerDialogFragment(
    private val currentUser: FirebaseUser,
    private val userQuery: Query,
    private val db: FirebaseFirestore,
    val dismissListener: (Boolean) -> Boolean
) :
    DialogFragment() {

    /**
     * Must be set in onViewCreated before getTarotDeck runs, or reading this lateinit field
     * throws.
     */
    private lateinit var tarotCardFactory: TarotCardFactory
    /**
     * Replaced on each initRandomDrawRecyclerView call; Submit and drawNewCards always act on the
     * latest adapter.
     */
    private lateinit var addOneTimeDailyReadingCardDrawRecyclerAdapter: AddOneTimeDailyReadingCardDrawRecyclerAdapter

    override fun onStart() {
        super.onStart()
        val width = WindowManager.LayoutParams.MATCH_PARENT
        val height = WindowManager.LayoutParams.MATCH_PARENT
        dialog?.window?.setLayout(width, height)
        // Back and outside touches can't close the dialog, so closing goes through Cancel or a
        // successful submit, both of which update the in-progress flag first.
        isCancelable = false
        // onStart also runs again when the fragment returns to the foreground, so the flag is set
        // to true again each time.
        setQueryAnswerInProgressAndDismiss(true, false)
    }

    /**
     * Writes the in-progress flag for userQuery through an anonymous
     * FirestoreQueryAnswerInProgress. When shouldDismiss is true, the dialog closes only from the
     * success callback, so the flag is cleared before the caller hears of the close.
     */
    private fun setQueryAnswerInProgressAndDismiss(
        shouldQueryAnswerBeInProgress: Boolean,
        shouldDismiss: Boolean
    ) {
        val firestoreQueryAnswerInProgress =
            object : FirestoreQueryAnswerInProgress(db) {
                override fun onUpdateQueryAnswerInProgressSuccess() {
                    if (shouldDismiss) {
                        dismissListener(true)
                        dismiss()
                    }
                }

                override fun onReturnIsAnswerInProgress(isAnswerInProgress: Boolean) {}
            }
        firestoreQueryAnswerInProgress.updateQueryAnswerInProgress(
            userQuery,
            shouldQueryAnswerBeInProgress
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view: View = inflater.inflate(R.layout.query_answer_dialog_fragment_layout, container, false)
        // If the button lookup or cast throws, the error is logged and the view is still returned,
        // without refresh.
        try {
            val fab: FloatingActionButton = view.findViewById(R.id.fab_query_answer_dialog_refresh_reading_cards)
            fab.setOnClickListener { drawNewCards() }
        } catch (error: Exception) {
            Log.d("XYZ", "toolbar = view.findViewById(R.id.toolbar_panel) error: $error")
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The factory needs a Context, which is only certain once the view exists, and it must be
        // ready before the first deck is built.
        tarotCardFactory = TarotCardFactory(requireContext())
        initRandomDrawRecyclerView(view, drawThreeFromDeck(getTarotDeck()))

        initButtons(view)

        val userQueryTextView: TextView = view.findViewById(R.id.query_answer_dialog_user_query_text)
        userQueryTextView.text = userQuery.questionText
    }

    private fun initRandomDrawRecyclerView(view: View, data: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>){
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_query_answer_dialog_card_horizontal)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        addOneTimeDailyReadingCardDrawRecyclerAdapter = AddOneTimeDailyReadingCardDrawRecyclerAdapter(data, requireContext())
        recyclerView.adapter = addOneTimeDailyReadingCardDrawRecyclerAdapter
    }

    /**
     * Submit decides which error message each field shows. Bad words take priority over blanks: if
     * either field has a bad word, blank-field messages are not shown on that tap. In each branch,
     * a field that passes has its error cleared, so a stale message never stays.
     */
    private fun initButtons(view: View) {
        val readingTitleEditText =
            view.findViewById<TextInputLayout>(R.id.query_answer_dialog_TextInputLayout_reading_title)
        val queryAnswerEditText =
            view.findViewById<TextInputLayout>(R.id.query_answer_dialog_TextInputLayout_card_reading)
        val cancelButton: MaterialButton =
            view.findViewById(R.id.query_answer_dialog_button_cancel)
        val submitButton: MaterialButton =
            view.findViewById(R.id.query_answer_dialog_button_submit)
        cancelButton.setOnClickListener {
            setQueryAnswerInProgressAndDismiss(false, true)
        }
        submitButton.setOnClickListener {
            val containsBadWordsReadingTitle = hasBadWords(readingTitleEditText.editText?.text.toString())
            val containsBadWordsQueryAnswer = hasBadWords(queryAnswerEditText.editText?.text.toString())
            val titleIsBlank = readingTitleEditText.editText?.text.toString().isBlank()
            val queryAnswerIsBlank = queryAnswerEditText.editText?.text.toString().isBlank()

            if (containsBadWordsReadingTitle || containsBadWordsQueryAnswer) {
                if (containsBadWordsReadingTitle) {
                    readingTitleEditText.error = "Please don't use bad words"
                } else {
                    readingTitleEditText.error = null
                }
                if (containsBadWordsQueryAnswer) {
                    queryAnswerEditText.error = "Please don't use bad words"
                } else {
                    queryAnswerEditText.error = null
                }
            } else if (titleIsBlank || queryAnswerIsBlank) {
                if (titleIsBlank) {
                    readingTitleEditText.error = "Please add a title"
                } else {
                    readingTitleEditText.error = null
                }
                if (queryAnswerIsBlank) {
                    queryAnswerEditText.error = "Please add a reading"
                } else {
                    queryAnswerEditText.error = null
                }
            } else {
                val calendar = Calendar.getInstance()
                val queryAnswerTimeStamp = Timestamp(calendar.time)

                // The adapter always holds a single Triple, built by drawThreeFromDeck, so index 0
                // is the current draw, and the answer stores the three card titles in on-screen
                // order.
                val initialList = addOneTimeDailyReadingCardDrawRecyclerAdapter.data
                val queryAnswerCards = arrayListOf(
                    initialList[0].first.title,
                    initialList[0].second.title,
                    initialList[0].third.title
                )

                val queryAnswer = QueryAnswer(
                    currentUser.uid,
                    queryAnswerTimeStamp,
                    readingTitleEditText.editText?.text.toString(),
                    queryAnswerEditText.editText?.text.toString(),
                    null,
                    queryAnswerCards
                )
                updateQueryWithAnswer(userQuery, queryAnswer)
            }
        }
    }

    /**
     * Writes the answer through the default Firebase.firestore instance rather than the db passed
     * to the constructor. The toast, listener call and dismiss run only in the success callback.
     */
    private fun updateQueryWithAnswer(query: Query, queryAnswer: QueryAnswer) {
        val firestoreQueryAnswerSetter = object: FirestoreQueryAnswerSetter(Firebase.firestore) {
            override fun onQueryAnswerUpdateSuccess() {
                Toast.makeText(requireContext(), "User query answer successfully submitted!", Toast.LENGTH_LONG).show()
                dismissListener(true)
                dismiss()
            }
        }
        firestoreQueryAnswerSetter.updateQueryWithAnswer(query, queryAnswer)
    }

    /**
     * Builds a new full deck of the four suits on every call, because drawThreeFromDeck removes
     * cards from the list it is given.
     */
    private fun getTarotDeck() : ArrayList<TarotCard>{
        val suitList = arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords)
        return tarotCardFactory.generateTarotCardDeck(suitList)
    }

    /**
     * Draws without replacement: each card picked is removed before the next pick, so one call
     * yields three different list entries. The list needs at least three cards, or random() throws
     * on an empty list. The result is wrapped in a one-item list because the adapter takes a list
     * of triples.
     */
    private fun drawThreeFromDeck(tarotCardList: ArrayList<TarotCard>): ArrayList<Triple<TarotCard, TarotCard, TarotCard>> {
        val randomlySelectedCards = arrayListOf<TarotCard>()
        repeat(3) {
            val thisCardDrawn = tarotCardList.random()
            randomlySelectedCards.add(thisCardDrawn)
            tarotCardList.remove(thisCardDrawn)
        }

        return arrayListOf(
            Triple(
                randomlySelectedCards[0],
                randomlySelectedCards[1],
                randomlySelectedCards[2]
            )
        )
    }

    /**
     * Any exception from drawing or swapping is logged and the current cards stay on screen.
     */
    private fun drawNewCards() {
        try {
            addOneTimeDailyReadingCardDrawRecyclerAdapter.swap(drawThreeFromDeck(getTarotDeck()))
        } catch (error: java.lang.Exception) {
            Log.d("XYZ", "drawNewCards error: $error")
        }
    }

    /**
     * Lowercases the input with Locale.US and checks each entry as a plain substring, stopping at
     * the first hit. An ordinary word that contains an entry also matches, such as "shoe", which
     * contains "hoe".
     */
    private fun hasBadWords(interpretationString: String): Boolean {
        var hasBadWords = false
        for (badWord in badWordsArray) {
            if (interpretationString.lowercase(Locale.US).contains(badWord)) {
                hasBadWords = true
                break
            }
        }
        return hasBadWords
    }

    /**
     * Opens FocusIntentionDialogFragment as a child with the query text and a new deck; when it
     * returns a focused deck, three cards are drawn from that deck instead.
     */
    private fun showFocusIntentionDialogFragment() {
        FocusIntentionDialogFragment(
            true,
            userQuery.questionText,
            getTarotDeck()
        ) { focusedDeck ->
            onFocusIntentionAnimationDialogDismiss(focusedDeck)
        }.show(childFragmentManager, "FocusIntentionDialogFragment")
    }

    /**
     * Builds a new adapter rather than swapping data, so the adapter field now points at the
     * focused draw that Submit will read.
     */
    private fun onFocusIntentionAnimationDialogDismiss(focusedDeck: ArrayList<TarotCard>): Boolean {
        initRandomDrawRecyclerView(requireView(), drawThreeFromDeck(focusedDeck))
        return true
    }

    companion object {
        /**
         * Entries are lowercase to match the lowercased input, and the '*' characters are matched
         * literally, because contains does not treat them as patterns.
         */
        val badWordsArray = arrayListOf(
            "shit",
            "fuck",
            "fag",
            "bitch",
            "hoe",
            "cunt",
            "retard",
            "nigger",
            "cunt",
            "dick",
            "pussy",
            "faggot",
            "anus",
            "n*gger",
            "nigg*r",
            "niggr",
            "n*gg*r",
        )
    }
}
