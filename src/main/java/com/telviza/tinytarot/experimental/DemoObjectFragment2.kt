/*
 * Lists the user's non-featured three-card readings created before today, newest first, from the
 * list held on MainActivity, and opens a detail dialog when one is tapped. onViewCreated builds
 * the adapter and card factory before initRecyclerView attaches the list. The cached readings are
 * then filtered to earlier calendar days, sorted by creation time in descending order, stripped of
 * featured entries and submitted. A tap converts the entity into a OneTimeDailyReading, with cards
 * resolved from its titles, and shows it in a dialog owned by this fragment.
 */
package com.telviza.tinytarot.experimental

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.MainActivity
import com.telviza.tinytarot.R
import com.telviza.tinytarot.adapters.RoomUserThreeCardReadingsAdapter
import com.telviza.tinytarot.dialogs.DailyReadingDisplayDialogFragment
import com.telviza.tinytarot.entities.UserThreeCardReading
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.OneTimeDailyReading
import java.util.Calendar
import kotlin.collections.emptyList
import org.joda.time.DateTime
import org.joda.time.DateTimeComparator

class DemoObjectFragment2 : Fragment() {
    /**
     * Assigned in onViewCreated; each row click is forwarded to onListItemClicked.
     */
    private lateinit var roomAdapter: RoomUserThreeCardReadingsAdapter
    /**
     * Created once a Context is available, and used only when a row is tapped to turn card titles
     * into cards.
     */
    private lateinit var tarotCardFactory: TarotCardFactory

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The last two arguments ensure LayoutParams are inflated properly.
        return inflater.inflate(R.layout.fragment_collection_object_experiment2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter must exist before initRecyclerView, which attaches and submits to it;
        // reading an unset lateinit property would throw.
        roomAdapter =
            RoomUserThreeCardReadingsAdapter { userThreeCardReading: UserThreeCardReading ->
                onListItemClicked(userThreeCardReading)
            }
        this.tarotCardFactory = TarotCardFactory(requireContext())
        this.initRecyclerView(view)
    }

    private fun initRecyclerView(view: View) {
        // A snapshot taken at view creation; this fragment does not refresh when the shared list
        // changes later.
        val readingList = MainActivity.readingDataList
        // This provisional empty state uses the whole cache; getPastReadingsAndSubmitList replaces
        // it with the state of the filtered list.
        toggleEmptyDataView(
            isEmpty = readingList.isEmpty(),
            view = view
        )

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view_daily_reading_experiment_2)
        recyclerView.adapter = roomAdapter
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext())
        this.getPastReadingsAndSubmitList(readingList)
    }

    private fun getPastReadingsAndSubmitList(userThreeCardReadingList: List<UserThreeCardReading>) {
        val pastList = mutableListOf<UserThreeCardReading>()
        // Both this time and each reading's time go through DateTime(Date), so they are compared
        // in the same default time zone.
        val date = Calendar.getInstance().time
        val todayTimeStamp = DateTime(date)

        for (reading in userThreeCardReadingList) {
            val createdDate = reading.timeStampCreationTime.toDate()
            val readingTimeStamp = DateTime(createdDate)
            // A negative result means the reading's calendar day is before today, whatever the
            // time of day. A reading from 23:30 yesterday is kept at 08:00 today, while one from
            // 00:05 today gives 0 and is left out.
            val comparisonResult =
                DateTimeComparator.getDateOnlyInstance().compare(readingTimeStamp, todayTimeStamp)
            if (comparisonResult < 0) {
                pastList.add(reading)
            }
        }
        // Lists of zero or one reading skip the sort. Larger lists go newest first; for example,
        // readings from the 3rd, 1st and 2nd end up as 3rd, 2nd, 1st.
        if (pastList.size > 1) {
            pastList.sortByDescending { it.timeStampCreationTime }
        }
        // Removing featured readings keeps the sorted order, because the filter appends in input
        // order.
        val shownList = this.removeFeaturedReadingsFromList(pastList)
        // The empty message follows the list shown, not the whole cache.
        toggleEmptyDataView(isEmpty = shownList.isEmpty(), view = requireView())
        this.roomAdapter.submitList(shownList)
    }

    /**
     * Builds a new list of the readings whose featured flag is false. Any exception in the loop is
     * logged and yields an empty list, which then makes the empty message visible.
     */
    private fun removeFeaturedReadingsFromList(userThreeCardReadingList: List<UserThreeCardReading>) : List<UserThreeCardReading> {
        val notFeaturedList = mutableListOf<UserThreeCardReading>()
        try {
            for (reading in userThreeCardReadingList) {
                if (!reading.featured) {
                    notFeaturedList.add(reading)
                }
            }
            return notFeaturedList
        } catch (e: Exception) {
            Log.d("XYZ", "removeFeaturedReadingsFromList error: $e")
        }
        return emptyList()
    }

    /**
     * Returns true after requesting the dialog, for every tapped reading.
     */
    private fun onListItemClicked(userThreeCardReading: UserThreeCardReading): Boolean {
        // A null title array gives null cards, but the dialog still opens with the rest of the
        // fields.
        val cardTitleArray = userThreeCardReading.cardTitleArray
        val cardTriple = if (cardTitleArray != null) {
            this.tarotCardFactory.getThreeCardsByTitle(cardTitleArray)
        } else {
            null
        }

        // Every entity field is copied unchanged; cards is the only field computed here.
        val reading = OneTimeDailyReading(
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
            featured = userThreeCardReading.featured,
        )

        // Dismissing the dialog calls onDailyReadingDisplayDialogDismiss, which does nothing
        // beyond returning true.
        val dialog = DailyReadingDisplayDialogFragment(
            oneTimeDailyReading = reading,
            dismissListener = {
                this.onDailyReadingDisplayDialogDismiss()
            }
        )

        // Using childFragmentManager makes the dialog a child of this fragment.
        dialog.show(this.childFragmentManager, "DailyReadingDisplayDialogFragment")
        return true
    }

    private fun onDailyReadingDisplayDialogDismiss(): Boolean {
        return true
    }

    private fun toggleEmptyDataView(isEmpty: Boolean, view: View) {
        // Looked up in the view passed in, so this works both before and after requireView() is
        // available. GONE hides the message and frees its layout space when rows exist.
        val textView = view.findViewById<TextView>(R.id.empty_daily_readings_text_view)
        if (isEmpty) {
            textView.visibility = View.VISIBLE
        } else if (!isEmpty) {
            textView.visibility = View.GONE
        }
    }
}
