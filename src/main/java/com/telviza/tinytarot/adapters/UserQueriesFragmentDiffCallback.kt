/*
 * Tells DiffUtil how two query lists line up, treating a query as identified by its question text
 * together with its querent id.
 */
package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.Query

/**
 * Computes the difference between an old and a new list of queries
 */
internal class UserQueriesFragmentDiffCallback(private val oldList: ArrayList<Query>,
                                               private val newList: ArrayList<Query>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    /**
     * For example, old ("Love?", u1) and new ("Love?", u2) are different items, so that row is
     * removed and inserted rather than updated.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].questionText == newList[newItemPosition].questionText
                && oldList[oldItemPosition].querentId == newList[newItemPosition].querentId
    }

    /**
     * These are the same fields as above, so matched rows never count as changed. Edits to other
     * fields do not refresh a row.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].questionText == newList[newItemPosition].questionText
                && oldList[oldItemPosition].querentId == newList[newItemPosition].querentId
    }

    /**
     * Keeps DiffUtil's default null payload.
     */
    override fun getChangePayload(oldPosition: Int, newPosition: Int): Any? {
        return super.getChangePayload(oldPosition, newPosition)
    }
}
