/*
 * Shows each three-card reading as a row with its submission time, title and character count, and
 * passes taps on the row's claim button to the caller's listener. Binding and clicks both read
 * rows from the shared `data` list by position, so changes to that list need to be reported to the
 * adapter for positions to keep matching rows.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.entities.UserThreeCardReading
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date

class FeaturedDailyReadingRecyclerAdapter(
    val data: ArrayList<UserThreeCardReading>,
    private val context: Context,
    val clickListener: (UserThreeCardReading) -> Boolean
) : RecyclerView.Adapter<FeaturedDailyReadingRecyclerAdapter.ViewHolder>() {
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dailyReadingFragmentTimeSubmittedTextView: TextView =
            view.findViewById(R.id.featured_daily_reading_textView_time_submitted)
        val dailyReadingFragmentReadingTitleTextView: TextView =
            view.findViewById(R.id.featured_daily_reading_textView_reading_title)
        val dailyReadingFragmentReadingCharacterCountTextView: TextView =
            view.findViewById(R.id.featured_daily_reading_textView_reading_character_count)
        /**
         * Private because it is only used to attach the click listener in init.
         */
        private val featuredReadingButtonClaim: MaterialButton = view.findViewById(R.id.featured_daily_reading_button_claim)

        init {
            // Set once per holder, so the row is looked up by the holder's position at click time,
            // not at bind time; a holder with no position ignores the tap. The listener's Boolean
            // result is ignored.
            featuredReadingButtonClaim.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener(data[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): FeaturedDailyReadingRecyclerAdapter.ViewHolder {
        // Passing the parent with attach set to false gives the row the parent's layout params
        // while leaving RecyclerView to attach it.
        val view = LayoutInflater.from(context).inflate(
            R.layout.item_view_featured_daily_reading_layout,
            parent, false
        )
        return ViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: FeaturedDailyReadingRecyclerAdapter.ViewHolder,
        position: Int
    ) {
        val timestampDate: Date = data[position].timeStampCreationTime.toDate()
        val timestamp = getTimestampToDate(timestampDate)
        // The time and the count both get a leading space, so they sit apart from the text beside
        // them in the layout.
        holder.dailyReadingFragmentTimeSubmittedTextView.text = " $timestamp"
        holder.dailyReadingFragmentReadingTitleTextView.text = data[position].title
        holder.dailyReadingFragmentReadingCharacterCountTextView.text = " ${data[position].readingCharCount} characters"
    }

    override fun getItemCount(): Int {
        // The count follows the list's current size, so an empty list shows no rows.
        return data.count()
    }

    // Falls back to "xx" if the date cannot be formatted
    private fun getTimestampToDate(date: Date): String {
        var returnDate = "xx"
        try {
            // Gives two-digit month/day/year, then a 12-hour time with no leading zero and an
            // AM/PM marker, using the device's default locale; a new formatter is built on each
            // call.
            val simpleDateFormat = SimpleDateFormat("MM/dd/yy h:mm a")
            returnDate = simpleDateFormat.format(date)
        } catch (e: Exception) {
        }
        return returnDate
    }
}
