package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.Query
import java.text.SimpleDateFormat
import java.util.Date

class QueryAnswersRecyclerAdapter(
    val data: ArrayList<Query>,
    private val context: Context,
    private val fromGallery: Boolean = false,
    val clickListener: (Query) -> Boolean
) : RecyclerView.Adapter<QueryAnswersRecyclerAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userQueryTitle: TextView = view.findViewById(R.id.query_answers_item_textView_query_title)
        val userQueryTimeAnswered: TextView = view.findViewById(R.id.query_answers_item_textView_time_answered)
        /**
         * Nullable because findViewById returns null when the inflated layout lacks this view.
         */
        val userQueryTimeCreated: TextView? = view.findViewById(R.id.query_answers_item_textView_time_created)

        init {
            // The whole row is clickable, and the row is looked up by the holder's position when
            // clicked; a holder with no position (its row being removed, or not laid out yet)
            // ignores the tap.
            view.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                clickListener(data[adapterPosition])
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): QueryAnswersRecyclerAdapter.ViewHolder {
        // The layout depends only on fromGallery and viewType is unused, so every holder of this
        // adapter shares one layout.
        val view: View = when(fromGallery) {

            true -> {
                LayoutInflater.from(context).inflate(
                    R.layout.item_view_submitted_query_answers_layout, parent, false
                )
            }
            false -> {
                LayoutInflater.from(context).inflate(
                    R.layout.item_view_query_answers_layout, parent, false
                )
            }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: QueryAnswersRecyclerAdapter.ViewHolder, position: Int) {
        // the creation time is only shown outside the gallery
        if (!fromGallery) {
            holder.userQueryTimeCreated?.let {
                val userQueryTimeCreatedDate = data[position].createdTimestamp.toDate()
                it.text = "Created: ${getTimestampToDate(userQueryTimeCreatedDate)}"
            }
        }
        // With no answer timestamp the answered text is cleared, so a recycled holder does not keep
        // another query's time.
        data[position].queryAnswer.answeredTimestamp?.let {
            val answeredTime = it.toDate()
            holder.userQueryTimeAnswered.text = "Answered: ${getTimestampToDate(answeredTime)}"
        } ?: run { holder.userQueryTimeAnswered.text = "" }
        holder.userQueryTitle.text = data[position].questionText
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    // Falls back to "xx" if the date cannot be formatted
    private fun getTimestampToDate(date: Date): String {
        var returnDate = "xx"
        try {
            // Default locale, e.g. "03/07/24 4:05 PM". A fresh instance each call because
            // SimpleDateFormat is not thread-safe.
            val simpleDateFormat = SimpleDateFormat("MM/dd/yy h:mm a")
            returnDate = simpleDateFormat.format(date)
        } catch (e: Exception) {
        }
        return returnDate
    }
}
