package com.telviza.tinytarot

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.SetOptions
import com.telviza.tinytarot.abstract_.FirestoreQueryAnswerInProgress
import com.telviza.tinytarot.adapters.AddOneTimeDailyReadingCardDrawRecyclerAdapter
import com.telviza.tinytarot.objects.Query
import com.telviza.tinytarot.objects.QueryAnswer
import com.telviza.tinytarot.ui.queries.UserQueriesFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class QueriesTest : ScreenSteps() {

    private val title = R.id.query_answer_dialog_TextInputLayout_reading_title
    private val reading = R.id.query_answer_dialog_TextInputLayout_card_reading

    private fun Fragment.listedQueries() = texts(requireView().findViewById(R.id.recycler_view_user_queries_fragment))

    private fun Fragment.answerFirst(): Fragment {
        clickRow(R.id.recycler_view_user_queries_fragment, buttonId = R.id.user_queries_fragment_item_button_do_reading)
        return dialog("QueryAnswerDialogFragment")!!
    }

    // The list of unanswered queries; the FAB adds one of my own.
    @Test fun queriesListUnansweredAndAddOne() {
        val me = signIn()
        putQuery("q1", "Will it rain?")
        putQuery("q2", "My answered question", querentId = me.uid, readerId = "reader")
        val screen = launch().open(R.id.nav_user_queries)
        assertEquals(listOf("Will it rain?"), screen.listedQueries().filter { it.endsWith("?") || it.endsWith("question") })
        assertEquals(View.GONE, screen.visibility(R.id.empty_queries_fragment_card_view))

        screen.click(R.id.fab_add_new_user_query)
        val add = screen.dialog("UserAddQueryDialogFragment")!!
        add.type(R.id.user_add_query_dialog_editText, "Shall I move house?")
        add.click(R.id.user_add_query_dialog_button_submit)

        val mine = storedAll("user_queries").single { it.at("query.querentId") == me.uid && it.at("query.answered") == false }
        assertEquals("Shall I move house?", mine.at("query.questionText"))
        assertNull(screen.dialog("UserAddQueryDialogFragment"))
        assertTrue("Shall I move house?" in screen.listedQueries())
    }

    // A second tap while the query is being stored adds nothing more, and Cancel before it completes is safe.
    @Test fun addQueryStoresOnceWhenTappedTwiceThenCancelled() {
        signIn()
        val screen = launch().open(R.id.nav_user_queries)
        screen.click(R.id.fab_add_new_user_query)
        val add = screen.dialog("UserAddQueryDialogFragment")!!
        add.type(R.id.user_add_query_dialog_editText, "Shall I move house?")
        add.tapTwiceThenCancel(R.id.user_add_query_dialog_button_submit, R.id.user_add_query_dialog_button_cancel)
        assertEquals(1, storedAll("user_queries").size)
    }

    // The list is built again for a recreated view, as on coming back to the screen.
    @Test fun queriesListShowsAgainAfterComingBack() {
        putQuery("q1", "Will it rain?")
        val activity = launch()
        val screen = activity.open(R.id.nav_user_queries)
        activity.open(R.id.nav_settings)
        activity.findNavController(R.id.nav_host_fragment).popBackStack()
        idle()
        assertEquals(listOf("Will it rain?"), screen.listedQueries().filter { it.endsWith("?") })
    }

    // A list that loads after the user left the screen is dropped.
    @Test fun queriesLeftBeforeTheListLoadsDoNotCrash() {
        launch().openAndLeaveBeforeItsDataArrives(R.id.nav_user_queries)
    }

    // A tap on add before the list has loaded is ignored; once it has, the dialog opens.
    @Test fun addTappedBeforeTheListLoadsIsIgnored() {
        signIn()
        val activity = launch()
        activity.findNavController(R.id.nav_host_fragment).navigate(R.id.nav_user_queries)
        val fm = activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager
        fm.executePendingTransactions()
        val screen = fm.fragments.first() as UserQueriesFragment
        // Runs the auth listener's first call, which comes before the list's answer.
        repeat(50) { if (screen.currentUser == null) shadowOf(Looper.getMainLooper()).runOneTask() }
        screen.click(R.id.fab_add_new_user_query)
        assertNull(screen.dialog("UserAddQueryDialogFragment"))
        screen.click(R.id.fab_add_new_user_query)
        assertTrue(screen.dialog("UserAddQueryDialogFragment") != null)
    }

    // Answering marks the query in progress, draws three cards, checks the fields and stores the answer;
    // Cancel clears the mark.
    @Test fun answeringAQueryStoresTheAnswer() {
        val me = signIn("b@x.org")
        putQuery("q1", "Will it rain?", querentId = "asker")
        val screen = launch().open(R.id.nav_user_queries)

        screen.answerFirst()
        assertEquals(true, stored("user_queries", "q1").at("query.answerInProgress"))
        screen.dialog("QueryAnswerDialogFragment")!!.click(R.id.query_answer_dialog_button_cancel)
        assertNull(screen.dialog("QueryAnswerDialogFragment"))
        assertEquals(false, stored("user_queries", "q1").at("query.answerInProgress"))

        val row = screen.requireView().findViewById<RecyclerView>(R.id.recycler_view_user_queries_fragment)
            .findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.user_queries_fragment_item_button_do_reading)
        val answer = screen.answerFirst()
        assertTrue("Will it rain?" in texts(answer.requireView()))
        val cards = (answer.requireView().findViewById<RecyclerView>(R.id.recycler_view_query_answer_dialog_card_horizontal)
            .adapter as AddOneTimeDailyReadingCardDrawRecyclerAdapter).data.single().toList().map { it.title }
        assertEquals(3, cards.distinct().size)

        answer.click(R.id.query_answer_dialog_button_submit)
        assertEquals("Please add a title", answer.error(title))
        assertEquals("Please add a reading", answer.error(reading))
        answer.type(title, "Clouds")
        answer.type(reading, "Bring an umbrella")
        answer.click(R.id.query_answer_dialog_button_submit)

        val q = stored("user_queries", "q1")
        assertEquals(true, q.at("query.answered"))
        assertEquals(me.uid, q.at("query.queryAnswer.readerId"))
        assertEquals("Clouds", q.at("query.queryAnswer.readingTitle"))
        assertEquals("Bring an umbrella", q.at("query.queryAnswer.readingText"))
        assertEquals(cards, q.at("query.queryAnswer.cardTitleArray"))
        assertNull(screen.dialog("QueryAnswerDialogFragment"))
        assertEquals(View.VISIBLE, screen.visibility(R.id.empty_queries_fragment_card_view))
        // A tap on the row that the reload just removed (still animating out) does nothing.
        row.performClick()
        idle()
        assertNull(screen.dialog("QueryAnswerDialogFragment"))
    }

    // The flag counts while set within 5 whole minutes; missing fields or an old flag report false.
    @Test fun answerInProgressExpiresAfterFiveWholeMinutes() {
        val now = System.currentTimeMillis()
        fun inProgress(id: String, fields: Map<String, Any>): Boolean? {
            db.collection("user_queries").document(id).set(hashMapOf("query" to fields), SetOptions.merge())
            var result: Boolean? = null
            object : FirestoreQueryAnswerInProgress(db) {
                override fun onUpdateQueryAnswerInProgressSuccess() {}
                override fun onReturnIsAnswerInProgress(isAnswerInProgress: Boolean) { result = isAnswerInProgress }
            }.checkIfQueryAnswerInProgress(Query(id, "asker", "?", Timestamp.now(), queryAnswer = QueryAnswer()))
            idle()
            return result
        }
        fun flagSet(msAgo: Long, flag: Boolean = true) =
            mapOf("answerInProgress" to flag, "answerInProgressSetTimestamp" to Timestamp(Date(now - msAgo)))

        assertEquals(true, inProgress("a", flagSet(0)))
        assertEquals(true, inProgress("b", flagSet(5 * 60_000L + 50_000)))
        assertEquals(false, inProgress("c", flagSet(6 * 60_000L + 5_000)))
        assertEquals(false, inProgress("d", flagSet(0, flag = false)))
        assertEquals(false, inProgress("e", mapOf("answerInProgress" to true)))
        assertEquals(false, inProgress("f", mapOf("questionText" to "?")))
    }

    // Someone else answering right now keeps the dialog closed.
    @Test fun queryBeingAnsweredByAnotherUserDoesNotOpen() {
        signIn()
        putQuery("q1", "Will it rain?")
        db.collection("user_queries").document("q1").update("query.answerInProgress", true,
            "query.answerInProgressSetTimestamp", Timestamp.now())
        val screen = launch().open(R.id.nav_user_queries)
        screen.clickRow(R.id.recycler_view_user_queries_fragment, buttonId = R.id.user_queries_fragment_item_button_do_reading)
        assertNull(screen.dialog("QueryAnswerDialogFragment"))
        assertTrue(texts(screen.requireActivity().window.decorView).any { it.startsWith("Another user is answering") })
    }

    // One active unanswered query per user.
    @Test fun userWithAnUnansweredQueryCannotAddAnother() {
        val me = signIn()
        putQuery("q1", "My open question", querentId = me.uid)
        val screen = launch().open(R.id.nav_user_queries)
        screen.click(R.id.fab_add_new_user_query)
        assertNull(screen.dialog("UserAddQueryDialogFragment"))
        assertTrue(texts(screen.requireActivity().window.decorView).any { it.startsWith("You already have an active unanswered query") })
        assertEquals(1, storedAll("user_queries").size)
    }

    // Bad words win over empty fields, and each check sets or clears both fields' errors.
    @Test fun answerDialogChecksBadWordsBeforeEmptyFields() {
        signIn()
        putQuery("q1", "Will it rain?")
        val answer = launch().open(R.id.nav_user_queries).answerFirst()
        answer.type(title, "Oh SHIT")
        answer.click(R.id.query_answer_dialog_button_submit)
        assertEquals("Please don't use bad words", answer.error(title))
        assertNull(answer.error(reading))

        answer.type(title, "Fine")
        answer.click(R.id.query_answer_dialog_button_submit)
        assertNull(answer.error(title))
        assertEquals("Please add a reading", answer.error(reading))
        assertEquals(false, stored("user_queries", "q1").at("query.answered"))
    }
}
