package com.telviza.tinytarot.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.OneTimeDailyReading
import java.text.SimpleDateFormat
import java.util.Date

class DailyReadingFragmentRecyclerAdapter(
	private val data: ArrayList<OneTimeDailyReading>,
	private val context: Context,
	private val clickListener: (OneTimeDailyReading) -> Boolean
) :
	RecyclerView.Adapter<DailyReadingFragmentRecyclerAdapter.ViewHolder>() {

	/**
	 * The diff reads data as the old list, so it runs before clear(). datas must not be the same
	 * list as data, or both would be emptied.
	 */
	fun swap(datas: ArrayList<OneTimeDailyReading>) {
		val diffResult =
			DiffUtil.calculateDiff(DailyReadingFragmentDiffCallback(data, datas))

		data.clear()
		data.addAll(datas)

		diffResult.dispatchUpdatesTo(this)
	}

	inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
		val dailyReadingFragmentTimeSubmittedTextView: TextView =
			view.findViewById(R.id.daily_reading_fragment_textView_time_submitted)
		val dailyReadingFragmentReadingTitleTextView: TextView =
			view.findViewById(R.id.daily_reading_fragment_textView_reading_title)
		val dailyReadingFragmentReadingCharacterCountTextView: TextView =
			view.findViewById(R.id.daily_reading_fragment_textView_reading_character_count)

		init {
			view.setOnClickListener {
				// The item is looked up at click time, so clicks follow positions shifted by swap;
				// a row that swap removed has no position and ignores the tap.
				// The Boolean returned by clickListener is ignored.
				if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
				clickListener(data[adapterPosition])
			}
		}

	}

	// Generate new views (invoked by the layout manager)
	override fun onCreateViewHolder(
		parent: ViewGroup,
		viewType: Int
	): ViewHolder {
		val view =
			LayoutInflater.from(context)
				.inflate(R.layout.item_view_daily_reading_fragment, parent, false)

		return ViewHolder(view)
	}

	// Replace the contents of a view (invoked by the layout manager)
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {

		val date = data[position].timeStampCreationTime.toDate()
		val formattedDate = getTimestampToDate(date)

		holder.dailyReadingFragmentTimeSubmittedTextView.text = " $formattedDate"
		holder.dailyReadingFragmentReadingTitleTextView.text = data[position].title
		holder.dailyReadingFragmentReadingCharacterCountTextView.text =
			" ${data[position].readingCharCount} characters"

	}

	// Return the size of your dataset (invoked by the layout manager)
	override fun getItemCount(): Int {
		return data.size
	}

	private fun getTimestampToDate(date: Date): String {
		// This value is shown if formatting throws.
		var dateToReturn = "xx"
		try {
			// Month first, a two-digit year and a 12-hour clock with AM/PM, using the default
			// locale and time zone. A new formatter is built on each call.
			val format = SimpleDateFormat("MM/dd/yy h:mm a")
			dateToReturn = format.format(date)
		} catch (e: Exception) {
		}
		return dateToReturn
	}


}
