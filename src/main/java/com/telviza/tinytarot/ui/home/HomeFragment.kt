/*
 * Runs the home screen's three-card tarot draw and looks for the user's saved readings that
 * resemble the chosen spread. onViewCreated adds a CardInterpretationFragment as a child and wires
 * the refresh button. It then either asks for a deck through SelectDeckDialogFragment (which calls
 * back into onDialogDismiss) or builds the card factory, the horizontal draw list and the
 * SelectCardsFragment straight away. When SelectCardsFragment reports three picked cards through
 * onAllCardsSelected, the fragment is hidden and the saved readings fetched from Firestore are
 * scanned for one sharing at least two card titles. The adapter then shows the pick, and the
 * "reading found" banner is revealed later, when the interpretation fragment calls
 * onAllReadingsVisibleListener. Order matters: tarotCardFactory must exist before getTarotDeck,
 * and randomCardDrawRecyclerAdapter and focusedDeck must be set before SelectCardsFragment is
 * first created.
 */
package com.telviza.tinytarot.ui.home

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreOneTimeDailyReadingsGetter
import com.telviza.tinytarot.adapters.RandomCardDrawRecyclerAdapter
import com.telviza.tinytarot.dialogs.AddOneTimeDailyReadingDialogFragment
import com.telviza.tinytarot.dialogs.DailyReadingDisplayDialogFragment
import com.telviza.tinytarot.dialogs.SelectDeckDialogFragment
import com.telviza.tinytarot.experimental.CardInterpretationFragment
import com.telviza.tinytarot.experimental.SelectCardsFragment
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class HomeFragment : Fragment() {

    private lateinit var db: FirebaseFirestore
    private lateinit var prefs: Prefs
    private lateinit var tarotCardFactory: TarotCardFactory
    private lateinit var randomCardDrawRecyclerAdapter: RandomCardDrawRecyclerAdapter
    /**
     * Deck handed to SelectCardsFragment for picking; replaced with a newly generated deck on
     * every refresh.
     */
    private lateinit var focusedDeck: ArrayList<TarotCard>
    private lateinit var textViewTitle: TextView
    private lateinit var cardInterpretationFragment: CardInterpretationFragment
    /**
     * Left uninitialised until first needed; showOrInitSelectCardsFragment relies on the access
     * failing to know it must create it.
     */
    private lateinit var selectCardsFragment: SelectCardsFragment
    private lateinit var fabRefresh: FloatingActionButton
    private lateinit var scrollViewMain: ScrollView

    private lateinit var homeViewModel: HomeViewModel
    /**
     * Match count left by the last checkForReadingWithSimilarSpread run, or 0 after a reset;
     * onAllReadingsVisibleListener shows the banner only when it is at least 2.
     */
    private var cardReadingMatchCount = 0

    /**
     * The first saved reading that matched the current spread, or null when none matched or after
     * a reset.
     */
    internal var matchedReading: OneTimeDailyReading? = null
    /**
     * Replaced wholesale by the Firestore callback in getAllUserReadingsData; empty until that
     * callback fires.
     */
    private var userReadingsData = ArrayList<OneTimeDailyReading>()

    /**
     * Callback SelectCardsFragment invokes once three cards are picked; the refresh button becomes
     * usable again, and any failure is only logged, so the result is true whatever happens.
     */
    private fun onAllCardsSelected(cardsTriple: Triple<TarotCard, TarotCard, TarotCard>): Boolean {

        try {
            fabRefresh.visibility = VISIBLE
        
            val cardsTripleArray = ArrayList<Triple<TarotCard, TarotCard, TarotCard>>()
        
            // Both child fragments live in fragment_container_view, so hiding the selection
            // fragment with a fade leaves cardInterpretationFragment in that space.
            childFragmentManager.beginTransaction().setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            ).hide(selectCardsFragment).commit()
        
            // The adapter and the match check both take a list of triples, so the single pick is
            // wrapped in a one-element list.
            cardsTripleArray.add(cardsTriple)
            setCardDrawRecyclerWithSelectedCards(cardsTripleArray)
        } catch (e: Exception) {
            Log.d("XYZ", "onAllCardsSelected fragment commit error: $e")
        }

        return true
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment; observing with viewLifecycleOwner ties the text_home observer
        // to the view's lifetime rather than the fragment's.
        homeViewModel =
                ViewModelProvider(this).get(HomeViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        val textView: TextView = root.findViewById(R.id.text_home)
        homeViewModel.text.observe(viewLifecycleOwner, Observer {
            textView.text = it
        })
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        scrollViewMain = view.findViewById(R.id.home_fragment_scroll_view_main)

        // Its callbacks let the interpretation fragment open the add-reading dialog and report
        // when all readings are visible.
        cardInterpretationFragment = CardInterpretationFragment(::onAddReadingForSpreadButtonClick, { onAllReadingsVisibleListener() })

        // On recreation the child fragment manager restores the old copies without their
        // callbacks (as empty fragments, see MainActivity), so replace puts this new one in their
        // place instead of stacking it on them.
        childFragmentManager.commit {
            setReorderingAllowed(true)
            if (savedInstanceState == null) add(R.id.fragment_container_view, cardInterpretationFragment)
            else replace(R.id.fragment_container_view, cardInterpretationFragment)
        }

        db = Firebase.firestore
        prefs = Prefs(requireContext())

        textViewTitle =
                view.findViewById(R.id.focus_intention_dialog_text_view_title)

        fabRefresh = view.findViewById(R.id.fab_refresh)
        // Refresh order: give SelectCardsFragment a new deck, show it again, clear the old match,
        // then fill the list with a random draw. Any exception, including one from an unset
        // lateinit field, is logged and the remaining steps are skipped.
        fabRefresh.setOnClickListener {
            try {
                focusedDeck =
                        getTarotDeck()
                selectCardsFragment.swapDeck(focusedDeck)
    
                showOrInitSelectCardsFragment()
                
                resetReadingFoundCardView()
    
                // The random draw comes from a separate getTarotDeck result, because
                // drawThreeFromDeck removes cards from the list it is given and must not shrink
                // focusedDeck.
                randomCardDrawRecyclerAdapter.swap(drawThreeFromDeck(getTarotDeck()), true, -1)
                
                // Stays hidden until onAllCardsSelected shows it after the next full pick.
                fabRefresh.visibility = INVISIBLE

            } catch (e: Exception) {
                Log.d("XYZ", "fabRefresh.setOnClickListener error: $e")
            }
        }

        // First run with no deck chosen: setup is deferred to the dialog's dismiss callback, which
        // runs the same steps as the else branch.
        if (!prefs.getPrefDeckSelected()) {
            SelectDeckDialogFragment({ onDialogDismiss() }).show(
                    childFragmentManager,
                    "SelectDeckDialogFragment"
            )
        } else {
            try {
                // Must run first, since getTarotDeck needs tarotCardFactory, and it also sets
                // focusedDeck and starts the readings fetch.
                initTarotFactory()
                initRandomDrawRecyclerView(
                        view,
                        drawThreeFromDeck(getTarotDeck()),
                        true
                )
                // Needs the adapter just created by initRandomDrawRecyclerView, because a newly
                // built SelectCardsFragment is given that adapter.
                showOrInitSelectCardsFragment()
            } catch (e: Exception) {
                Log.d("XYZ", "showOrInitSelectCardsFragment() error: $e")
            }
        }

        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Tries to show the existing selection fragment; if selectCardsFragment is unset, or the
     * commit throws for any other reason, the catch builds a new one from focusedDeck, the current
     * adapter, the scroll view and onAllCardsSelected, and adds it to the shared container.
     */
    private fun showOrInitSelectCardsFragment() {

        try {
            childFragmentManager.commit {
                setReorderingAllowed(true)
                show(selectCardsFragment)
            }
        } catch (e: Exception) {
            // Not created yet: create the fragment and add it instead
            selectCardsFragment =
                    SelectCardsFragment(
                            focusedDeck,
                            randomCardDrawRecyclerAdapter,
                            scrollViewMain,
                            ::onAllCardsSelected
                    )
    
            childFragmentManager.commit {
                setReorderingAllowed(true)
                add(R.id.fragment_container_view, selectCardsFragment)
            }
        }

    }

    /**
     * Runs after the deck dialog closes; initTarotFactory is outside the try, so its exceptions
     * are not caught here.
     */
    private fun onDialogDismiss(): Boolean {
        initTarotFactory()

        try {
            initRandomDrawRecyclerView(
                    requireView(),
                    drawThreeFromDeck(getTarotDeck()),
                    true
            )
            showOrInitSelectCardsFragment()
        } catch (e: Exception) {
            Log.d("XYZ", "initRandomDrawRecyclerView error: $e")
        }

        return true
    }

    /**
     * Each call creates a new factory, regenerates focusedDeck and starts another asynchronous
     * fetch of saved readings.
     */
    private fun initTarotFactory() {
        tarotCardFactory = TarotCardFactory(requireContext())
        focusedDeck =
                getTarotDeck()
        getAllUserReadingsData()
    }

    /**
     * Builds a deck from the four suits listed below through the factory; it throws if
     * initTarotFactory has not run yet.
     */
    private fun getTarotDeck(): ArrayList<TarotCard> {
        val suitList =
                arrayListOf(
                        Suit.Wands,
                        Suit.Cups,
                        Suit.Pentacles,
                        Suit.Swords
                )

        return tarotCardFactory.generateTarotCardDeck(suitList)

    }

    /**
     * Hides the banner and clears the match state, so onAllReadingsVisibleListener cannot show a
     * result from an earlier spread.
     */
    private fun resetReadingFoundCardView() {
        val cardReadingFoundCardView: MaterialCardView =
                requireView().findViewById(R.id.reading_found_card_view)
        cardReadingFoundCardView.visibility = GONE
        cardReadingMatchCount = 0
        matchedReading = null
    }

    /**
     * Only the first triple in the list is checked. For each saved reading it counts how many of
     * that reading's three titles appear anywhere in the drawn triple, ignoring position; the
     * first reading reaching 2 is kept and the loop stops. Example: saved (Ace of Cups, Two of
     * Wands, Ten of Swords) against drawn (Two of Wands, Page of Cups, Ace of Cups) gives true,
     * true, false, a count of 2, so it matches.
     */
    private fun checkForReadingWithSimilarSpread(drawnCardsTriple: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>) {
        val cardReadingFoundCardView: MaterialCardView =
                requireView().findViewById(R.id.reading_found_card_view)
        cardReadingFoundCardView.visibility = GONE

        cardReadingMatchCount = 0

        // userReadingsData is filled only when the Firestore callback fires. Until then it is
        // empty, so a spread picked earlier finds no match and keeps its cards.
        userReadingsData.forEach { reading ->

            matchedReading = null

            // The count is per reading; when nothing matches, it ends as the last reading's count,
            // which is below 2, so no banner appears.
            cardReadingMatchCount = 0

            // Readings whose cards are null are skipped, but they still reset the count above.
            reading.cards?.let { cards ->

                val conditionsList = listOf(
                        cards.first.title == drawnCardsTriple[0].first.title || cards.first.title == drawnCardsTriple[0].second.title || cards.first.title == drawnCardsTriple[0].third.title,
                        cards.second.title == drawnCardsTriple[0].first.title || cards.second.title == drawnCardsTriple[0].second.title || cards.second.title == drawnCardsTriple[0].third.title,
                        cards.third.title == drawnCardsTriple[0].first.title || cards.third.title == drawnCardsTriple[0].second.title || cards.third.title == drawnCardsTriple[0].third.title
                )

                conditionsList.forEach { cardMatches ->
                    if (cardMatches)
                        cardReadingMatchCount++
                }

                if (cardReadingMatchCount >= 2) {
                    matchedReading = reading
                    // A non-local return from the inline forEach leaves both matchedReading and
                    // cardReadingMatchCount set for onAllReadingsVisibleListener.
                    return
                }
            }
        }
    }

    /**
     * Removing each pick from the given list makes the three cards distinct entries; the list must
     * hold at least three cards, otherwise random() throws on the empty list.
     */
    private fun drawThreeFromDeck(tarotCardList: ArrayList<TarotCard>): ArrayList<Triple<TarotCard, TarotCard, TarotCard>> {

        val cardsTriple = arrayListOf<TarotCard>()

        for (i in 0..2) {
            val randomTarotCard = tarotCardList.random()
            tarotCardList.remove(randomTarotCard)
            cardsTriple.add(randomTarotCard)
        }

        // The three picks go out as a single triple inside a list, the shape the adapter expects.
        return arrayListOf(
                Triple(
                        cardsTriple[0],
                        cardsTriple[1],
                        cardsTriple[2]
                )
        )
    }

    /**
     * Every call replaces randomCardDrawRecyclerAdapter with a new adapter bound to the given
     * triples; cardInterpretationFragment is passed so the adapter can reach it.
     */
    private fun initRandomDrawRecyclerView(
            view: View,
            cardsTripleArray: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>,
            shouldShowAll: Boolean
    ) {
        val rvRandomCardDraw: RecyclerView =
                view.findViewById(R.id.recycler_view_random_draw)
        rvRandomCardDraw.layoutManager = LinearLayoutManager(
                requireContext(),
                RecyclerView.HORIZONTAL,
                false
        )
        randomCardDrawRecyclerAdapter =
                RandomCardDrawRecyclerAdapter(
                        cardsTripleArray,
                        requireContext(),
                        shouldShowAll,
                        cardInterpretationFragment = cardInterpretationFragment
                )
        rvRandomCardDraw.adapter = randomCardDrawRecyclerAdapter
    }

    /**
     * Opening the add-reading dialog requires a signed-in Firebase user; otherwise only a toast is
     * shown. The dialog's dismiss callback does nothing beyond returning true.
     */
    private fun onAddReadingForSpreadButtonClick(cardTriple: Triple<TarotCard, TarotCard, TarotCard>): Boolean {

        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        if (currentUser != null) {
            AddOneTimeDailyReadingDialogFragment(arrayListOf<Triple<TarotCard, TarotCard, TarotCard>>(cardTriple), true, { onAddOneTimeDailyReadingDialogDismiss() }).show(
                    childFragmentManager,
                    "AddOneTimeDailyReadingDialogFragment"
            )
        } else {
            Toast.makeText(requireContext(), "Please sign in to create readings", LENGTH_LONG).show()
        }

        return true
    }

    /**
     * Only the all-readings callback stores data, and the claimed-readings result is ignored. This
     * getter uses its own TarotCardFactory instead of the field.
     */
    private fun getAllUserReadingsData() {
        object : FirestoreOneTimeDailyReadingsGetter(
                db,
                TarotCardFactory(requireContext())
        ) {
            override fun onReturnAllOneTimeDailyReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) {
                userReadingsData = oneTimeDailyReadingArrayList
            }

            override fun onReturnUserClaimedReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) {
            }
        }.getAllOneTimeDailyReadings()
    }

    private fun onAddOneTimeDailyReadingDialogDismiss(): Boolean {
        return true
    }

    /**
     * Reveals the banner with a 300 ms fade only when the last check found a match of at least 2.
     * The click handler reads matchedReading when tapped, and is attached only if a reading was
     * kept.
     */
    private fun onAllReadingsVisibleListener(): Boolean {

        val cardReadingFoundCardView: MaterialCardView =
                requireView().findViewById(R.id.reading_found_card_view)

        val cardReadingFoundViewButton: MaterialButton =
                requireView().findViewById(R.id.reading_found_view_button)

        if (cardReadingMatchCount >= 2) {

            val fade: Transition = Fade()
            fade.duration = 300
            fade.addTarget(cardReadingFoundCardView)
            TransitionManager.beginDelayedTransition(
                    cardReadingFoundCardView,
                    fade
            )

            cardReadingFoundCardView.visibility = VISIBLE
            if (matchedReading != null) {
                cardReadingFoundViewButton.setOnClickListener {
                    DailyReadingDisplayDialogFragment(matchedReading!!, { onOneTimeDailyReadingDisplayFragmentDismissed() }).show(childFragmentManager, "DailyReadingDisplayDialogFragment")
                }
            }
        }

        return true
    }

    /**
     * The match check runs before the adapter swap, so the match state is ready before the
     * interpretation fragment reports that all readings are visible.
     */
    private fun setCardDrawRecyclerWithSelectedCards(
            selectedCardsTripleArray: ArrayList<Triple<TarotCard, TarotCard, TarotCard>>
    ) {
        try {
    
            checkForReadingWithSimilarSpread(selectedCardsTripleArray)
            randomCardDrawRecyclerAdapter.swap(
                    selectedCardsTripleArray,
                    false,
                    -1
            )
        } catch (e: Exception) {
            // Any exception above leaves the user with a fresh adapter holding a new random draw
            // instead of the selected cards.
            initRandomDrawRecyclerView(
                    requireView(),
                    drawThreeFromDeck(getTarotDeck()),
                    false
            )
            Log.d("XYZ", "drawNewCards error: $e")
        }
    }

    /**
     * Dismiss callback for the reading display dialog; it does nothing except return true.
     */
    internal fun onOneTimeDailyReadingDisplayFragmentDismissed(): Boolean {


        return true

    }

}
