/*
 * Hosts the app's toolbar and navigation drawer, keeps a local Room copy of the shared daily
 * readings in step with a Firestore collection, and handles sign in and sign out. onCreate sets a
 * fragment factory before super.onCreate, wires navigation to the drawer, and adds a snapshot
 * listener on daily_readings. That listener turns each document into a UserThreeCardReading and
 * inserts it into Room or deletes it through the view model, and Room's LiveData then refreshes
 * the shared readingDataList. The signed-in user lives in the companion's currentUser, which
 * onStart, the menu handler and onActivityResult update; after each change invalidateOptionsMenu
 * makes onCreateOptionsMenu rebuild the sign-in and sign-out items.
 */
package com.telviza.tinytarot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.Observer
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.telviza.tinytarot.entities.UserThreeCardReading
import com.telviza.tinytarot.room.UserThreeCardReadingViewModel
import com.telviza.tinytarot.room.UserThreeCardReadingViewModelFactory
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var db: FirebaseFirestore
    private lateinit var auth: FirebaseAuth
    private lateinit var prefs: Prefs
    /**
     * Held so onDestroy can remove the Firestore listener; it stays null until
     * setDailyReadingSnapshotListener runs.
     */
    private var dailyReadingsListenerRegistration: ListenerRegistration? = null

    // ROOM STUFF
    private val roomViewModel: UserThreeCardReadingViewModel by viewModels {
        // viewModels creates the view model on first use, which is in onCreate, and keeps it
        // across configuration changes; the factory supplies the repository the view model is
        // built with.
        UserThreeCardReadingViewModelFactory(RoomApplication().repository)
    }

    // --------------------------- companion object --------------------------- //
    companion object {
        /**
         * Request code that onActivityResult compares against to recognise the result of the
         * sign-in activity started by launchSignIn.
         */
        private const val RC_SIGN_IN = 123

        /**
         * Shared through the companion object; null means nobody is signed in, and
         * onCreateOptionsMenu reads it to choose between the sign-in and sign-out items.
         */
        var currentUser: FirebaseUser? = null

        // Readings cached from the Room database
        var readingDataList = listOf<UserThreeCardReading>()
    }

    // --------------------------- END companion object --------------------------- //


    override fun onCreate(savedInstanceState: Bundle?) {
        // The app's fragments take their data and listeners in their constructors, which the
        // system cannot call when it restores them after a rotation or process death. Such a
        // fragment comes back as an empty one that shows nothing; its host shows a new one where
        // it needs it.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            // super.instantiate needs a constructor with no arguments; when it throws
            // InstantiationException, the catch returns a blank Fragment so restoring does not
            // crash.
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment = try {
                super.instantiate(classLoader, className)
            } catch (e: Fragment.InstantiationException) {
                Fragment()
            }
        }
        // The factory is assigned before super.onCreate because that call is where saved fragments
        // are recreated.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        // The NavController belongs to the nav host fragment in the layout, so it can only be
        // found after setContentView.
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                    R.id.nav_home,
                    R.id.nav_daily_readings,
                    R.id.nav_user_queries,
                    R.id.nav_user_interpretations,
                    R.id.nav_user_claimed_readings,
                    R.id.nav_settings
                )
        )
            .setOpenableLayout(drawerLayout)
            .setFallbackOnNavigateUpListener { false }
            .build()

        // Because every drawer destination is top level, the toolbar shows the drawer icon on them
        // instead of an Up arrow. The fallback listener returns false, so onSupportNavigateUp
        // falls through to super when navigateUp cannot act.
        setupActionBarWithNavController(navController, appBarConfiguration)
        // Picking a drawer item navigates to the destination with the same id and marks that item
        // as checked.
        navView.setupWithNavController(navController)

        db = Firebase.firestore
        prefs = Prefs(this)
        auth = FirebaseAuth.getInstance()

        // ROOM STUFF
        try {
            // The observer is tied to this activity's lifecycle, so updates arrive only while the
            // activity is at least started and stop when it is destroyed.
            roomViewModel.allReadings.observe(this, Observer {
                // Keep the cached copy of the readings up to date.
                readingDataList = it
            })
            // The listener only writes to Room, and readingDataList changes only through the
            // observer above.
            setDailyReadingSnapshotListener()
        } catch (e: Exception) {
            Log.d("XYZ", "daily reading fragment initRecyclerView error: $e")
        }
    }

    private fun setDailyReadingSnapshotListener() {
        // Firestore calls the listener once with the current collection and again after each
        // change. Every call carries all of the collection's documents, so every document is
        // applied again each time; a null snapshot is skipped.
        dailyReadingsListenerRegistration = db.collection("daily_readings")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {

                    val documents = snapshot.documents
                    Log.d("XYZ", "documents.count(): ${documents.count()}")

                    // Each document has its own try, so one that fails a cast or conversion is
                    // logged and the rest of that snapshot is still applied.
                    documents.forEach {
                        try {

                            val readingData = it.data
                            if (readingData != null) {
                                // If the data has no oneTimeDailyReading map, or holds some other
                                // type under that key, this cast throws and the catch skips the
                                // document.
                                val oneTimeReadingData = readingData["oneTimeDailyReading"] as HashMap<*, *>

                                // featured and markedToDelete default to false when their key is
                                // absent, so a document without them is inserted and is not
                                // featured.
                                val featured = if (oneTimeReadingData.containsKey("featured")) {
                                    oneTimeReadingData["featured"] as Boolean
                                } else {
                                    false
                                }

                                val markedToDelete = if (oneTimeReadingData.containsKey("markedToDelete")) {
                                    oneTimeReadingData["markedToDelete"] as Boolean
                                } else {
                                    false
                                }

                                // The nullable cast lets a reading with no claimed time pass
                                // through as null.
                                val timeStampClaimedTime = oneTimeReadingData["timeStampClaimedTime"] as Timestamp?



                                if (markedToDelete) {
                                    // The full entity is built from the document's fields before
                                    // it is passed to deleteReading. If timeStampCreationTime,
                                    // cardTitleArray or claimed is missing or of the wrong type,
                                    // the cast throws and that document is not deleted.
                                    val readingToDelete: UserThreeCardReading = UserThreeCardReading(
                                        documentId = it.id,
                                        timeStampCreationTime = oneTimeReadingData["timeStampCreationTime"] as Timestamp,
                                        timeStampClaimedTime = timeStampClaimedTime,
                                        creatorId = oneTimeReadingData["creatorId"].toString(),
                                        title = oneTimeReadingData["title"].toString(),
                                        cardTitleArray = oneTimeReadingData["cardTitleArray"] as ArrayList<String>,
                                        reading = oneTimeReadingData["reading"].toString(),
                                        readingCharCount = oneTimeReadingData["readingCharCount"].toString().toInt(),
                                        claimed = oneTimeReadingData["claimed"] as Boolean,
                                        ownerId = oneTimeReadingData["ownerId"].toString(),
                                        featured = featured
                                    )

                                    roomViewModel.deleteReading(readingToDelete)

                                    Log.d("XYZ", "Deleting reading from room DB: ${readingToDelete.title}")

                                } else {

                                    // Arguments follow the same order as the named ones above.
                                    // readingCharCount goes through toString().toInt(): a stored
                                    // Long 42 becomes 42, but a Double 42.0 gives "42.0", which
                                    // throws and skips the document. Absent text fields become the
                                    // string "null".
                                    roomViewModel.insert(
                                        UserThreeCardReading(
                                            it.id,
                                            oneTimeReadingData["timeStampCreationTime"] as Timestamp,
                                            timeStampClaimedTime,
                                            oneTimeReadingData["creatorId"].toString(),
                                            oneTimeReadingData["title"].toString(),
                                            oneTimeReadingData["cardTitleArray"] as ArrayList<String>,
                                            oneTimeReadingData["reading"].toString(),
                                            oneTimeReadingData["readingCharCount"].toString().toInt(),
                                            oneTimeReadingData["claimed"] as Boolean,
                                            oneTimeReadingData["ownerId"].toString(),
                                            featured
                                        )
                                    )
                                }
                            }
                        } catch(e: Exception) {
                            // Failures are only logged, and Room keeps whatever it held for that
                            // document until a later snapshot parses.
                            Log.d("XYZ", "setDailyReadingSnapshotListener error: $e")
                        }
                    }
                }
            }
    }

    override fun onDestroy() {
        // The listener is added in onCreate, so each activity instance removes its own.
        dailyReadingsListenerRegistration?.remove()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        // Check auth on Activity start
        val user = auth.currentUser
        // When auth has no user, such as after the session expired, the cached currentUser is
        // cleared too and the menu is rebuilt to offer sign in.
        if (user != null) {
            // A signed-in user is only recorded here; the menu reflects currentUser whenever it is
            // next built.
            currentUser = user
        } else {
            currentUser = null
            invalidateOptionsMenu()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)

        // Show or hide the correct option based on whether the user has authenticated
        if (currentUser != null) {
            menu.findItem(R.id.action_sign_in).isVisible = false
            menu.findItem(R.id.action_sign_out).isVisible = true
        } else {
            menu.findItem(R.id.action_sign_in).isVisible = true
            menu.findItem(R.id.action_sign_out).isVisible = false
        }
        // Returning true lets the menu be displayed.
        return true
    }

    // Login and logout actions
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_sign_in -> {
                // On the first sign-in attempt a dialog explains why to sign in, and its button
                // clears the flag so later attempts go straight to launchSignIn. Dismissing the
                // dialog any other way leaves the flag set and starts no sign in.
                if (prefs.getPrefFirstSignIn()) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle(resources.getString(R.string.why_sign_in_title_text))
                        .setMessage(resources.getString(R.string.why_sign_in_message_text))
                        .setPositiveButton(resources.getString(R.string.why_sign_in_button_text)) { dialog, which ->
                            prefs.setPrefFirstSignIn(false)
                            dialog.dismiss()
                            launchSignIn()
                        }
                        .show()
                } else {
                    launchSignIn()
                }
            }
            R.id.action_sign_out -> {
                // sign out
                FirebaseAuth.getInstance().signOut()
                // Clearing the shared user at once lets the menu rebuilt below offer sign in
                // without waiting for onStart.
                currentUser = null
                Toast.makeText(
                    this,
                    "Sign out complete",
                    Toast.LENGTH_SHORT
                ).show()
                invalidateOptionsMenu()
            }
        }
        // Every item, handled here or not, is also passed to the base class, and its return value
        // is used.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens FirebaseUI's sign-in screen with the email and Google providers in LoginTheme; the
     * outcome comes back to onActivityResult under RC_SIGN_IN.
     */
    private fun launchSignIn() {
        // Choose authentication providers
        val providers = arrayListOf(
            AuthUI.IdpConfig.EmailBuilder().build(),
            AuthUI.IdpConfig.GoogleBuilder().build()
        )


        // Create and launch sign-in intent
        startActivityForResult(
            AuthUI.getInstance()
                .createSignInIntentBuilder()
                .setAvailableProviders(providers)
                .setTheme(R.style.LoginTheme)
                .build(),
            RC_SIGN_IN
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)

            // On RESULT_OK the user is read from FirebaseAuth rather than from the response, and
            // the menu is rebuilt only when a user is present.
            if (resultCode == Activity.RESULT_OK) {
                // Successfully signed in
                val auth = FirebaseAuth.getInstance()
                auth.currentUser?.let {
                    currentUser = it
                    invalidateOptionsMenu()
                    Log.d("XYZ", "Sign in success! currentUser.displayName: ${currentUser?.displayName}")
                }
            } else if (response != null) {
                // Sign in failed. A null response means the user cancelled the sign in flow.
                Log.d("XYZ", "Sign in failed: ${response.error?.errorCode}")
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)
        // navigateUp opens the drawer on top-level destinations or pops the back stack; only when
        // it returns false does the base class handle Up.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

}
