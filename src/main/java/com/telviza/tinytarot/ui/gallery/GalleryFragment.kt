/*
 * Shows a signed-in user's own tarot content on three switchable panels: their card
 * interpretations, their claimed daily readings and the query answers they submitted. A Firebase
 * auth listener records the current user. On every sign-in state change it reloads all three
 * panels from Firestore through getter objects whose callbacks fill RecyclerViews. The
 * interpretations panel pairs a snapping horizontal strip of card titles with a vertical list.
 * That list's adapter is created once and then swapped to the interpretations of whichever card is
 * centred. Signed-out users see emptied lists and, for interpretations, a sign-in prompt card,
 * while the bottom navigation chooses which panel is visible.
 */
package com.telviza.tinytarot.ui.gallery

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreOneTimeDailyReadingsGetter
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerGetter
import com.telviza.tinytarot.abstract_.FirestoreUserInterpretationsGetter
import com.telviza.tinytarot.adapters.QueryAnswersRecyclerAdapter
import com.telviza.tinytarot.adapters.UserInterpretationsCardHorizontalRecyclerAdapter
import com.telviza.tinytarot.adapters.UserInterpretationsVerticalRecyclerAdapter
import com.telviza.tinytarot.adapters.UserSubmittedReadingsRecyclerAdapter
import com.telviza.tinytarot.dialogs.DailyReadingDisplayDialogFragment
import com.telviza.tinytarot.dialogs.QueryAnswerDisplayDialogFragment
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.telviza.tinytarot.objects.Query
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.Locale

/**
 * The fragment instance can outlive its view, so plain fields such as currentUser keep their
 * values when the view is recreated, while the view-bound lateinit fields are reassigned in
 * onViewCreated.
 */
class GalleryFragment : Fragment() {

    lateinit private var galleryViewModel: GalleryViewModel
    lateinit private var db: FirebaseFirestore
    lateinit private var mAuth: FirebaseAuth
    lateinit private var mAuthStateListener: FirebaseAuth.AuthStateListener
    lateinit private var prefs: Prefs
    /**
     * Written only by the auth listener; the three loaders read it to choose between fetching by
     * uid and showing empty lists.
     */
    private var currentUser: FirebaseUser? = null
    lateinit private var viewGroupCardInterpretations: RelativeLayout
    lateinit private var viewGroupUserSubmittedReadings: RelativeLayout
    lateinit private var viewGroupUserQuerySubmittedAnswers: RelativeLayout
    /**
     * Created once per view in initUserInterpretationsVerticalRecyclerView and passed to each
     * horizontal adapter built later, so centring a card can swap this list's contents without
     * rebuilding it.
     */
    lateinit private var userInterpretationsVerticalRecyclerAdapter: UserInterpretationsVerticalRecyclerAdapter


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the model survives recreation of the view.
        galleryViewModel =
                ViewModelProvider(this).get(GalleryViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_gallery, container, false)
        val textView: TextView = root.findViewById(R.id.text_gallery)
        // Observed with the view lifecycle owner so the observer goes away with the view; the same
        // TextView is also overwritten with the centred card title, so whichever writes last wins.
        galleryViewModel.text.observe(viewLifecycleOwner, Observer {
            textView.text = it
        })
        return root
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        // The Firestore and Prefs handles are set here before any loader runs, since every loader
        // and the horizontal strip read them.
        db = Firebase.firestore
        prefs = Prefs(requireContext())
        viewGroupCardInterpretations = view.findViewById(R.id.view_card_interpretations)
        viewGroupUserSubmittedReadings = view.findViewById(R.id.view_user_submitted_readings)
        viewGroupUserQuerySubmittedAnswers = view.findViewById(R.id.view_user_query_submitted_answers)

        // Order matters: the vertical adapter must exist before the interpretations load, whose
        // signed-out branch swaps it directly, and before the auth listener triggers further
        // loads.
        initUserInterpretationsVerticalRecyclerView(view)
        // Runs with whatever currentUser the fragment already holds, which is null on first
        // creation, so this first pass shows the sign-in prompt until the listener reports a user.
        getUserInterpretationsDataAndInitRecycler()
        // Firebase also calls an auth listener once when it is added, so this registration is what
        // first loads the readings and query answers panels.
        setAuthStateListener()

        val bottomNavigationView = view.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // Each menu id maps to a panel key, and returning true lets the item show as selected; ids
        // not listed leave the panels unchanged.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.bottom_nav_card_interpretations -> toggleViewGroupVisibility("navCardInterpretations")

                R.id.bottom_nav_readings -> toggleViewGroupVisibility("navUserSubmittedReadings")

                R.id.bottom_nav_queries_answered -> toggleViewGroupVisibility("navUserQueries")
            }
            true
        }


        // hide image if theme != seekins theme
        val seekinsDeckPlacementZoneImageView: ImageView = view.findViewById(R.id.seekins_deck_placement_zone_image_view)
        // Only a deck whose stored prefix equals seekins_ shows the placement zone image; for
        // every other deck GONE removes it from the layout.
        if(prefs.getPrefDeckPrefix() == "seekins_") {
            seekinsDeckPlacementZoneImageView.visibility = View.VISIBLE
        } else {
            seekinsDeckPlacementZoneImageView.visibility = View.GONE
        }

        val infoDialogClaimedReadingsImageView: ImageView = view.findViewById(R.id.user_submitted_claimed_readings_info_image_view)
        val infoDialogQueryAnswersImageView: ImageView = view.findViewById(R.id.user_query_submitted_answers_info_image_view)
        // Both info icons open a one-button dialog whose button only dismisses it, and both use
        // the same button label string.
        infoDialogClaimedReadingsImageView.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                    .setTitle(resources.getString(R.string.user_submitted_claimed_readings_info_image_view_title))
                    .setMessage(resources.getString(R.string.user_submitted_claimed_readings_info_image_view_dialog_text))
                    .setPositiveButton(resources.getString(R.string.daily_reading_info_dialog_positive_button_text)) { dialog, which ->
                        dialog.dismiss()
                    }
                    .show()
        }

        infoDialogQueryAnswersImageView.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                    .setTitle(resources.getString(R.string.user_query_submitted_answers_info_image_view_title))
                    .setMessage(resources.getString(R.string.user_query_submitted_answers_info_image_view_dialog_text))
                    .setPositiveButton(resources.getString(R.string.daily_reading_info_dialog_positive_button_text)) { dialog, which ->
                        dialog.dismiss()
                    }
                    .show()
        }


        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Shows exactly one of the three panels and hides the other two with INVISIBLE, which keeps
     * their space in the layout; an unrecognised key changes nothing.
     */
    private fun toggleViewGroupVisibility(idNavItem: String) {
        when (idNavItem) {
            "navCardInterpretations" -> {
                viewGroupCardInterpretations.visibility = View.VISIBLE
                viewGroupUserSubmittedReadings.visibility = View.INVISIBLE
                viewGroupUserQuerySubmittedAnswers.visibility = View.INVISIBLE
            }
            "navUserQueries" -> {
                viewGroupUserQuerySubmittedAnswers.visibility = View.VISIBLE
                viewGroupUserSubmittedReadings.visibility = View.INVISIBLE
                viewGroupCardInterpretations.visibility = View.INVISIBLE
            }
            "navUserSubmittedReadings" -> {
                viewGroupUserSubmittedReadings.visibility = View.VISIBLE
                viewGroupCardInterpretations.visibility = View.INVISIBLE
                viewGroupUserQuerySubmittedAnswers.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * mAuth is assigned only here, and onDestroyView uses it, so onDestroyView assumes
     * onViewCreated has run.
     */
    private fun setAuthStateListener() {
        mAuth = FirebaseAuth.getInstance()
        // Runs on each sign-in, each sign-out and once on registration, and reloads all three
        // panels so a previous account's data is replaced or cleared.
        mAuthStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            val user = firebaseAuth.currentUser
            if (user != null) {
                // User is signed in
                currentUser = user
            } else {
                // User is signed out
                currentUser = null
            }
            getUserInterpretationsDataAndInitRecycler()
            getUserCreatedReadingsDataAndInitRecycler()
            getUserSubmittedQueryAnswerDataAndInitRecycler()
        }
        // The listener holds a reference to this fragment and reads its view; it is removed in
        // onDestroyView, and a recreated view adds it again.
        mAuth.addAuthStateListener(mAuthStateListener)
    }

    /**
     * Signed in, the strip and lists are filled asynchronously from Firestore by uid; signed out,
     * the strip and vertical list are emptied and the no-results card shows a sign-in prompt.
     */
    private fun getUserInterpretationsDataAndInitRecycler() {
        // The callback runs asynchronously; if the view is gone by then, the result is dropped.
        val emptyCardResultCard = requireView().findViewById<MaterialCardView>(R.id.user_interpretations_no_results_card)
        val emptyCardResultTextView = requireView().findViewById<TextView>(R.id.no_results_card_text_view)
        val firestoreGetter = object : FirestoreUserInterpretationsGetter(db) {
            override fun onReturnUserInterpretationsList(mapOfUserCreatedInterpretations: Map<String, ArrayList<Interpretation>>) {
                if (view == null) return
                initUserInterpretationsCardHorizontalRecyclerView(requireView(), mapOfUserCreatedInterpretations)
                // An empty map means a signed-in user with no interpretations yet, so the card
                // shows a hint instead of the sign-in prompt.
                if(mapOfUserCreatedInterpretations.isEmpty()) {
                    emptyCardResultCard.visibility = View.VISIBLE
                    emptyCardResultTextView.text = getString(R.string.you_haven_t_submitted_any_interpretations_yet_look_for_this_icon_on_the_reading_screen_to_add_one)
                } else {
                    emptyCardResultCard.visibility = View.GONE
                }
            }
        }
        if (currentUser != null) {
            val uid = currentUser!!.uid
            firestoreGetter.getUserAggregateInterpretations(uid)
        } else {
            // With an empty map the strip gets an empty adapter, and the lookup of key 0 inside
            // then throws and is logged, so the vertical list has to be cleared here explicitly.
            initUserInterpretationsCardHorizontalRecyclerView(requireView(), mutableMapOf())
            userInterpretationsVerticalRecyclerAdapter.swap(arrayListOf())
            emptyCardResultCard.visibility = View.VISIBLE
            emptyCardResultTextView.text = getString(R.string.to_begin_adding_your_own_card_interpretations_please_sign_in_then_look_for_this_icon_on_the_reading_screen)
        }
    }



    /**
     * Rebuilds the card title strip from the map and shows the first card's interpretations and
     * title at once. The same keys array is handed to the adapter and indexed by snap position
     * below, so both rely on one order.
     */
    private fun initUserInterpretationsCardHorizontalRecyclerView(
            viewInflated: View,
            mapOfUserCreatedCardsNInterpretations: Map<String, ArrayList<Interpretation>>
    ) {
        // Any failure, including an empty map where key 0 does not exist, is caught and logged
        // under the XYZ tag, and whatever was set before the failure stays in place.
        try {
            val tarotPrefixUsed: String = prefs.getPrefDeckPrefix()
            val recyclerViewUserInterpretationsCardHorizontal: RecyclerView = viewInflated.findViewById(R.id.recycler_view_user_interpretations_card_horizontal)
            val horizontalLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
            recyclerViewUserInterpretationsCardHorizontal.layoutManager = horizontalLayoutManager
            val arrayOfCardTitleKeys = mapOfUserCreatedCardsNInterpretations.keys.toTypedArray()
            val recyclerAdapter = UserInterpretationsCardHorizontalRecyclerAdapter(
                    arrayOfCardTitleKeys,
                    mapOfUserCreatedCardsNInterpretations,
                    requireContext(),
                    userInterpretationsVerticalRecyclerAdapter, tarotPrefixUsed
            )
            recyclerViewUserInterpretationsCardHorizontal.adapter = recyclerAdapter
            //        need to attach the PagerSnapHelper to the RecyclerView to get the Center View position
            val snapHelper: SnapHelper = PagerSnapHelper()
            // attachToRecyclerView throws if the RecyclerView already has a fling listener, which
            // is the case when this method runs again for the same view, so only the first snap
            // helper gets attached.
            if (recyclerViewUserInterpretationsCardHorizontal.getOnFlingListener() == null) {
                snapHelper.attachToRecyclerView(recyclerViewUserInterpretationsCardHorizontal)
            }
            val textGalleryTop:TextView = viewInflated.findViewById(R.id.text_gallery)

            //run swap with data array at 0
            userInterpretationsVerticalRecyclerAdapter.swap(mapOfUserCreatedCardsNInterpretations[arrayOfCardTitleKeys[0]]!!)
            // A key such as the_high_priestess becomes The high priestess: only the first
            // character is upper-cased and each underscore becomes a space.
            textGalleryTop.text = arrayOfCardTitleKeys[0].capitalize(Locale.US).replace("_", " ")

            recyclerViewUserInterpretationsCardHorizontal.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Acts only once scrolling has stopped, when the snap has settled on a card.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        try {
                            // here we are finding the view which is near to us
                            val centerView: View = snapHelper.findSnapView(horizontalLayoutManager)!!
                            // we can use a getPosition function to get our position
                            val position: Int = horizontalLayoutManager.getPosition(centerView)
                            // For example, position 2 swaps in the interpretations under the third
                            // key and shows that key as the title.
                            userInterpretationsVerticalRecyclerAdapter.swap(mapOfUserCreatedCardsNInterpretations[arrayOfCardTitleKeys[position]]!!)
                            textGalleryTop.text = arrayOfCardTitleKeys[position].capitalize(Locale.US).replace("_", " ")
                        } catch (e: Exception) {
                            //do nothing
                        }
                    }
                }
            })
        } catch (e: Exception) {
            Log.d("XYZ", "initUserInterpretationsCardHorizontalRecyclerView error: " + e)
        }
    }

    /**
     * Creates the vertical adapter with an empty list; later code only swaps its data, so this
     * must run before any loader.
     */
    private fun initUserInterpretationsVerticalRecyclerView(viewInflated: View) {
        val recyclerViewUserInterpretationsVertical: RecyclerView = viewInflated.findViewById(R.id.recycler_view_user_interpretations_vertical)
        recyclerViewUserInterpretationsVertical.layoutManager = LinearLayoutManager(requireContext())
        userInterpretationsVerticalRecyclerAdapter = UserInterpretationsVerticalRecyclerAdapter(arrayListOf(), requireContext())
        recyclerViewUserInterpretationsVertical.adapter = userInterpretationsVerticalRecyclerAdapter
    }

    private fun getUserCreatedReadingsDataAndInitRecycler() {
        // requireContext throws if the fragment is no longer attached, so this loader has to run
        // only while it is.
        val tarotCardFactory = TarotCardFactory(requireContext())
        val firestoreGetter = object :
                FirestoreOneTimeDailyReadingsGetter(db, tarotCardFactory) {

            // The getter's all-readings callback is required by its type but unused here; only the
            // user's claimed readings are shown.
            override fun onReturnAllOneTimeDailyReadings(
                    allOneTimeDailyReadingArrayList: java.util.ArrayList<OneTimeDailyReading>
            ) {
            }

            override fun onReturnUserClaimedReadings(
                    oneTimeDailyReadingArrayList: java.util.ArrayList<OneTimeDailyReading>
            ) {
                if (view == null) return
                // Sorts newest first by creation timestamp; lists of zero or one item are left as
                // they are.
                if (oneTimeDailyReadingArrayList.size > 1) {
                    oneTimeDailyReadingArrayList.sortByDescending{ it.timeStampCreationTime }
                }
                initUserSubmittedReadingsRecycler(requireView(), oneTimeDailyReadingArrayList)
            }
        }

        // When signed out nothing is fetched, and the previous user's readings are cleared.
        if(currentUser != null) {
            currentUser?.uid?.let {
                firestoreGetter.getUserCreatedReadings(it)
            }
        } else {
            initUserSubmittedReadingsRecycler(requireView(), arrayListOf())
        }
    }

    /**
     * Each call replaces the layout manager and the adapter, so the previous dataset is dropped
     * entirely; tapping an item opens its detail dialog.
     */
    private fun initUserSubmittedReadingsRecycler(viewInflated: View, dataSet: ArrayList<OneTimeDailyReading>) {
        val recyclerViewUserSubmittedReadings: RecyclerView = viewInflated.findViewById(R.id.recycler_view_user_submitted_readings)
        recyclerViewUserSubmittedReadings.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewUserSubmittedReadings.adapter = UserSubmittedReadingsRecyclerAdapter(requireContext(), dataSet) { onUserSubmittedReadingsRecyclerItemClicked(it) }
    }

    /**
     * Mirrors the readings loader: it fetches the user's queries that have answers by uid, or
     * clears the list when signed out.
     */
    private fun getUserSubmittedQueryAnswerDataAndInitRecycler() {
        val tarotCardFactory = TarotCardFactory(requireContext())
        val firestoreGetter = object :
                FirestoreQueryAnswerGetter(db, tarotCardFactory) {

            // Unlike the readings, these results are shown in the order the getter returns them,
            // with no sorting.
            override fun onReturnUserQueriesWithAnswers(userSubmittedAnswerQueriesArrayList: ArrayList<Query>) {
                if (view == null) return
                initQueryAnswerSubmittedRecyclerAdapter(requireView(), userSubmittedAnswerQueriesArrayList)
            }
        }

        // When signed out nothing is fetched, and the previous user's answers are cleared.
        if(currentUser != null) {
            currentUser?.uid?.let {
                firestoreGetter.getUserSubmittedQueriesWithAnswers(it)
            }
        } else {
            initQueryAnswerSubmittedRecyclerAdapter(requireView(), arrayListOf())
        }

    }

    private fun initQueryAnswerSubmittedRecyclerAdapter(viewInflated: View, dataSet: ArrayList<Query>) {
        val recyclerViewUserSubmittedQueries: RecyclerView = viewInflated.findViewById(R.id.recycler_view_user_query_submitted_answers)
        recyclerViewUserSubmittedQueries.layoutManager = LinearLayoutManager(requireContext())
        recyclerViewUserSubmittedQueries.adapter = QueryAnswersRecyclerAdapter(dataSet, requireContext(), true) { onUserSubmittedQueryAnswerRecyclerItemClick(it) }
    }

    /**
     * The dialog is shown through childFragmentManager, so it belongs to this fragment, and the
     * tag names it there; true is handed back to the adapter's click callback.
     */
    private fun onUserSubmittedReadingsRecyclerItemClicked(oneTimeDailyReading: OneTimeDailyReading): Boolean {
        val dialog = DailyReadingDisplayDialogFragment(oneTimeDailyReading) { onDailyReadingDisplayDialogDismiss() }
        dialog.show(childFragmentManager, "DailyReadingDisplayDialogFragment")
        return true
    }

    private fun onUserSubmittedQueryAnswerRecyclerItemClick(query: Query): Boolean {
        val dialog = QueryAnswerDisplayDialogFragment(query)
        dialog.show(childFragmentManager, "QueryAnswerDisplayDialogFragment")
        return true
    }

    /**
     * Dismiss hook for the reading dialog; it does nothing beyond returning true.
     */
    private fun onDailyReadingDisplayDialogDismiss(): Boolean {
        return true
    }

    /**
     * Removing the listener here stops it from loading into a view that is gone; the next
     * onViewCreated registers a new one.
     */
    override fun onDestroyView() {
        mAuth.removeAuthStateListener(mAuthStateListener)
        super.onDestroyView()
    }
}
