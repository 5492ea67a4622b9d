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
 * Context comes first here, unlike the claimed-readings adapter. The list is held by reference and
 * there is no swap, so callers notify after changing it.
 */
class UserSubmittedReadingsRecyclerAdapter(private val context: Context,
                                           val data: ArrayList<OneTimeDailyReading>,
                                           // add a lambda to the list item, so, when clicked, we get access to the object data,
                                           // in this case 'OneTIme Daily' reading data
                                           val clickListener: ((OneTimeDailyReading) -> Boolean)) : RecyclerView.Adapter<UserSubmittedReadingsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // This layout is looked up with the same view ids as the claimed-readings layout, so it
        // has to define them too.
        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_view_user_submitted_readings_layout, parent, false)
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

    private fun getTimestampToDate(date: Date): String {

        val onlyDate: String
        // A fresh SimpleDateFormat per call; the pattern gives two-digit month/day/year, unpadded
        // 12-hour hour, minutes and AM/PM.
        onlyDate = try {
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

    // handle button click listener lambda list item views
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val submittedReadingsTextViewReadingTitle: TextView = view.findViewById(R.id.item_user_submitted_readings_textView_reading_title)
        val submittedReadingsTextViewTimeSubmitted: TextView = view.findViewById(R.id.item_user_submitted_readings_textView_time_submitted)

        init {
            // The tapped row's reading is read at click time by current position; the Boolean the
            // lambda returns is unused. A holder with no position ignores the tap.
            view.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener(data[adapterPosition])
            }
        }

    }
}
