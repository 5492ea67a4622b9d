/*
 * Hosts the daily-reading screen: a pager with "Today" and "Past" tabs, a button that opens the
 * add-reading dialog, an info dialog, and a horizontal snapping list of featured readings.
 * onViewCreated sets things up in order: Firestore, prefs and the card factory first, then the
 * pager and tabs, then the under-review lookup and the auth listener, and finally the featured
 * list built from MainActivity.readingDataList. The signed-in user and the under-review flag are
 * shared state that the button handler reads at click time, so both may change after the view is
 * built. Tapping a featured reading copies it into a OneTimeDailyReading and shows it in a display
 * dialog.
 */
package com.telviza.tinytarot.ui.daily

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.telviza.tinytarot.MainActivity
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreUserUnderReview
import com.telviza.tinytarot.adapters.FeaturedDailyReadingRecyclerAdapter
import com.telviza.tinytarot.dialogs.AddOneTimeDailyReadingDialogFragment
import com.telviza.tinytarot.dialogs.DailyReadingDisplayDialogFragment
import com.telviza.tinytarot.entities.UserThreeCardReading
import com.telviza.tinytarot.experimental.DemoCollectionAdapter
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.telviza.tinytarot.objects.TarotCard
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class DailyReadingFragment : Fragment() {

    /**
     * ViewModelProvider(this) scopes this to the fragment, so the same instance comes back across
     * configuration changes while the fragment lives.
     */
    private lateinit var dailyReadingViewModel: DailyReadingViewModel
    
    private lateinit var db: FirebaseFirestore
    private lateinit var mAuth: FirebaseAuth
    /**
     * Registered in setAuthStateListener and removed in onDestroyView; it keeps currentUser in
     * step with sign-in and sign-out.
     */
    private lateinit var mAuthStateListener: FirebaseAuth.AuthStateListener

    private lateinit var prefs: Prefs
    private lateinit var tarotCardFactory: TarotCardFactory

    /**
     * Set when the view is created, then updated by the auth listener; the add button checks it at
     * click time to require sign-in.
     */
    var currentUser: FirebaseUser? = null

    private lateinit var demoCollectionAdapter: DemoCollectionAdapter
    private lateinit var viewPager: ViewPager2

    /**
     * Tab labels are indexed by pager position, so position 0 reads "Today" and position 1 reads
     * "Past"; any page at position 2 or higher would make the lookup throw
     * IndexOutOfBoundsException.
     */
    private val tabTextArrayList = arrayListOf<String>("Today", "Past")

    /**
     * Starts false, and within this class only the asynchronous Firestore callback sets it, so a
     * click that comes before the answer is treated as not under review.
     */
    var isUserUnderReview = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dailyReadingViewModel =
                ViewModelProvider(this).get(DailyReadingViewModel::class.java)
        return inflater.inflate(R.layout.fragment_daily_reading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        db = Firebase.firestore
        prefs = Prefs(requireContext())
        // This snapshot of the signed-in user must be taken before checkIfUserIsUnderReview below,
        // which reads it.
        currentUser = FirebaseAuth.getInstance().currentUser

        tarotCardFactory = TarotCardFactory(requireContext())

        demoCollectionAdapter = DemoCollectionAdapter(this)
        viewPager = view.findViewById<ViewPager2>(R.id.pager).also {
            it.adapter = demoCollectionAdapter
        }

        val tabLayout: TabLayout = view.findViewById(R.id.tab_layout)
        // attach() comes after the pager has its adapter, because the mediator builds one tab per
        // adapter page when it attaches.
        TabLayoutMediator(tabLayout, viewPager, TabLayoutMediator.TabConfigurationStrategy{ tab, position ->
            tab.text = tabTextArrayList[position]
        }).attach()

        // Runs once per view creation; a user who signs in later is not re-checked here.
        checkIfUserIsUnderReview()

        val fab: FloatingActionButton = view.findViewById(R.id.fab_add_daily_reading)
        // Chooses by current state: signed out shows a toast, signed in and under review shows an
        // alert, otherwise the add dialog opens.
        fab.setOnClickListener {

            if (currentUser != null){
                if (!this.isUserUnderReview) {
                    // Shown through childFragmentManager, so the dialog is tied to this fragment's
                    // lifecycle.
                    val dialogSelfCreate = AddOneTimeDailyReadingDialogFragment(dismissListener = { onDailyReadingAddDialogDismiss() })
                    dialogSelfCreate.show(childFragmentManager, "AddOneTimeDailyReadingDialogFragment")
                } else {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(resources.getString(R.string.under_review_dialog_title))
                        .setMessage(resources.getString(R.string.under_review_dialog_text))
                        .setPositiveButton(resources.getString(R.string.under_review_dialog_title_button_positive_text), DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                        .show()
                }
            } else{
                Toast.makeText(requireContext(), "Please sign in to create readings", Toast.LENGTH_LONG).show()
            }
        }

        val descriptionImageView = view.findViewById<ImageView>(R.id.readings_info_image_view)

        descriptionImageView.setOnClickListener {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(resources.getString(R.string.daily_reading_info_dialog_title))
                .setMessage(resources.getString(R.string.daily_reading_info_dialog_text))
                .setPositiveButton(resources.getString(R.string.daily_reading_info_dialog_positive_button_text), DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
                .show()
        }

        setAuthStateListener()
        // Reads whatever MainActivity.readingDataList holds at this moment; the featured list is a
        // filtered copy, so later changes to the source do not reach the recycler.
        checkForFeaturedReadingAndInitRecycler(MainActivity.readingDataList, view)
    }

    /**
     * mAuth is first assigned here, and onDestroyView needs it, so this must run during view
     * setup.
     */
    private fun setAuthStateListener() {
        mAuth = FirebaseAuth.getInstance()
        // The if/else comes down to currentUser = it.currentUser; Firebase calls the listener on
        // registration and on each change of sign-in state.
        mAuthStateListener = FirebaseAuth.AuthStateListener {
            val user = it.currentUser
            if (user != null){
                currentUser = user
            } else{
                currentUser = null
            }
        }
        mAuth.addAuthStateListener(mAuthStateListener)
    }

    /**
     * A signed-out user skips the lookup, which leaves isUserUnderReview at its current value.
     */
    private fun checkIfUserIsUnderReview() {
        if (currentUser != null) {
            // An anonymous subclass whose callback writes the Firestore answer back into this
            // fragment's flag.
            object : FirestoreUserUnderReview(db) {
                override fun onReturnIsUserUnderReview(isUnderReview: Boolean) {
                    isUserUnderReview = isUnderReview
                }

            }.checkIfUserIsUnderReview(currentUser!!.uid)
        }
    }

    /**
     * Keeps only the readings marked featured, in their original order; for example, three
     * readings with only the second featured give a one-item list and a visible info card. An
     * empty result hides the card but still builds the recycler with an empty adapter.
     */
    private fun checkForFeaturedReadingAndInitRecycler(readings: List<UserThreeCardReading>, view: View) {
        val featuredReadings: ArrayList<UserThreeCardReading> = arrayListOf()
        for (reading in readings) {
            if (reading.featured) {
                featuredReadings.add(reading)
            }
        }

        toggleFeaturedReadingLayout(featuredReadings.isEmpty(), view)
        initFeaturedReadingsRecyclerView(view, featuredReadings)
    }

    private fun initFeaturedReadingsRecyclerView(view: View, data: ArrayList<UserThreeCardReading>) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_featured_daily_reading)
        val context = requireContext()

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = FeaturedDailyReadingRecyclerAdapter(data, context) {
            onRecyclerItemClicked(it)
        }
        recyclerView.adapter = adapter



        // makes the recyclerview snap to the center
        val snapHelper = PagerSnapHelper()
        // attachToRecyclerView throws IllegalStateException if a fling listener is already set, so
        // the snap helper is attached only when none exists.
        if (recyclerView.onFlingListener == null) {
            snapHelper.attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Returns true once the dialog is shown; the adapter's click lambda calls this.
     */
    private fun onRecyclerItemClicked(userThreeCardReading: UserThreeCardReading): Boolean {
        // A null cardTitleArray gives null cards; otherwise the factory turns the titles into
        // three TarotCard objects.
        val cardTriple: Triple<TarotCard, TarotCard, TarotCard>? = userThreeCardReading.cardTitleArray?.let {
            tarotCardFactory.getThreeCardsByTitle(
                it
            )
        }

        // Copies the entity into the dialog model.
        var oneTimeDailyReading = OneTimeDailyReading(
            documentId = userThreeCardReading.documentId,
            timeStampCreationTime = userThreeCardReading.timeStampCreationTime,
            timeStampClaimedTime = userThreeCardReading.timeStampClaimedTime,
            creatorId = userThreeCardReading.creatorId,
            title = userThreeCardReading.title,
            cards = cardTriple,
            cardTitleArray = userThreeCardReading.cardTitleArray,
            reading = userThreeCardReading.reading,
            readingCharCount = userThreeCardReading.readingCharCount,
            claimed = userThreeCardReading.claimed,
            ownerId = userThreeCardReading.ownerId,
            featured = userThreeCardReading.featured

        )

        val dialog = DailyReadingDisplayDialogFragment(oneTimeDailyReading, dismissListener = { onDailyReadingDisplayDialogDismiss() })
        dialog.show(childFragmentManager, "DailyReadingDisplayDialogFragment")

        return true
    }

    /**
     * VISIBLE when there is at least one featured reading, GONE when there is none.
     */
    private fun toggleFeaturedReadingLayout(isEmpty: Boolean, view: View) {
        val featuredReadingInfo = view.findViewById<MaterialCardView>(R.id.daily_reading_info_card_view)
        if (!isEmpty) {
            // Toggle visible
            featuredReadingInfo.visibility = View.VISIBLE
        } else if (isEmpty) {
            // Toggle gone
            featuredReadingInfo.visibility = View.GONE
        }
    }

    /**
     * Detaches the listener added in setAuthStateListener so it stops writing to currentUser once
     * the view is destroyed; a recreated view adds a new one.
     */
    override fun onDestroyView() {
        mAuth.removeAuthStateListener(mAuthStateListener)
        super.onDestroyView()
    }

    /**
     * Both dismiss callbacks only return true.
     */
    private fun onDailyReadingAddDialogDismiss(): Boolean {
        return true
    }

    private fun onDailyReadingDisplayDialogDismiss(): Boolean {
        return true
    }
}
