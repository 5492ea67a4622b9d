/*
 * Drives the app under Robolectric against process-wide Firebase and Room state. Each test starts
 * from resetProcessState, seeds the daily_readings collection through addDailyReading, then works
 * an activity, an inline subclass of a Firestore getter or setter, or the Room converters, and
 * checks what lands in Firestore, in MainActivity's companion fields or in the UI. Pending work is
 * drained with idle() or polled with waitFor before each check, so the order is always act, drain,
 * assert. Callback arguments are collected into local lists, so their order shows the order in
 * which results came back.
 */
package com.telviza.tinytarot

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import org.robolectric.RuntimeEnvironment
import com.firebase.ui.auth.KickoffActivity
import com.google.android.material.navigation.NavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.telviza.tinytarot.abstract_.FirestoreCardMeaningGetter
import com.telviza.tinytarot.abstract_.FirestoreOneTimeDailyReadingsGetter
import com.telviza.tinytarot.abstract_.FirestoreReadingClaimSetter
import com.telviza.tinytarot.abstract_.FirestoreUserAddInterpretationSetter
import com.telviza.tinytarot.abstract_.FirestoreUserInterpretationsGetter
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Interpretation
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.listeners.DailyReadingsListener
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.telviza.tinytarot.objects.TarotCard
import com.telviza.tinytarot.room.Converters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Writes a daily reading in the shape the add-reading dialog stores it. */
fun addDailyReading(fields: Map<String, Any?> = emptyMap()): String {
    // Defaults describe an unclaimed reading with three card titles and no owner; readingCharCount
    // 4 is the length of "Text".
    val reading = hashMapOf<String, Any?>(
        "timeStampCreationTime" to Timestamp.now(), "creatorId" to "creator", "title" to "A reading",
        "cardTitleArray" to arrayListOf("Fool", "Sun", "Moon"), "reading" to "Text", "readingCharCount" to 4,
        "claimed" to false, "ownerId" to null
    )
    // Caller fields replace or extend the defaults: mapOf("claimed" to true) flips only claimed
    // and keeps every other default.
    reading.putAll(fields)
    // The reading sits nested under oneTimeDailyReading, which is why later updates use dotted
    // paths such as oneTimeDailyReading.markedToDelete. add() lets Firestore choose the document
    // id.
    val task = FirebaseFirestore.getInstance().collection("daily_readings").add(hashMapOf("oneTimeDailyReading" to reading))
    // task.result is read only after idle() has let the add finish; the returned id is what
    // documentId fields are matched against.
    idle()
    return task.result.id
}

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * Runs resetProcessState before every test, since tests here read and write MainActivity's
     * companion fields and the shared FirebaseFirestore and FirebaseAuth instances.
     */
    @Before
    fun setUp() = resetProcessState()

    /**
     * setup() takes the activity through create, start and resume; idle() then runs the posted
     * main-looper work, so navigation and listeners are in place before any check.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    @Test
    fun startOpensHomeWithToolbarAndSixDrawerDestinations() {
        val activity = launch()
        assertEquals(R.id.nav_home, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
        assertEquals("Home", activity.findViewById<Toolbar>(R.id.toolbar).title.toString())
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        // Item ids are read in menu order, so the comparison fixes both which six entries exist
        // and their order.
        val ids = (0 until menu.size()).map { menu.getItem(it).itemId }
        assertEquals(listOf(R.id.nav_home, R.id.nav_daily_readings, R.id.nav_user_queries,
            R.id.nav_user_interpretations, R.id.nav_user_claimed_readings, R.id.nav_settings), ids)

        // A drawer item opens its screen.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(activity.findViewById<View>(R.id.nav_view), false)
        // performIdentifierAction fires the item as a tap would; idle() lets the navigation finish
        // before the destination is checked.
        menu.performIdentifierAction(R.id.nav_settings, 0)
        idle()
        assertEquals(R.id.nav_settings, activity.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun firstSignInExplainsThenSignsInThroughTheSignInScreenAndSignsOut() {
        val activity = launch()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Nobody is signed in at launch, so sign-in is the visible toolbar action.
        assertTrue(menu.findItem(R.id.action_sign_in).isVisible)

        shadowOf(activity).clickMenuItem(R.id.action_sign_in)
        // The first sign-in shows an explaining AlertDialog instead of going straight to sign-in;
        // ShadowDialog hands back the latest one shown.
        val why = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(why.isShowing)
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the dialog clears the first-sign-in pref, which is what lets the last click in
        // this test skip the dialog.
        assertFalse(Prefs(activity).getPrefFirstSignIn())

        // The sign-in screen is started for a result; it is built from that same intent, and its
        // result is handed back through receiveResult as the system would.
        val request = shadowOf(activity).nextStartedActivityForResult
        val signInScreen = Robolectric.buildActivity(KickoffActivity::class.java, request.intent).setup().get()
        signInScreen.findViewById<EditText>(KickoffActivity.EMAIL_FIELD_ID).setText("reader@example.org")
        signInScreen.findViewById<View>(KickoffActivity.SIGN_IN_BUTTON_ID).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(signInScreen).resultCode)
        shadowOf(activity).receiveResult(request.intent, shadowOf(signInScreen).resultCode, shadowOf(signInScreen).resultIntent)
        idle()
        // After the result is handled, MainActivity.currentUser holds the same uid as
        // FirebaseAuth.
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, MainActivity.currentUser!!.uid)
        assertTrue(menu.findItem(R.id.action_sign_out).isVisible)
        assertFalse(menu.findItem(R.id.action_sign_in).isVisible)

        // Signing out must clear both FirebaseAuth and MainActivity.currentUser, show the toast
        // and bring the sign-in action back.
        shadowOf(activity).clickMenuItem(R.id.action_sign_out)
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(MainActivity.currentUser)
        assertEquals("Sign out complete", ShadowToast.getTextOfLatestToast())
        assertTrue(menu.findItem(R.id.action_sign_in).isVisible)

        // Once explained, sign in goes straight to the sign-in screen.
        shadowOf(activity).clickMenuItem(R.id.action_sign_in)
        // A new request for a result proves the sign-in screen is started again with no dialog in
        // between.
        assertNotNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun dailyReadingsSyncCopiesFirestoreIntoRoomAndMarkedToDeleteRemoves() {
        // A failed Room write ends its coroutine on the main thread: on a phone, a crash.
        val crashes = mutableListOf<Throwable>()
        // The thread's uncaught-exception handler is swapped so a crash from a coroutine is
        // recorded in crashes instead of ending the run; the saved handler is put back after the
        // last sync check.
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        val first = addDailyReading(mapOf("featured" to true))
        // waitFor polls until MainActivity.readingDataList, read back from Room, holds just the
        // seeded document id.
        waitFor { MainActivity.readingDataList.map { it.documentId } == listOf(first) }
        val stored = MainActivity.readingDataList.single()
        assertEquals("A reading", stored.title)
        assertEquals(arrayListOf("Fool", "Sun", "Moon"), stored.cardTitleArray)
        // featured is not among the defaults; it reaches Room only through the extra fields passed
        // in.
        assertTrue(stored.featured)

        // Every snapshot holds every document, so the first one is inserted again with the second.
        val second = addDailyReading()
        // Compared as a set, since the order of the two rows is not fixed once both are written.
        waitFor { MainActivity.readingDataList.map { it.documentId }.toSet() == setOf(first, second) }
        assertFalse(MainActivity.readingDataList.first { it.documentId == second }.featured)

        // The dotted path sets only the nested flag; the sync then drops that row from Room
        // instead of keeping it.
        FirebaseFirestore.getInstance().collection("daily_readings").document(first)
            .update("oneTimeDailyReading.markedToDelete", true)
        waitFor { MainActivity.readingDataList.map { it.documentId } == listOf(second) }
        thread.uncaughtExceptionHandler = handler
        // Checked after the handler is restored, so a failed comparison here leaves the thread's
        // handler as it was.
        assertEquals(listOf<Throwable>(), crashes)

        // A destroyed activity no longer hears the collection.
        controller.pause().stop().destroy()
        // With the log cleared, any "documents.count()" line under tag XYZ could only come from a
        // listener reacting to the add below, which would mean the destroyed activity still
        // listens.
        ShadowLog.clear()
        addDailyReading()
        assertTrue(ShadowLog.getLogsForTag("XYZ").none { it.msg.startsWith("documents.count()") })
    }

    @Test
    fun claimSetterClaimsAnUnclaimedReadingOnce() {
        val context = RuntimeEnvironment.getApplication()
        val id = addDailyReading()
        val results = mutableListOf<Boolean>()
        // The inline subclass stores each onUserClaimSuccess argument in the order the callbacks
        // arrive.
        val setter = object : FirestoreReadingClaimSetter(FirebaseFirestore.getInstance()) {
            override fun onUserClaimSuccess(success: Boolean) { results.add(success) }
        }
        // documentId ties this object to the seeded document; the other fields repeat the
        // defaults.
        val reading = OneTimeDailyReading(documentId = id, timeStampCreationTime = Timestamp.now(),
            creatorId = "creator", title = "A reading", reading = "Text", readingCharCount = 4, claimed = false)
        // The owner's user document exists with underReview false before any claim; merge() keeps
        // any other fields.
        FirebaseFirestore.getInstance().collection("users").document("owner").set(hashMapOf("underReview" to false),
            com.google.firebase.firestore.SetOptions.merge())
        idle()

        // Claims run one after another with idle() between them: the owner gets true, and the
        // other user then finds the reading claimed and gets false.
        setter.updateReadingClaimed("owner", reading, Prefs(context))
        idle()
        setter.updateReadingClaimed("other", reading, Prefs(context))
        idle()
        assertEquals(listOf(true, false), results)
        // Two users who both read a reading as unclaimed: only the first claim is written.
        val raced = reading.copy(documentId = addDailyReading())
        results.clear()
        setter.updateReadingClaimed("owner", raced, Prefs(context))
        setter.updateReadingClaimed("other", raced, Prefs(context))
        // Both claims are queued before idle(), so each starts from an unclaimed reading; the
        // document ends owned by owner, yet the expected list puts the false report first, so
        // callback order here does not follow call order.
        idle()
        assertEquals(listOf(false, true), results)
        val racedDoc = FirebaseFirestore.getInstance().collection("daily_readings").document(raced.documentId!!).get().also { idle() }.result.data!!
        assertEquals("owner", (racedDoc["oneTimeDailyReading"] as Map<*, *>)["ownerId"])
        val doc = FirebaseFirestore.getInstance().collection("daily_readings").document(id).get().also { idle() }.result.data!!
        val stored = doc["oneTimeDailyReading"] as Map<*, *>
        assertEquals(true, stored["claimed"])
        assertEquals("owner", stored["ownerId"])
        // A successful claim also stamps lastClaim as a Timestamp on the user document and stores
        // a non-empty last-claim value in Prefs.
        val user = FirebaseFirestore.getInstance().collection("users").document("owner").get().also { idle() }.result.data!!
        assertTrue(user["lastClaim"] is Timestamp)
        assertTrue(Prefs(context).getPrefLastClaim().isNotEmpty())
    }

    @Test
    fun readingsGetterReportsTheStoredClaimedFlag() {
        // Seeded already claimed by owner, so the same reading should appear in both query
        // results.
        addDailyReading(mapOf("claimed" to true, "ownerId" to "owner", "timeStampClaimedTime" to Timestamp.now()))
        val all = mutableListOf<OneTimeDailyReading>()
        val claimed = mutableListOf<OneTimeDailyReading>()
        val getter = object : FirestoreOneTimeDailyReadingsGetter(FirebaseFirestore.getInstance(), TarotCardFactory(RuntimeEnvironment.getApplication())) {
            override fun onReturnAllOneTimeDailyReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) { all.addAll(oneTimeDailyReadingArrayList) }
            override fun onReturnUserClaimedReadings(oneTimeDailyReadingArrayList: ArrayList<OneTimeDailyReading>) { claimed.addAll(oneTimeDailyReadingArrayList) }
        }
        // Both queries are issued and then drained together; each callback fills its own list.
        getter.getAllOneTimeDailyReadings()
        getter.getUserClaimedReadings("owner")
        idle()
        // One true in each list shows the getter passes the stored claimed flag through and that
        // the owner query finds the reading.
        assertEquals(listOf(true), all.map { it.claimed })
        assertEquals(listOf(true), claimed.map { it.claimed })
    }

    @Test
    fun addInterpretationSetterKeepsConcurrentEntriesAndStartsTheUsersField() {
        val db = FirebaseFirestore.getInstance()
        // The user documents are queued without idle(); the later writes run after them once
        // idle() drains the queue.
        listOf("u1", "u2").forEach { db.collection("users").document(it).set(hashMapOf("underReview" to false), SetOptions.merge()) }
        // first of the returned Triple is the Fool card.
        val fool = TarotCardFactory(RuntimeEnvironment.getApplication()).getThreeCardsByTitle(arrayListOf("Fool", "Sun", "Moon")).first
        val sizes = mutableListOf<Int>()
        val setter = object : FirestoreUserAddInterpretationSetter(db) {
            override fun onUserInterpretationAddSuccess(tarotCard: TarotCard, listSize: Int) { sizes.add(listSize) }
            override fun onUserInterpretationAddFailure() {}
        }
        // Both users add before either write has been heard back.
        setter.addUserInterpretationAggregateToFirestore("u1", fool, Interpretation(viewCount = 0, meaning = "First"))
        setter.addUserInterpretationAggregateToFirestore("u2", fool, Interpretation(viewCount = 0, meaning = "Second"))
        idle()
        assertEquals(listOf(1, 2), sizes)
        // A card's shared entries live in the collection named by its lowercased title, in the
        // document "aggregate".
        val card = db.collection("fool").document("aggregate").get().also { idle() }.result.data!!
        assertEquals(listOf("First", "Second"), (card["all_interpretations"] as List<*>).map { (it as Map<*, *>)["meaning"] })
        val user = db.collection("users").document("u1").get().also { idle() }.result.data!!
        // The user document gets a map keyed by card slug whose entries keep userId; viewCount
        // comes back as 0L because Firestore stores whole numbers as 64-bit.
        assertEquals(mapOf("fool" to listOf(mapOf("userId" to "u1", "viewCount" to 0L, "meaning" to "First"))),
            user["user_aggregate_interpretations"])
    }

    @Test
    fun interpretationGettersSkipDocumentsWithoutTheirField() {
        val db = FirebaseFirestore.getInstance()
        // Fool's document u1 holds an interpretations field, while user u1 holds only underReview
        // and no interpretations map.
        db.collection("fool").document("u1").set(hashMapOf("interpretations" to listOf(hashMapOf("viewCount" to 1, "meaning" to "Leap"))), SetOptions.merge())
        db.collection("users").document("u1").set(hashMapOf("underReview" to false), SetOptions.merge())
        val meanings = mutableListOf<String>()
        object : FirestoreCardMeaningGetter(db) {
            override fun onReturnUserInterpretationList(listOfUserInterpretationObjects: ArrayList<Interpretation>) {
                meanings.addAll(listOfUserInterpretationObjects.map { it.meaning })
            }
        }.getUserInterpretationsByCardTitle("fool")
        // Its callback ignores the result; the call only has to finish inside idle() without
        // throwing on a document missing its field.
        object : FirestoreUserInterpretationsGetter(db) {
            override fun onReturnUserInterpretationsList(mapOfUserCreatedInterpretations: Map<String, ArrayList<Interpretation>>) {}
        }.getAllUserInterpretationsFromFirestore("u1")
        idle()
        assertEquals(listOf("Leap"), meanings)
    }

    @Test
    fun dailyReadingsListenerListsOnlyUnclaimedReadings() {
        val open = addDailyReading()
        addDailyReading(mapOf("claimed" to true))
        // Reading adapterData is the first touch of DailyReadingsListener, and idle() must follow
        // so the listener's first snapshot is handled.
        DailyReadingsListener.adapterData.size // first use registers the listener
        idle()
        // Only the unclaimed reading remains; the claimed one is left out.
        assertEquals(listOf(open), DailyReadingsListener.adapterData.map { it.documentId })
        // cards is built from cardTitleArray, so its first card is titled Fool.
        assertEquals("Fool", DailyReadingsListener.adapterData[0].cards!!.first.title)
    }

    @Test
    fun aggregateUserInterpretationsCollectsTheUsersEntriesFromEveryCard() {
        // The signed-in uid is both the userId in the seeded entries and the id of the user
        // document written later.
        val uid = FirebaseAuth.getInstance().signInWithEmailForStandIn("writer@example.org").uid
        val db = FirebaseFirestore.getInstance()
        fun interpret(card: String, vararg entries: Pair<String, String>) = db.collection(card).document("aggregate")
            .update("all_interpretations", arrayListOf(*entries.map { hashMapOf("userId" to it.first, "viewCount" to 2, "meaning" to it.second) }.toTypedArray()))
        // The Fool entry from someone must not show up in the user's map.
        interpret("fool", uid to "Leap", "someone" to "Other")
        interpret("two_of_cups", uid to "Bond")
        idle()
        // The full four-suit deck is passed so every card's aggregate document is visited.
        val deck = TarotCardFactory(RuntimeEnvironment.getApplication())
            .generateTarotCardDeck(arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords))
        object : FirestoreUserInterpretationsGetter(db) {
            override fun onReturnUserInterpretationsList(mapOfUserCreatedInterpretations: Map<String, ArrayList<Interpretation>>) {}
        }.aggregateUserInterpretations(uid, deck)
        idle()
        val user = db.collection("users").document(uid).get().also { idle() }.result.data!!
        // Only the uid's own entries appear, keyed by card slug and without userId; cards the user
        // never interpreted get no key.
        assertEquals(mapOf("fool" to listOf(mapOf("viewCount" to 2L, "meaning" to "Leap")),
            "two_of_cups" to listOf(mapOf("viewCount" to 2L, "meaning" to "Bond"))), user["user_aggregate_interpretations"])
    }

    @Test
    fun roomConvertersRoundTripListsAndTimestamps() {
        val converters = Converters()
        // The 123 ms part checks that sub-second precision survives the round trip.
        val time = Timestamp(Date(1_700_000_000_123L))
        assertEquals(time, converters.restoreTimestamp(converters.saveTimestamp(time)))
        // A null Timestamp must come back as null.
        assertNull(converters.restoreTimestamp(converters.saveTimestamp(null)))
        // A null element inside the list must survive the round trip in place.
        val list = arrayListOf<String?>("Fool", null, "Sun")
        assertEquals(list, converters.restoreList(converters.saveList(list)))
    }
}
