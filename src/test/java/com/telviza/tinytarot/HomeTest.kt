/*
 * Works the Home screen through MainActivity as a user would. launch optionally sets the
 * deck-chosen pref and signs in before building the activity; drawSpread presses and holds the
 * focus animation, releases it, then pick taps three cards in the picker; reveal taps the big
 * cards that turn the spread over. Time moves two ways: tick advances the main looper's clock for
 * animations and posted delays, while Thread.sleep is used where the picker's throttle reads the
 * wall clock. Results are read back from views, toasts, the two fragment managers and Firestore
 * collections named by card-title slug.
 */
package com.telviza.tinytarot

import android.content.Context
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.telviza.tinytarot.adapters.AddOneTimeDailyReadingCardDrawRecyclerAdapter
import com.telviza.tinytarot.adapters.SelectCardsRecyclerAdapter
import com.telviza.tinytarot.dialogs.AddOneTimeDailyReadingDialogFragment
import com.telviza.tinytarot.dialogs.FocusIntentionDialogFragment
import com.telviza.tinytarot.dialogs.SelectDeckDialogFragment
import com.telviza.tinytarot.dialogs.UserAddInterpretationDialogFragment
import com.telviza.tinytarot.experimental.SelectCardsFragment
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.objects.TarotCard
import com.telviza.tinytarot.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Home screen: deck choice, the draw, the match, saving a reading, own interpretations. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /**
     * Application context; Prefs and TarotCardFactory are built from it.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getInstance again instead of keeping an instance taken when the
     * test object was built.
     */
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Set by launch; v, text and home need it, and the recreation test assigns it itself.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = resetProcessState()

    // ---- helpers ----

    private fun tick(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * deckChosen defaults to true so the first-run deck dialog is skipped; the pref and sign-in
     * are set before the activity is built.
     */
    private fun launch(signedIn: Boolean = false, deckChosen: Boolean = true) {
        if (deckChosen) Prefs(ctx).setPrefDeckSelected(true)
        if (signedIn) FirebaseAuth.getInstance().signInWithEmailForStandIn("a@x.org")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 100 ms lets startup work posted to the main looper run.
        tick(100)
    }

    /**
     * Home is the first child of the nav host, which is the primary navigation fragment; the !!
     * fails the test if navigation has not been set up.
     */
    private fun home(): Fragment =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()

    /**
     * Generic so each call site picks the view type; dialog contents live in their own window,
     * which is why dialogs are searched through requireView().
     */
    private fun <T : View> v(id: Int): T = activity.findViewById(id)

    private fun text(id: Int) = v<TextView>(id).text.toString()

    /**
     * A single MotionEvent at (10, 10) with down and event time 0; idle() then runs whatever the
     * touch posted.
     */
    private fun touch(view: View, action: Int) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0)).also { idle() }

    /**
     * Turns a title into a collection name, e.g. "Two of Cups" becomes "two_of_cups"; Locale.US
     * keeps the lowercasing free of the device locale.
     */
    private fun slug(title: String) = title.lowercase(Locale.US).replace(" ", "_")

    /**
     * The get is started, then drained, so task.result is complete; the !! fails if any document
     * has no data.
     */
    private fun docs(collection: String): List<Map<String, Any>> {
        val task = db.collection(collection).get()
        idle()
        return task.result!!.documents.map { it.data!! }
    }

    /**
     * single() requires exactly one document in the card's collection, the aggregate one, and its
     * all_interpretations list is returned.
     */
    private fun aggregate(title: String) =
        docs(slug(title)).single()["all_interpretations"] as List<*>

    /**
     * Same nesting as addDailyReading; readingCharCount 14 is the length of "Seeded reading".
     */
    private fun seedReading(title: String, cards: List<String>) {
        db.collection("daily_readings").add(mapOf("oneTimeDailyReading" to mapOf(
            "timeStampCreationTime" to Timestamp(Date()), "creatorId" to "someone", "title" to title,
            "cardTitleArray" to cards, "reading" to "Seeded reading", "readingCharCount" to 14,
            "claimed" to false)))
        idle()
    }

    /** Holds and lets go of the deck, then picks the cards with these titles (or the first three shown). */
    private fun drawSpread(titles: List<String>? = null): List<TarotCard> {
        // Holding for 1000 ms lets the shuffle stage run; the release then swaps in the picker.
        val animation = v<View>(R.id.fragment_focus_intention_animation)
        touch(animation, MotionEvent.ACTION_DOWN)
        tick(1000)
        touch(animation, MotionEvent.ACTION_UP)
        return pick(titles)
    }

    /**
     * With titles null the first card shown is taken on each pass, relying on every accepted pick
     * removing its card from the list.
     */
    private fun pick(titles: List<String>?): List<TarotCard> {
        val rv = v<RecyclerView>(R.id.fragment_recycler_view_select_cards)
        val deck = (rv.adapter as SelectCardsRecyclerAdapter).data
        return (0..2).map { i ->
            val card = if (titles == null) deck[0] else deck.first { it.title == titles[i] }
            // A view holder exists only for a laid-out position, so the list is scrolled and
            // ticked before the holder is looked up.
            val pos = deck.indexOf(card)
            rv.scrollToPosition(pos)
            tick(400) // lays the picker out
            Thread.sleep(310) // CodeThrottle drops picks closer than 300 ms on the wall clock
            rv.findViewHolderForAdapterPosition(pos)!!.itemView
                .findViewById<View>(R.id.item_select_cards_card_view_main_seekins).performClick()
            tick(400)
            card
        }
    }

    /**
     * Slots count from 1: reveal(1) taps big_card1.
     */
    private fun reveal(vararg slots: Int) = slots.forEach {
        v<View>(listOf(R.id.big_card1_image_view, R.id.big_card2_image_view, R.id.big_card3_image_view)[it - 1]).performClick()
        tick(400)
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    private fun type(layout: TextInputLayout, s: String) = layout.editText!!.setText(s)

    /** Signed in, the add-interpretation dialog for the Sun, shown as tag "interp"; returns its view. */
    private fun openInterpretationDialogForSun(): View {
        launch(signedIn = true)
        val card = TarotCardFactory(ctx).getThreeCardsByTitle(arrayListOf("Sun", "Moon", "Star")).first
        // Shown on the activity's fragment manager, not Home's child manager, so it is found there
        // by tag.
        UserAddInterpretationDialogFragment(card).show(activity.supportFragmentManager, "interp")
        tick(400)
        return activity.supportFragmentManager.findFragmentByTag("interp")!!.requireView()
    }

    // ---- what Home does ----

    @Test
    fun job4_firstRunDialogPicksDeck_andSettingsSwitchesIt() {
        // Without the deck pref, Home shows SelectDeckDialogFragment in its child manager; tapping
        // the tiny card closes it, sets the pref and leaves the prefix empty.
        launch(deckChosen = false)
        val dialog = home().childFragmentManager.findFragmentByTag("SelectDeckDialogFragment") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.select_a_deck_tiny_material_card_view).performClick()
        tick(400)
        assertNull(home().childFragmentManager.findFragmentByTag("SelectDeckDialogFragment"))
        assertTrue(Prefs(ctx).getPrefDeckSelected())
        assertEquals("", Prefs(ctx).getPrefDeckPrefix())
        // The picker now shows the tiny deck's card backs.
        val item = v<RecyclerView>(R.id.fragment_recycler_view_select_cards).getChildAt(0)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.item_select_cards_card_view_main_tiny).visibility)

        // Settings shows the stored choice checked; tapping seekins swaps both checks and stores
        // "seekins_" at once, with no tick needed.
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_settings)
        tick(400)
        val seekins = v<MaterialCardView>(R.id.settings_fragment_select_a_deck_seekins_material_card_view)
        val tiny = v<MaterialCardView>(R.id.settings_fragment_select_a_deck_tiny_material_card_view)
        assertTrue(tiny.isChecked)
        assertFalse(seekins.isChecked)
        seekins.performClick()
        assertTrue(seekins.isChecked)
        assertFalse(tiny.isChecked)
        assertEquals("seekins_", Prefs(ctx).getPrefDeckPrefix())
    }

    @Test
    fun job5_shuffleCutPickDealRevealRefresh() {
        // The factory order serves as the unshuffled reference.
        val factoryDeck = TarotCardFactory(ctx).generateTarotCardDeck(arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords))
        // Every card's aggregate gets one entry "Meaning of <title>", so any drawn card has a
        // known interpretation text.
        factoryDeck.forEach {
            db.collection(slug(it.title)).document("aggregate").update("all_interpretations",
                listOf(mapOf("userId" to "u", "viewCount" to 0, "meaning" to "Meaning of ${it.title}")))
        }
        launch()
        val title = v<TextView>(R.id.fragment_focus_intention_dialog_text_view_title)
        val animation = v<View>(R.id.fragment_focus_intention_animation)
        val cutCard = v<View>(R.id.fragment_focus_intention_dialog_swipe_to_cut_deck_card)
        // deck is the adapter's own list, so the later checks see the shuffle and the cut applied
        // to it.
        val deck = (v<RecyclerView>(R.id.fragment_recycler_view_select_cards).adapter as SelectCardsRecyclerAdapter).data
        // The refresh button stays hidden until three cards are picked.
        assertEquals(View.INVISIBLE, v<View>(R.id.fab_refresh).visibility)

        touch(animation, MotionEvent.ACTION_DOWN)
        assertTrue(title.text.startsWith("Shuffling the deck"))
        // The shuffle happens on the press itself, before any time passes.
        assertNotEquals(factoryDeck.map { it.title }, deck.map { it.title })
        tick(1000)
        assertEquals(View.VISIBLE, cutCard.visibility)
        cutCard.performClick()
        // The snapshot is taken after the cut tap but before the tick, so it still holds the order
        // before the cut.
        val beforeCut = ArrayList(deck)
        tick(1000)
        assertTrue(title.text.startsWith("Cutting the deck"))
        // The cut moves the first 40 cards behind the rest: index 40 becomes index 0, and index 0
        // lands 40 places from the end.
        assertEquals(beforeCut.drop(40) + beforeCut.take(40), deck)
        touch(animation, MotionEvent.ACTION_UP)
        // Releasing swaps the focus panel for the picker.
        assertEquals(View.VISIBLE, v<View>(R.id.fragment_select_cards_linear_main).visibility)
        assertEquals(View.INVISIBLE, v<View>(R.id.fragment_focus_deck_linear_main).visibility)

        val picks = pick(null)
        assertEquals(View.VISIBLE, v<View>(R.id.fab_refresh).visibility)
        // Each Triple holds one slot's card container, title view and interpretation view.
        val slots = listOf(
            Triple(R.id.fragment_card_reading_1_main_card, R.id.fragment_card_reading_1_title, R.id.fragment_card_reading_1_interpretation),
            Triple(R.id.fragment_card_reading_2_main_card, R.id.fragment_card_reading_2_title, R.id.fragment_card_reading_2_interpretation),
            Triple(R.id.fragment_card_reading_3_main_card, R.id.fragment_card_reading_3_title, R.id.fragment_card_reading_3_interpretation))
        val infos = listOf(R.id.fragment_card_reading_1_submission_info, R.id.fragment_card_reading_2_submission_info, R.id.fragment_card_reading_3_submission_info)
        val bigCards = listOf(R.id.big_card1_image_view, R.id.big_card2_image_view, R.id.big_card3_image_view)
        slots.forEach { assertEquals(View.INVISIBLE, v<View>(it.first).visibility) }
        // Slot order fixes the positions: slot 1 is Past, 2 Present, 3 Future.
        listOf("Past", "Present", "Future").forEachIndexed { i, position ->
            reveal(i + 1)
            // createdFromResId checks that the big card shows the picked card's imageId resource.
            assertEquals(picks[i].imageId, shadowOf(v<ImageView>(bigCards[i]).drawable).createdFromResId)
            assertEquals(View.VISIBLE, v<View>(slots[i].first).visibility)
            assertEquals(picks[i].title, text(slots[i].second))
            assertEquals("Meaning of ${picks[i].title}", text(slots[i].third))
            assertEquals(position, text(infos[i]))
        }
        // The add-reading panel appears once all three cards are revealed.
        assertEquals(View.VISIBLE, v<View>(R.id.fragment_add_reading_for_spread_linear_layout_main).visibility)

        // Refresh must hide the button and the slots, clear every big card, show the picker and
        // the focus panel again, and keep the same titles in the deck, compared sorted since the
        // order changed.
        v<View>(R.id.fab_refresh).performClick()
        tick(400)
        assertEquals(View.INVISIBLE, v<View>(R.id.fab_refresh).visibility)
        slots.forEach { assertEquals(View.INVISIBLE, v<View>(it.first).visibility) }
        bigCards.forEach { assertNull(v<ImageView>(it).drawable) }
        val picker = home().childFragmentManager.fragments.filterIsInstance<SelectCardsFragment>().single()
        assertFalse(picker.isHidden)
        assertEquals(View.VISIBLE, v<View>(R.id.fragment_focus_deck_linear_main).visibility)
        assertEquals(factoryDeck.map { it.title }.sorted(), deck.map { it.title }.sorted())
        // A second draw after refresh must work the same way.
        drawSpread()
        assertEquals(View.VISIBLE, v<View>(R.id.fab_refresh).visibility)
    }

    @Test
    fun recreation_homeComesBackWithOneDeckDialogAndAWorkingSpread() {
        // A rotation or a restored process recreates the activity from its fragments' saved state.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tick(100)
        controller.recreate()
        // recreate() builds a new activity instance, so the field must be reassigned.
        activity = controller.get()
        tick(100)
        // single() fails on zero or two dialogs, so recreation must neither lose nor duplicate it.
        home().childFragmentManager.fragments.filterIsInstance<SelectDeckDialogFragment>().single()
            .requireView().findViewById<View>(R.id.select_a_deck_seekins_material_card_view).performClick()
        tick(400)
        val picks = drawSpread()
        reveal(1, 2, 3)
        assertEquals(picks[2].title, text(R.id.fragment_card_reading_3_title))
        assertEquals(View.VISIBLE, v<View>(R.id.fragment_add_reading_for_spread_linear_layout_main).visibility)
    }

    @Test
    fun job6_savedReadingSharingTwoCardsIsFound_andViewOpensIt() {
        // The seeded reading shares Sun and Moon with the draw Moon, Star, Sun, in a different
        // order.
        seedReading("Found me", listOf("Sun", "Moon", "Tower"))
        launch()
        drawSpread(listOf("Moon", "Star", "Sun"))
        // After two reveals only Moon is shared, so nothing is found; the third reveal adds Sun,
        // making two shared cards, and the banner shows.
        reveal(1, 2)
        assertEquals(View.GONE, v<View>(R.id.reading_found_card_view).visibility)
        reveal(3)
        assertEquals(View.VISIBLE, v<View>(R.id.reading_found_card_view).visibility)
        // The view button opens DailyReadingDisplayDialogFragment in Home's child manager with the
        // seeded title and text.
        v<View>(R.id.reading_found_view_button).performClick()
        tick(400)
        val dialog = home().childFragmentManager.findFragmentByTag("DailyReadingDisplayDialogFragment") as DialogFragment
        assertEquals("Found me", dialog.requireView().findViewById<TextView>(R.id.one_time_daily_reading_display_title).text.toString())
        assertEquals("Seeded reading", dialog.requireView().findViewById<TextView>(R.id.one_time_daily_reading_display_reading).text.toString())
    }

    @Test
    fun job7_addReadingForSpreadStoresTheDrawnCards() {
        launch(signedIn = true)
        val picks = drawSpread()
        reveal(1, 2, 3)
        v<View>(R.id.fragment_reading_add_for_spread_home_button).performClick()
        tick(400)
        val dialog = home().childFragmentManager.findFragmentByTag("AddOneTimeDailyReadingDialogFragment") as DialogFragment
        val view = dialog.requireView()
        val adapter = view.findViewById<RecyclerView>(R.id.recycler_view_add_one_time_daily_reading_card_horizontal).adapter
        // The dialog's card list holds exactly one Triple: the three picks in pick order.
        assertEquals(Triple(picks[0], picks[1], picks[2]), (adapter as AddOneTimeDailyReadingCardDrawRecyclerAdapter).data.single())
        type(view.findViewById(R.id.add_one_time_daily_reading_TextInputLayout_title), "My spread")
        type(view.findViewById(R.id.add_one_time_daily_reading_TextInputLayout_card_reading), "Good things ahead")
        // Submitting stores title, reading, cardTitleArray in pick order and the uid as creatorId,
        // then shows a toast and dismisses the dialog.
        view.findViewById<View>(R.id.add_one_time_daily_reading_dialog_button_submit).performClick()
        tick(400)

        val stored = docs("daily_readings").single()["oneTimeDailyReading"] as Map<*, *>
        assertEquals("My spread", stored["title"])
        assertEquals("Good things ahead", stored["reading"])
        assertEquals(picks.map { it.title }, stored["cardTitleArray"])
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, stored["creatorId"])
        assertEquals("Reading successfully added!", ShadowToast.getTextOfLatestToast())
        assertNull(home().childFragmentManager.findFragmentByTag("AddOneTimeDailyReadingDialogFragment"))
    }

    @Test
    fun job8_ownInterpretationIsAppendedToCardAndUser() {
        launch(signedIn = true)
        // Index 1 is the second pick, so its interpretation button is card2's.
        val card = drawSpread()[1]
        reveal(2)
        v<View>(R.id.fragment_user_add_card2_interpretation_button).performClick()
        tick(400)
        // This dialog goes to the activity's fragment manager, unlike the add-reading dialog in
        // Home's child manager.
        val dialog = activity.supportFragmentManager.findFragmentByTag("UserAddInterpretationDialogFragment") as DialogFragment
        val view = dialog.requireView()
        assertEquals(card.title, view.findViewById<TextView>(R.id.user_add_interpretation_dialog_card_title).text.toString())
        type(view.findViewById(R.id.user_add_interpretation_dialog_editText), "A fresh start")
        view.findViewById<View>(R.id.user_add_interpretation_dialog_button_submit).performClick()
        tick(400)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // viewCount reads back as 0L because Firestore stores whole numbers as 64-bit.
        val entry = mapOf("userId" to uid, "viewCount" to 0L, "meaning" to "A fresh start")
        // The same entry must land in the card's aggregate and in the user's map under the card's
        // slug.
        assertEquals(listOf(entry), aggregate(card.title))
        val user = db.collection("users").document(uid).get().also { idle() }.result!!.data!!
        assertEquals(mapOf(slug(card.title) to listOf(entry)), user["user_aggregate_interpretations"])
        assertNull(activity.supportFragmentManager.findFragmentByTag("UserAddInterpretationDialogFragment"))
    }

    // ---- the rules it rests on ----

    @Test
    fun match_oneSharedCardIsNoMatch() {
        // Only Sun is shared with the draw below, one card short of a match.
        seedReading("Not me", listOf("Sun", "Tower", "Star"))
        launch()
        drawSpread(listOf("Sun", "Moon", "Fool"))
        reveal(1, 2, 3)
        assertEquals(View.GONE, v<View>(R.id.reading_found_card_view).visibility)
    }

    @Test
    fun picksMadeBeforeTheReadingsArriveKeepTheirCards() {
        launch()
        // The readings fetch has not returned yet: the field holds what a new Home holds.
        val readings = HomeFragment::class.java.getDeclaredField("userReadingsData").apply { isAccessible = true }
        // The throwaway HomeFragment is only read for its initial field value and never attached.
        readings.set(home(), readings.get(HomeFragment()))
        val picks = drawSpread()
        reveal(1, 2, 3)
        val titles = listOf(R.id.fragment_card_reading_1_title, R.id.fragment_card_reading_2_title, R.id.fragment_card_reading_3_title)
        // The titles must follow pick order even with no readings loaded.
        assertEquals(picks.map { it.title }, titles.map { text(it) })
    }

    @Test
    fun pickerWorksAgainAfterComingBackToHome() {
        launch()
        // Leaving for Settings and coming back rebuilds Home's view, so the picker must be wired
        // again.
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_settings)
        tick(400)
        activity.findNavController(R.id.nav_host_fragment).popBackStack()
        tick(400)
        drawSpread()
        assertEquals(View.VISIBLE, v<View>(R.id.fab_refresh).visibility)
    }

    @Test
    fun picker_picksCloserThan300msApartAreDropped() {
        launch()
        val animation = v<View>(R.id.fragment_focus_intention_animation)
        // Press and release with no hold; the picker is used right after.
        touch(animation, MotionEvent.ACTION_DOWN)
        touch(animation, MotionEvent.ACTION_UP)
        val rv = v<RecyclerView>(R.id.fragment_recycler_view_select_cards)
        tick(400)
        Thread.sleep(310) // the throttle reads the wall clock from the adapter's creation
        rv.getChildAt(0).findViewById<View>(R.id.item_select_cards_card_view_main_seekins).performClick()
        rv.getChildAt(1).findViewById<View>(R.id.item_select_cards_card_view_main_seekins).performClick()
        // 77 items left means only the first of the two quick taps took a card.
        assertEquals(77, rv.adapter!!.itemCount)
    }

    @Test
    fun addReadingDialog_badWordsWinOverEmpty_eachErrorSetAndCleared() {
        launch(signedIn = true)
        // Built directly and shown on the activity's manager under tag "add"; its lambda returns
        // true.
        AddOneTimeDailyReadingDialogFragment(null, false) { true }.show(activity.supportFragmentManager, "add")
        tick(400)
        val view = activity.supportFragmentManager.findFragmentByTag("add")!!.requireView()
        val title = view.findViewById<TextInputLayout>(R.id.add_one_time_daily_reading_TextInputLayout_title)
        val reading = view.findViewById<TextInputLayout>(R.id.add_one_time_daily_reading_TextInputLayout_card_reading)
        // Returns both fields' error texts after each try, so it also shows an earlier error is
        // cleared once its field passes.
        fun submit(t: String, r: String): Pair<String?, String?> {
            type(title, t); type(reading, r)
            view.findViewById<View>(R.id.add_one_time_daily_reading_dialog_button_submit).performClick()
            tick(400)
            return title.error?.toString() to reading.error?.toString()
        }
        // Bad words in the title win: the empty reading gets no error of its own.
        assertEquals("Please don't use bad words" to null, submit("Holy SHIT", ""))
        // Here the empty title gets no error, since the bad-word check on the reading is reported
        // instead.
        assertEquals(null to "Please don't use bad words", submit("", "a dick move"))
        // A reading of only whitespace counts as empty.
        assertEquals(null to "Please add a reading", submit("Fine", " "))
        assertEquals("Please add a title" to null, submit("", "Fine"))
        // No failed try may write a reading.
        assertTrue(docs("daily_readings").isEmpty())
    }

    @Test
    fun interpretationDialog_badWordsOrBlankSendNothing() {
        val view = openInterpretationDialogForSun()
        val input = view.findViewById<TextInputLayout>(R.id.user_add_interpretation_dialog_editText)
        val submit = view.findViewById<View>(R.id.user_add_interpretation_dialog_button_submit)
        type(input, "what a bitch")
        submit.performClick()
        tick(400)
        // A bad word sets the error text and sends nothing.
        assertEquals("Bad words detected.", input.error.toString())
        // Blank input clears the error yet still sends nothing, and the dialog stays added.
        type(input, "   ")
        submit.performClick()
        tick(400)
        assertNull(input.error)
        assertTrue(aggregate("Sun").isEmpty())
        assertTrue(activity.supportFragmentManager.findFragmentByTag("interp")!!.isAdded)
    }

    // Two taps, then cancel before the write completes: the entry is stored once and nothing crashes.
    @Test
    fun interpretationDialog_cancelWhileSavingKeepsTheEntry() {
        val view = openInterpretationDialogForSun()
        type(view.findViewById(R.id.user_add_interpretation_dialog_editText), "A fresh start")
        val submit = view.findViewById<View>(R.id.user_add_interpretation_dialog_button_submit)
        // Submit may disable itself after the first tap, so the second tap happens only while it
        // is still enabled.
        repeat(2) { if (submit.isEnabled) submit.performClick() }
        view.findViewById<View>(R.id.user_add_interpretation_dialog_button_cancel).performClick()
        tick(400)
        assertEquals(1, aggregate("Sun").size)
    }

    // The unwired focus dialog in query mode: back while holding stops its timer with the dialog.
    @Test
    fun focusDialog_backWhileHoldingStopsTheTimer() {
        launch()
        val deck = TarotCardFactory(ctx).generateTarotCardDeck(arrayListOf(Suit.Wands))
        var returned = 0
        // Query mode with a question and a one-suit deck; returned counts how often the callback
        // runs.
        val dialog = FocusIntentionDialogFragment(true, "Will it rain?", deck) { returned++; true }
        dialog.show(activity.supportFragmentManager, "focus")
        tick(400)
        // Pressing and holding starts the timer before the dialog is cancelled.
        touch(dialog.requireView().findViewById(R.id.focus_intention_animation), MotionEvent.ACTION_DOWN)
        tick(1000)
        dialog.dialog!!.cancel()
        tick(3000)
        // One call after a further 3000 ms shows the timer did not call back again after the
        // cancel.
        assertEquals(1, returned)
        assertNull(activity.supportFragmentManager.findFragmentByTag("focus"))
    }

    @Test
    fun signedOut_homeButtonsAskToSignIn() {
        // Signed out, so both Home buttons below must answer with a toast.
        launch()
        drawSpread()
        reveal(1, 2, 3)
        v<View>(R.id.fragment_reading_add_for_spread_home_button).performClick()
        tick(400)
        assertEquals("Please sign in to create readings", ShadowToast.getTextOfLatestToast())
        v<View>(R.id.fragment_user_add_card1_interpretation_button).performClick()
        tick(400)
        assertEquals("Please sign in to add your own card interpretations", ShadowToast.getTextOfLatestToast())
        // Neither Home's child manager nor the activity's manager may hold a dialog.
        assertTrue(home().childFragmentManager.fragments.none { it is DialogFragment })
        assertTrue(activity.supportFragmentManager.fragments.none { it is DialogFragment })
    }
}
