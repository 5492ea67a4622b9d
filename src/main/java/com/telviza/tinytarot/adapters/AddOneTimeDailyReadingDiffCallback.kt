/*
 * Tells DiffUtil how two lists of three-card draws relate. A row is the same item only when all
 * three cards are the identical TarotCard objects, and its contents are unchanged when the three
 * titles match.
 */
package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.TarotCard

internal class AddOneTimeDailyReadingDiffCallback(
    private val oldList: List<Triple<TarotCard, TarotCard, TarotCard>>, private val newList: List<Triple<TarotCard, TarotCard, TarotCard>>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity (===) is used rather than equality, so a draw rebuilt from new TarotCard
        // objects counts as a different item even when its titles match. DiffUtil then shows it as
        // a remove plus an insert.
        return  oldList[oldItemPosition].first === newList[newItemPosition].first &&
                oldList[oldItemPosition].second === newList[newItemPosition].second &&
                oldList[oldItemPosition].third === newList[newItemPosition].third
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return  oldList[oldItemPosition].first.title == newList[newItemPosition].first.title &&
                oldList[oldItemPosition].second.title == newList[newItemPosition].second.title &&
                oldList[oldItemPosition].third.title == newList[newItemPosition].third.title
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
