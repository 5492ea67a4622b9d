package com.telviza.tinytarot.adapters

import androidx.recyclerview.widget.DiffUtil
import com.telviza.tinytarot.objects.TarotCard

/**
 * Cards of the select-cards decks: a card is the same card when its title is the same.
 */
internal class SelectCardsDiffCallback(
    private val oldList: ArrayList<TarotCard>,
    private val newList: ArrayList<TarotCard>
) : DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].title == newList[newItemPosition].title
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].title == newList[newItemPosition].title
    }
}
