/*
 * Shows the signed-in user's claimed daily readings and answered queries in two overlapping
 * panels, switched by a bottom navigation bar. onViewCreated takes the Firestore instance and a
 * snapshot of the current user, then wires navigation and info buttons. It then starts two
 * asynchronous Firestore fetches, whose callbacks fill a recycler view and toggle an empty-state
 * view. An auth state listener is added last and removed in onDestroyView; it only refreshes
 * currentUser and never starts a new fetch. Tapping a row opens a dialog fragment on the child
 * fragment manager.
 */
package com.telviza.tinytarot.ui.readings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerGetter
import com.telviza.tinytarot.abstract_.FirestoreOneTimeDailyReadingsGetter
import com.telviza.tinytarot.adapters.QueryAnswersRecyclerAdapter
import com.telviza.tinytarot.adapters.UserClaimedReadingsRecyclerAdapter
import com.telviza.tinytarot.dialogs.DailyReadingDisplayDialogFragment
import com.telviza.tinytarot.dialogs.QueryAnswerDisplayDialogFragment
import com.telviza.tinytarot.factory.TarotCardFactory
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

import java.util.ArrayList

class UserClaimedReadingsFragment : Fragment(){


    // Firebase Auth:
    private var currentUser: FirebaseUser? = null
    /**
     * Both auth fields are set only in setAuthStateListener, which onViewCreated calls last;
     * onDestroyView reads them, so they must be set by then.
     */
    private lateinit var mAuth: FirebaseAuth
    private lateinit var mAuthStateListener: FirebaseAuth.AuthStateListener

    // Firestore
    private lateinit var db: FirebaseFirestore

    // Views:
    private lateinit var viewGroupClaimedReadings: RelativeLayout
    /**
     * toggleViewGroupVisibility keeps one of these two panels VISIBLE and the other INVISIBLE.
     */
    private lateinit var viewGroupQueryAnswers: RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_reading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // db must be assigned before the two fetch methods run, because both getters take it in
        // their constructors.
        db = Firebase.firestore
        currentUser = FirebaseAuth.getInstance().currentUser
        viewGroupClaimedReadings = view.findViewById(R.id.user_claimed_readings_main_view)
        viewGroupQueryAnswers = view.findViewById(R.id.query_answers_main_view)

        // Order matters: the fetches below read currentUser, so it has to be captured above first.
        initBottomNavigationView(view)
        // Both run before setAuthStateListener, so they only see the user from the snapshot above.
        getDataAndInitRecycler(view)
        getUserQueryAnswersAndInitRecycler(view)
        initInfoImageViews(view)

        // Registered after the fetches, so a later sign-in or sign-out only changes currentUser
        // and does not reload either list.
        setAuthStateListener()

    }


    // Firebase:
    private fun setAuthStateListener(){
        mAuth = FirebaseAuth.getInstance()
        mAuthStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->

            // Get user signed in:
            val user = firebaseAuth.currentUser
            // Both branches amount to copying firebaseAuth.currentUser, null included.
            if (user != null) {
                // User is signed in
                this.currentUser = user
                } else {
                // User is signed out
                this.currentUser = null
            }
        }

        mAuth.addAuthStateListener(mAuthStateListener)

    }

    private fun initInfoImageViews(view: View){
        // Info dialog for the claimed readings panel; its button only dismisses, and the unused
        // which parameter is the button index.
        view.findViewById<ImageView>(R.id.claimed_readings_info_image_view).setOnClickListener{
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(resources.getString(R.string.claimed_readings_info_dialog_title))
                .setMessage(resources.getString(R.string.claimed_readings_info_dialog_text))
                .setPositiveButton(resources.getString(R.string.daily_reading_info_dialog_positive_button_text)
                ) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        }
        // Same dialog pattern for the query answers panel, reusing the daily reading button text.
        view.findViewById<ImageView>(R.id.query_answers_info_image_view).setOnClickListener{
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(resources.getString(R.string.query_answers_info_dialog_title))
                .setMessage(resources.getString(R.string.query_answers_info_dialog_text))
                .setPositiveButton(resources.getString(R.string.daily_reading_info_dialog_positive_button_text)
                ) { dialog, which ->
                    dialog.dismiss()
                }
                .show()
        }
    }
    private fun initBottomNavigationView(view: View) {
        // Each branch returns true so the tapped item is shown as selected; any other item is also
        // accepted but leaves both panels as they are.
        view.findViewById<BottomNavigationView>(R.id.bottomNavigationViewUserReadings).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.bottom_nav_claimed_readings -> {
                    toggleViewGroupVisibility("navClaimedReadings")
                    true
                }
                R.id.bottom_nav_query_answers -> {
                    // View group 2 is visibility, view group 1 is invisible
                    toggleViewGroupVisibility("navQueryAnswers")
                    true
                }
                else -> true

            }
        }
    }
    /**
     * For example, "navQueryAnswers" makes the query panel VISIBLE and hides the claimed panel;
     * any other string changes nothing.
     */
    private fun toggleViewGroupVisibility(idNavItem: String){
        when(idNavItem){
            "navClaimedReadings" -> {
                viewGroupClaimedReadings.visibility = View.VISIBLE
                viewGroupQueryAnswers.visibility = View.INVISIBLE
            }
            "navQueryAnswers" -> {
                viewGroupQueryAnswers.visibility = View.VISIBLE
                viewGroupClaimedReadings.visibility = View.INVISIBLE
            }
        }
    }

    // Get data from Firebase:
    private fun getDataAndInitRecycler(view: View){
        // Init Factory for use with firebase getter
        val cardFactory = TarotCardFactory(requireContext())

        // Used only when no user is signed in, so the recycler still gets an adapter, just with
        // zero rows.
        val emptyData = ArrayList<OneTimeDailyReading>()

        // Get user claimed readings and upon return data, init recycler:
        if (currentUser != null){
            // currentUser is a mutable property, so it is read again inside the let; it1 is unused
            // and the uid is passed as it.
            currentUser?.let { it1 ->

                currentUser!!.uid.let {

                    // 1. Get data
                    val claimedReadingsGetter = object : FirestoreOneTimeDailyReadingsGetter(db, cardFactory){
                        // Runs when the claimed readings query returns; view is the one captured
                        // in onViewCreated.
                        override fun onReturnUserClaimedReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) {
                            // The user may have left before the data returned.
                            if (!isAdded) return
                            // 2. On data return, do the following:
                            // - toggle empty data view based on whether data is empty or not,
                            // and init recycler with data:
                            toggleEmptyDataView(oneTimeDailyReadingArrayList.isEmpty(), view)
                            // For a list of 3 readings, isEmpty is false, the empty text goes GONE
                            // and the recycler shows 3 rows.
                            initRecyclerView(view, oneTimeDailyReadingArrayList)
                        }
                        // Only user claimed readings are requested here, so this callback of the
                        // getter is left empty.
                        override fun onReturnAllOneTimeDailyReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) {
                            // do nothing
                        }
                    }
                    // Starts the asynchronous read; results arrive only through
                    // onReturnUserClaimedReadings.
                    claimedReadingsGetter.getUserClaimedReadings(it)
                }

            }
        } else {
            // Signed out: the empty text shows and an empty adapter is attached.
            toggleEmptyDataView(true, view)
            initRecyclerView(view, emptyData)
        }
    }


    // Recycler views:
    fun initRecyclerView(view: View, data: ArrayList<OneTimeDailyReading>) {
        // Each call builds a new layout manager and adapter, replacing whatever the recycler held
        // before.
        view.findViewById<RecyclerView>(R.id.recycler_view_user_claimed_readings).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            // Row taps are routed to onRecyclerItemClicked through a function reference.
            adapter = UserClaimedReadingsRecyclerAdapter(
                requireContext(),
                data,
                clickListener = this@UserClaimedReadingsFragment::onRecyclerItemClicked
            )
        }
    }
    private fun getUserQueryAnswersAndInitRecycler(view: View){

        val tarotCardFactory = TarotCardFactory(requireContext())

        // Only onReturnUserQueriesWithAnswers is overridden here, and it handles the result of the
        // fetch started below.
        val userQueriesWithAnswers = object : FirestoreQueryAnswerGetter(db, tarotCardFactory){
            override fun onReturnUserQueriesWithAnswers(data: ArrayList<Query>) {
                // The user may have left before the data returned.
                if (!isAdded) return
                // 1. If data empty toggle empty data view
                toggleEmptyQueryAnswersDataView(data.isEmpty(), view)

                // 2. Initialise recycler view
                initQueryAnswersRecyclerView(view, data)
            }
        }

        // With no user nothing is requested, so the query panel keeps its layout state: no
        // adapter, and the empty card is not toggled.
        currentUser?.let { currentUser.let {
            userQueriesWithAnswers.getUserQueriesWithAnswers(currentUser!!.uid)
        } }

    }

    /**
     * Same pattern as initRecyclerView, but QueryAnswersRecyclerAdapter takes the data before the
     * context.
     */
    private fun initQueryAnswersRecyclerView(view: View, data: ArrayList<Query>){

        view.findViewById<RecyclerView>(R.id.recycler_view_query_answers).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
            adapter = QueryAnswersRecyclerAdapter(
                data,
                requireContext() ,
                clickListener = this@UserClaimedReadingsFragment::onQueryAnswersRecyclerItemClicked
            )
        }
    }
    /**
     * Shown on childFragmentManager, so the dialog's lifetime is tied to this fragment; the tag
     * names the dialog type.
     */
    private fun onRecyclerItemClicked(oneTimeDailyReading: OneTimeDailyReading) : Boolean {
        DailyReadingDisplayDialogFragment(oneTimeDailyReading, {
            onDailyReadingDisplayDialogDismiss()
        }).show(childFragmentManager, "DailyReadingDisplayDialogFragment")

        return true
    }
    /**
     * Opens the selected query with its answer in a dialog; returns true like the other click
     * handlers.
     */
    private fun onQueryAnswersRecyclerItemClicked(query: Query) : Boolean {
        QueryAnswerDisplayDialogFragment(query).show(childFragmentManager, "QueryAnswerDisplayDialogFragment")
        return true
    }
    /**
     * The dismiss callback for the daily reading dialog; it has no effect beyond returning true.
     */
    private fun onDailyReadingDisplayDialogDismiss() : Boolean{
        return true
    }

    // Helper functions:
    fun toggleEmptyDataView(isEmpty: Boolean, view: View) {
        // GONE, unlike INVISIBLE, also frees the space the view takes in the layout.
        val emptyClaimsTextView = view.findViewById<TextView>(R.id.empty_claims_text_view)
        if (isEmpty) {
            emptyClaimsTextView.visibility = View.VISIBLE
        } else if (!isEmpty) {
            emptyClaimsTextView.visibility = View.GONE
        }
    }
    private fun toggleEmptyQueryAnswersDataView(isEmpty: Boolean, view: View){
        // The query panel shows an empty-state card instead of a plain text view, toggled the same
        // way.
        val emptyQueryAnswersCardView = view.findViewById<MaterialCardView>(R.id.empty_query_answers_card_view)
        if (isEmpty){
            emptyQueryAnswersCardView.visibility = View.VISIBLE
        } else if (!isEmpty){
            emptyQueryAnswersCardView.visibility = View.GONE
        }
    }



    override fun onDestroyView() {
        // Removed before super so the listener stops writing currentUser once the view is torn
        // down; it is added again on the next onViewCreated.
        mAuth.removeAuthStateListener(mAuthStateListener)
        super.onDestroyView()
    }
}
