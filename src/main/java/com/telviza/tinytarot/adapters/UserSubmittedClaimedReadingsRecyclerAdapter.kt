package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.OneTimeDailyReading
import java.text.SimpleDateFormat
import java.util.Date

/**
 * There is no swap here; the list is held by reference, so a caller that changes it must notify
 * the adapter itself.
 */
class UserSubmittedClaimedReadingsRecyclerAdapter(// get the class that is sent to us and raw data list
        val data: ArrayList<OneTimeDailyReading>,
        private val context: Context,
        // add a lambda to the list item, so, when clicked, we get access to the object data
        // that contains information about the userReading
        val clickListener: ((OneTimeDailyReading) -> Boolean)
) : RecyclerView.Adapter<UserSubmittedClaimedReadingsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_view_user_submitted_claimed_readings_layout, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val timeStampToDate = data[position].timeStampCreationTime.toDate()

        val formatWithDate = getTimestampToDate(timeStampToDate)

        holder.submittedReadingsTextViewReadingTitle.text = data[position].title

        // Shows "Created: " and the formatted time, or "Created: xx" if formatting threw.
        holder.submittedReadingsTextViewTimeSubmitted.text = "Created: $formatWithDate"

    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Formats as two-digit month/day/year, unpadded 12-hour hour, minutes and AM/PM, using the
     * default locale and time zone.
     */
    private fun getTimestampToDate(date: Date): String {

        val onlyDate: String = try {
            // get date object of type date and format it to only show month day year and hours and minutes
            val format = SimpleDateFormat("MM/dd/yy h:mm a")
            // format the data object date to MM/dd/Y
            format.format(date)
        } catch (e: Exception) {
            // return date with 'xx' for parsing error
            "xx"
        }
        return onlyDate
    }


    /**
     *  view holder class is an inner class so it can access the enclosing adapter's
     *  data and click listener
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Looked up once per holder rather than on every bind.
         */
        val submittedReadingsTextViewReadingTitle: TextView = view.findViewById(R.id.item_user_submitted_readings_textView_reading_title)
        val submittedReadingsTextViewTimeSubmitted: TextView = view.findViewById(R.id.item_user_submitted_readings_textView_time_submitted)

        init {
            // The whole row is clickable; the reading is fetched at click time from the current
            // position (a holder with none ignores the tap), and the lambda's Boolean result is
            // ignored.
            view.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener(data[adapterPosition])
            }
        }

    }


}
