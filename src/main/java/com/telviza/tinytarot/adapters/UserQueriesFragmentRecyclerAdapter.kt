package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.Query
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The list passed in is held by reference, not copied, and swap rewrites it in place.
 */
class UserQueriesFragmentRecyclerAdapter(val data: ArrayList<Query>,
                                         private val context: Context,
                                         // add a lambda to the list item, so, when clicked, we get access to the object data,
                                         // in this case the query data
                                         val clickListener: ((Query) -> Boolean))
    : RecyclerView.Adapter<UserQueriesFragmentRecyclerAdapter.ViewHolder>() {

    // swap the list, computing the difference between the old and the new list
    fun swap(datas: ArrayList<Query>) {
        // create a diff callback

        val diffCallback = UserQueriesFragmentDiffCallback(this.data, datas)
        // Must run while this.data still holds the old items; the callback reads this same list,
        // so this has to come before the clear.
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        // override items in the old list(our diff lit) with new list item
        this.data.clear()
        this.data.addAll(datas)
        // this is where the recycler view gets notified of the changes
        diffResult.dispatchUpdatesTo(this)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_view_user_queries_fragment, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val timeStampToDate = data[position].createdTimestamp.toDate()

        val formatWithDate = getTimestampToDate(timeStampToDate)

        // The formatted date is shown after one leading space.
        holder.userQueryTimeSubmitted.text = " $formatWithDate"
        holder.userQueryTitle.text = data[position].questionText
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Two-digit month/day/year, then the hour on a 12-hour clock without padding, minutes and an
     * AM/PM marker, in the default locale and time zone. Any exception gives "xx" in place of the
     * date.
     */
    private fun getTimestampToDate(date: Date): String {

        val onlyDate: String
        // A new formatter on each call, so no SimpleDateFormat instance is shared between calls.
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
        val userQueryTitle: TextView
        val userQueryTimeSubmitted: TextView
        private val buttonDoReading: MaterialButton

        init {
            // Views are looked up once per holder, so binding only sets text.
            userQueryTitle = view.findViewById(R.id.user_queries_fragment_item_textView_query_title)
            userQueryTimeSubmitted = view.findViewById(R.id.user_queries_fragment_item_textView_time_submitted)
            buttonDoReading = view.findViewById(R.id.user_queries_fragment_item_button_do_reading)
            // The query is looked up at click time from the holder's current position, so it
            // follows moves made by swap (a row that swap removed has no position and ignores the
            // tap); the Boolean the lambda returns is ignored.
            buttonDoReading.setOnClickListener {
                if (adapterPosition != RecyclerView.NO_POSITION) clickListener(data[adapterPosition])
            }
        }
    }
}
