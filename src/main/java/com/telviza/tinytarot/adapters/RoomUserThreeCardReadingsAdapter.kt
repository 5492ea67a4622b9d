/*
 * Shows saved three-card readings as a list, one row per UserThreeCardReading. When a new list is
 * submitted, ReadingsComparator lets the ListAdapter decide which rows were added, removed or
 * changed. onCreateViewHolder builds each row through ThreeCardReadingsViewHolder.create, and
 * onBindViewHolder fills in the title, the formatted creation time and the character count. A tap
 * on a row passes that row's reading to the constructor's lambda, and the lambda's Boolean result
 * is ignored.
 */
package com.telviza.tinytarot.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.entities.UserThreeCardReading
import java.text.SimpleDateFormat
import java.util.Date

class RoomUserThreeCardReadingsAdapter(val clickListener: (UserThreeCardReading) -> Boolean) :
    ListAdapter<UserThreeCardReading, RoomUserThreeCardReadingsAdapter.ThreeCardReadingsViewHolder>(
        ReadingsComparator()
    ) {

    /**
     * The click listener captures the item read at bind time, so a tap reports the reading the row
     * was last bound to.
     */
    override fun onBindViewHolder(holder: ThreeCardReadingsViewHolder, position: Int) {
        val current = getItem(position)
        val date = current.timeStampCreationTime.toDate()
        val timeStampCreated = getTimestampToDate(date)
        holder.readingTitle.text = current.title
        holder.readingTimeStampCreated.text = timeStampCreated
        // For example, a readingCharCount of 42 is shown as "42 characters".
        holder.readingCharacterCount.text = "${current.readingCharCount} characters"

        holder.itemView.setOnClickListener {
            clickListener(current)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThreeCardReadingsViewHolder {
        // A failed inflation is logged and tried once more; a second failure is not caught and
        // leaves this method.
        return try {
            ThreeCardReadingsViewHolder.create(parent)
        } catch (e: Exception) {
            Log.d("XYZ", "onCreateViewHolder error: $e")
            ThreeCardReadingsViewHolder.create(parent)
        }
    }

    /**
     * Looks up the three TextViews once per row view, so binding does not search the view tree
     * again.
     */
    class ThreeCardReadingsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val readingTitle: TextView =
            itemView.findViewById(R.id.daily_reading_fragment_textView_reading_title)
        val readingTimeStampCreated: TextView =
            itemView.findViewById(R.id.daily_reading_fragment_textView_time_submitted)
        val readingCharacterCount: TextView =
            itemView.findViewById(R.id.daily_reading_fragment_textView_reading_character_count)

        companion object {
            fun create(parent: ViewGroup): ThreeCardReadingsViewHolder {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_view_daily_reading_fragment, parent, false)
                return ThreeCardReadingsViewHolder(view)
            }
        }
    }

    class ReadingsComparator : DiffUtil.ItemCallback<UserThreeCardReading>() {
        override fun areItemsTheSame(
            oldItem: UserThreeCardReading,
            newItem: UserThreeCardReading
        ): Boolean {
            // The same reading is the same documentId, even when loaded again as a new object.
            return oldItem.documentId == newItem.documentId
        }

        override fun areContentsTheSame(
            oldItem: UserThreeCardReading,
            newItem: UserThreeCardReading
        ): Boolean {
            // Every field is compared, so a change to the title or character count rebinds the row.
            return oldItem == newItem
        }
    }

    /**
     * Uses the default locale and time zone, with month, day and a two-digit year before a 12-hour
     * time, so 14:05 shows as "2:05 PM".
     */
    private fun getTimestampToDate(date: Date): String {
        // This placeholder is returned unchanged if creating the formatter or formatting throws.
        var viewDate = "xx"
        try {
            val df = SimpleDateFormat("MM/dd/yy h:mm a")
            viewDate = df.format(date)
        } catch (exception: Exception) {
            // on failure the placeholder text is shown
        }
        return viewDate
    }
}
