package com.telviza.tinytarot.ui.queries

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerInProgress
import com.telviza.tinytarot.abstract_.FirestoreUserQueryGetter
import com.telviza.tinytarot.adapters.UserQueriesFragmentRecyclerAdapter
import com.telviza.tinytarot.dialogs.QueryAnswerDialogFragment
import com.telviza.tinytarot.dialogs.UserAddQueryDialogFragment
import com.telviza.tinytarot.objects.Query
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuth.AuthStateListener
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import java.util.ArrayList

/**
 * A [Fragment] that houses the [RecyclerView] in which users' queries will be listed.
 * Once the user clicks an item, a Dialog will appear with additional details,
 * as well as the option to answer the query.
 * Users can also add their own queries to the Firestore collection.
 */
class UserQueriesFragment : Fragment() {

    /**
     * Required field which blocks null types.
     * @exception UninitializedPropertyAccessException when it's being used in a calling method,
     * but is still null.
     */
    private lateinit var userQueryData: ArrayList<Query>
    private lateinit var db: FirebaseFirestore

    // Recycler items
    private var userQueriesFragmentRecyclerAdapter: UserQueriesFragmentRecyclerAdapter? = null

    // Firebase fields
    private lateinit var mAuth: FirebaseAuth
    private lateinit var mAuthStateListener: AuthStateListener
    /**
     * Null means no user is signed in. Both the add-query button and item clicks check this before
     * opening a dialog.
     */
    var currentUser: FirebaseUser? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_user_queries, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Assigned before the Firestore helpers below are built, since each of them is handed this
        // instance.
        db = Firebase.firestore
        // Registered before the click handlers so they can read currentUser. Firebase also invokes
        // the listener once on registration, which sets the signed-in state straight away.
        setAuthStateListener()

        // Init fabs and info view
        initFabAddQuery(view)
        initInfoImageView(view)

        getUserQueryDataAndInitRecycler(view)
    }

    /**
     * Sets an authorization state listener for this fragment.
     */
    private fun setAuthStateListener() {
        // Get current auth state and set AuthStateListener
        mAuth = FirebaseAuth.getInstance()
        mAuthStateListener = AuthStateListener {
            val user: FirebaseUser? = it.currentUser
            if (user != null) {
                // User is signed in
                currentUser = user
            } else {
                // User is signed out
                currentUser = null
            }
        }
        // Add auth state listener
        mAuth.addAuthStateListener(mAuthStateListener)
    }

    /**
     * Handles retrieving all user queries from the Firestore instance.
     * Once the data is returned, the empty view is toggled and the data
     * is passed along to set up the RecyclerView.
     */
    private fun getUserQueryDataAndInitRecycler(view: View) = object : FirestoreUserQueryGetter(db) {
        // This callback runs on the first load and again after each dialog is dismissed. The field
        // is replaced so the duplicate-query check always scans the latest list.
        override fun onReturnAllUserQueries(data: ArrayList<Query>) {
            // A load for a view that is gone (the user left, or the view was recreated) is dropped.
            if (view !== this@UserQueriesFragment.view) return
            userQueryData = data
            // If our data is empty, we'd like to show some other view instead
            // (eg: A CardView over the RecyclerView)
            toggleEmptyDataView(data.isEmpty(), view)
            // On later loads the existing adapter swaps in the new list. Only the first load for
            // each view builds the RecyclerView.
            if (userQueriesFragmentRecyclerAdapter != null) {
                userQueriesFragmentRecyclerAdapter!!.swap(data)
            } else {
                // Init recycler with converted data
                initRecyclerView(view, userQueryData)
            }
        }
    }.getAllUserQueries()

    /**
     * Initializes the RecyclerView, which will hold items that detail [Query] data.
     * Clicking on any item will open an alert dialog with more detail of the query,
     * as well as the option to read the query.
     *
     * @param view the View in which the [RecyclerView] resides.
     * @param data the [ArrayList] of [Query]
     * that contains data of
     * all user queries.
     */
    private fun initRecyclerView(
        view: View,
        data: ArrayList<Query>,
    ) {
        val recyclerView = view.findViewById<RecyclerView>(
            R.id.recycler_view_user_queries_fragment
        )
        // Verify we can swap to new data.
        if (userQueriesFragmentRecyclerAdapter != null) {
            // This guard keeps the layout manager and adapter from being set more than once on the
            // same RecyclerView.
            userQueriesFragmentRecyclerAdapter!!.swap(data)
        } else {
            recyclerView.layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
            userQueriesFragmentRecyclerAdapter = UserQueriesFragmentRecyclerAdapter(
                data,
                requireContext()
            ) { onRecyclerItemClicked(it) }
            recyclerView.adapter = userQueriesFragmentRecyclerAdapter
        }
    }

    /**
     * Initialises our [FloatingActionButton].
     * When clicked, our app will check if a user
     * is currently signed in. If so, the user
     * will be able to add a query to the firestore collection.
     * If there is no currentUser, however,
     * they won't be able to until a user is actually signed in.
     */
    private fun initFabAddQuery(view: View) {
        val addQueryFab = view.findViewById<FloatingActionButton>(R.id.fab_add_new_user_query)
        addQueryFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (currentUser != null) {
                    // Until the first load returns, the one-query check cannot run, so the tap is
                    // ignored.
                    if (!::userQueryData.isInitialized) return
                    // Verify user hasn't already added a query
                    var hasActiveQuery = false
                    // One active query per user: any entry whose querentId matches the signed-in
                    // uid blocks adding another. The loop does not stop early, so one match is
                    // enough.
                    for (query in userQueryData) {
                        if (query.querentId == currentUser!!.uid) {
                            hasActiveQuery = true
                        }
                    }
                    if (!hasActiveQuery) {
                        /**
                         * Dismiss callback required by [UserAddQueryDialogFragment].
                         */
                        val function = fun(_: Boolean): Boolean {
                            return onUserAddQueryDialogDismiss()
                        }
                        // Create and show our UserAddQueryDialog.
                        UserAddQueryDialogFragment(currentUser!!, function)
                            .show(childFragmentManager, "UserAddQueryDialogFragment")
                    } else if (hasActiveQuery) {
                        Snackbar.make(
                            requireView(),
                            "You already have an active unanswered query. " +
                                    "Please wait until it's answered to add another.",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Please sign in to add queries",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })
    }

    /**
     * Initialises our info [ImageView], which shows a dialog with
     * some additional information about user queries.
     */
    private fun initInfoImageView(view: View) {
        view.findViewById<ImageView>(R.id.user_queries_fragment_info_image_view)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(
                            resources
                                .getString(R.string.user_queries_fragment_info_dialog_title)
                        )
                        .setMessage(
                            resources
                                .getString(R.string.user_queries_fragment_info_dialog_text)
                        )
                        .setPositiveButton(
                            resources.getString(
                                R.string.daily_reading_info_dialog_positive_button_text
                            )
                        ) { dialog, _: Int ->
                            dialog.dismiss()
                        }
                        .show()
                }
            })
    }

    /**
     * When a [UserQueriesFragmentRecyclerAdapter.ViewHolder] item is clicked, a new dialog is created,
     * which will show the user more information about the item.
     * If the current user is not null, the dialog will allow them to read the query.
     *
     * @param clickedItem The [Query] that was clicked.
     */
    private fun onRecyclerItemClicked(
        clickedItem: Query,
    ): Boolean {
        // Verify this query isn't already being answered.
        object : FirestoreQueryAnswerInProgress(db) {
            /**
             * The dialog opens only when a user is signed in and nobody else is already answering
             * this query.
             */
            override fun onReturnIsAnswerInProgress(isAnswerInProgress: Boolean) {
                // Verify that a user must be signed in to read.
                if (currentUser != null) {
                    /**
                     * Verify this query isn't already being read.
                     */
                    if (!isAnswerInProgress) {
                        // Dismissing this dialog reloads the list, so the view reflects any answer
                        // given.
                        QueryAnswerDialogFragment(
                            currentUser!!,
                            clickedItem,
                            db,
                        ) { onQueryAnswerDialogDismiss() }.show(
                            childFragmentManager,
                            "QueryAnswerDialogFragment"
                        )
                    } else {
                        Snackbar.make(
                            requireView(),
                            "Another user is answering this query right now. " +
                                    "Please try a different one.",
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Please sign in to give readings",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            /**
             * This hook belongs to the helper's update path. Only the in-progress check is used
             * here, so nothing is done.
             */
            override fun onUpdateQueryAnswerInProgressSuccess() {
                // Empty function not needed when checking if user query already being answered.
            }
        }.checkIfQueryAnswerInProgress(clickedItem)

        // Always return true.
        return true
    }

    /**
     * Called when the [UserAddQueryDialogFragment] is dismissed;
     * reloads the query data.
     */
    fun onUserAddQueryDialogDismiss(): Boolean {
        // Reinit our RecyclerView.
        val view = requireView()
        getUserQueryDataAndInitRecycler(view)
        // The returned true is what the dialog's dismiss callback receives.
        return true
    }

    fun onQueryAnswerDialogDismiss(): Boolean {
        // Reinit our RecyclerView.
        val view = requireView()
        getUserQueryDataAndInitRecycler(view)
        return true
    }

    /**
     * Toggles [View]s that only appear when there is no data.
     *
     * @param isEmpty a [Boolean] value reflecting if the current dataset isEmpty or not.
     */
    private fun toggleEmptyDataView(
        isEmpty: Boolean,
        view: View,
    ) {
        // The layout view with this id must be a MaterialCardView, or the lookup throws
        // ClassCastException.
        val cardView = view.findViewById<MaterialCardView>(
            R.id.empty_queries_fragment_card_view
        )
        // Exactly one branch always applies. The card appears over the list only when there are no
        // queries.
        when {
            isEmpty -> {
                cardView.visibility = View.VISIBLE
            }
            !isEmpty -> {
                cardView.visibility = View.GONE
            }
        }
    }

    /**
     * Removes the listener added in setAuthStateListener, so it does not keep updating currentUser
     * after the view is gone, and drops the adapter of that view's RecyclerView; a recreated view
     * adds both again.
     */
    override fun onDestroyView() {
        // Remove auth state listener.
        mAuth.removeAuthStateListener(mAuthStateListener)
        userQueriesFragmentRecyclerAdapter = null
        super.onDestroyView()
    }
}
