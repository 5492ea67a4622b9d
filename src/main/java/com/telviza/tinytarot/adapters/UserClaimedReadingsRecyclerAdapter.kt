/*
 * Lists the readings a user has claimed, one row per entry in data, showing each reading's title
 * and its claim time. The time text is built from the reading's Firebase Timestamp by
 * getTimestampToDate. Tapping a row passes that row's reading to clickListener.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.OneTimeDailyReading
import com.google.firebase.Timestamp

class UserClaimedReadingsRecyclerAdapter(
    private val context: Context,
    val data: ArrayList<OneTimeDailyReading>,
    val clickListener: (OneTimeDailyReading) -> Boolean
) : RecyclerView.Adapter<UserClaimedReadingsRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_view_user_claimed_readings_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // timeStampClaimedTime is nullable, so a reading may have no claim time.
        val timestamp: Timestamp? = data[position].timeStampClaimedTime
        // With no timestamp, the time text is cleared, so a recycled row does not keep another
        // reading's time.
        if (timestamp != null) {
            val date = timestamp.toDate()
            val stringDate = getTimestampToDate(date)
            // The shown text is "Claimed: " followed by month/day/two-digit year and a 12-hour
            // time with an AM/PM marker.
            holder.claimedReadingsTextViewTimeSubmitted.text = "Claimed: $stringDate"
        } else {
            holder.claimedReadingsTextViewTimeSubmitted.text = ""
        }
        holder.claimedReadingsTextViewReadingTitle.text = data[position].title
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private fun getTimestampToDate(date: java.util.Date): String {
        // If formatting throws, the exception is dropped and "xx" is returned, so the row reads
        // "Claimed: xx".
        var stringDate: String = "xx"

        try {
            // A new formatter is built on each call, so no instance is shared between calls; with
            // this constructor it uses the default locale and time zone.
            val dateFormatter = java.text.SimpleDateFormat("MM/dd/yy h:mm a")
            stringDate= dateFormatter.format(date)
        } catch (e: Exception) {
        }
        return stringDate
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val claimedReadingsTextViewReadingTitle: TextView = itemView.findViewById(R.id.item_user_claimed_readings_textView_reading_title)
        val claimedReadingsTextViewTimeSubmitted: TextView = itemView.findViewById(R.id.item_user_claimed_readings_textView_time_submitted)

        init{
            itemView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    // adapterPosition is read at click time, so the reading matches the row's
                    // current place; a holder with no position ignores the tap.
                    if (adapterPosition == RecyclerView.NO_POSITION) return
                    // The Boolean returned by clickListener is not used.
                    clickListener(data[adapterPosition])
                }

            })
        }
    }
}
