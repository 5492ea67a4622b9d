/*
 * Compares two lists of OneTimeDailyReading for DiffUtil, matching rows by their title and reading
 * text.
 */
package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.OneTimeDailyReading

internal class DailyReadingFragmentDiffCallback(
    private val oldList: ArrayList<OneTimeDailyReading>,
    private val newList: ArrayList<OneTimeDailyReading>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity and contents use the same title-and-reading test, so any item DiffUtil matches
        // is always unchanged. An edited reading appears as a remove plus an insert, and other
        // fields, such as the timestamp or character count, are never compared.
        return oldList[oldItemPosition].title ==
                newList[newItemPosition].title &&
                oldList[oldItemPosition].reading ==
                newList[newItemPosition].reading
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].title ==
                newList[newItemPosition].title &&
                oldList[oldItemPosition].reading ==
                newList[newItemPosition].reading
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
