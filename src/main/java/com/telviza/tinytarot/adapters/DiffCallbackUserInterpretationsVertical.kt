/*
 * Compares two lists of Interpretation for DiffUtil using each item's meaning and viewCount.
 */
package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.Interpretation

internal class DiffCallbackUserInterpretationsVertical(
    private val oldList: ArrayList<Interpretation>,
    private val newList: ArrayList<Interpretation>
) :
    DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // meaning is matched by reference (===) here but by equality in areContentsTheSame, so an
        // equal meaning held in a different object counts as a new item. Because viewCount is also
        // part of identity, a count update shows as a remove plus an insert rather than a rebind.
        return oldList[oldItemPosition].meaning === newList[newItemPosition].meaning &&
                oldList[oldItemPosition].viewCount == newList[newItemPosition].viewCount
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].meaning == newList[newItemPosition].meaning &&
                oldList[oldItemPosition].viewCount == newList[newItemPosition].viewCount
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
