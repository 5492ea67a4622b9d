/*
 * Shows each Interpretation's meaning as a row in a RecyclerView, using the list passed to the
 * constructor as its backing store. swap is the only way to change the rows. It computes a diff
 * against the new list, refills that same ArrayList in place, then sends the per-row changes to
 * the RecyclerView. Because the list is refilled rather than replaced, any other holder of that
 * reference sees the new contents.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.Interpretation

class UserInterpretationsVerticalRecyclerAdapter(// get the class that is sent to us and raw data list
        private val data: ArrayList<Interpretation>,
        private val context: Context
) : RecyclerView.Adapter<UserInterpretationsVerticalRecyclerAdapter.ViewHolder>() {

    fun swap(datas: ArrayList<Interpretation>) {
        // The diff is built before data is cleared, while data still holds the rows currently on
        // screen.
        val diffCallback = DiffCallbackUserInterpretationsVertical(data, datas)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        this.data.clear()
        this.data.addAll(datas)
        // This runs only after data holds the new items, so the RecyclerView's item count matches
        // the new list.
        diffResult.dispatchUpdatesTo(this)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context)
                .inflate(R.layout.item_view_user_interpretations_vertical, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.userInterpretationsVerticalReadingInterpretation.text = data[position].meaning

    }

    override fun getItemCount(): Int {
        return data.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The view is looked up once per holder, so binding a row only sets its text.
         */
        val userInterpretationsVerticalReadingInterpretation = view.findViewById<TextView>(R.id.user_interpretations_vertical_reading_interpretation)

    }


}
