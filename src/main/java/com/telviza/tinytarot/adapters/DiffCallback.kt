/*
 * Gives DiffUtil the same rules for lists of three-card draws as
 * AddOneTimeDailyReadingDiffCallback: identical card objects mark the same row, and matching
 * titles mark unchanged contents.
 */
package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.TarotCard

internal class DiffCallback(private val oldList: List<Triple<TarotCard, TarotCard, TarotCard>>,
                            private val newList: List<Triple<TarotCard, TarotCard, TarotCard>>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Cards are compared position by position, so the same three cards in a different order
        // make a different item.
        return oldList[oldItemPosition].first === newList[newItemPosition].first &&
                oldList[oldItemPosition].second === newList[newItemPosition].second &&
                oldList[oldItemPosition].third === newList[newItemPosition].third
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Only titles are checked, so a change in any other TarotCard field, such as imageId, does
        // not trigger a rebind.
        return oldList[oldItemPosition].first.title == newList[newItemPosition].first.title &&
                oldList[oldItemPosition].second.title == newList[newItemPosition].second.title &&
                oldList[oldItemPosition].third.title == newList[newItemPosition].third.title
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
