/*
 * Shows a horizontal strip of card images, one per key in data. Each key is turned into a drawable
 * name by writing a leading number word as digits, dropping "of_", and adding cardDeckPrefix and
 * "tarot_" in front. Tapping an image loads that key's interpretations from dataMap into
 * userInterpretationsVerticalRecyclerAdapter, which links this strip to the vertical list. Errors
 * during binding are only logged.
 */
package com.telviza.tinytarot.adapters

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.telviza.tinytarot.R
import com.telviza.tinytarot.objects.Interpretation

class UserInterpretationsCardHorizontalRecyclerAdapter(
    private val data: Array<String>,
    private val dataMap: Map<String, ArrayList<Interpretation>>,
    private val context: Context,
    private val userInterpretationsVerticalRecyclerAdapter: UserInterpretationsVerticalRecyclerAdapter,
    private val cardDeckPrefix: String
) : RecyclerView.Adapter<UserInterpretationsCardHorizontalRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.item_view_user_interpretations_card_horizontal, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        try{
            // The word before the first underscore is tried as a number; a key with no underscore
            // is passed whole.
            val cardNumber: Int? = getCardNumber(data[position].substringBefore("_"))

            if (cardNumber != null) {
                // Drawable names use digits instead of number words
                val deckNumber = data[position].substringBefore("_")
                // Worked example: "three_of_cups" gives 3, then "3_of_cups", then "3_cups", so the
                // drawable name is the prefix plus "tarot_3_cups"; replace changes every
                // occurrence of the word, not only the first.
                val cardString = data[position].replace(deckNumber, cardNumber.toString())
                    .replace("of_", "")

                val resources: Resources = context.resources
                // getIdentifier returns 0 when no drawable matches; the image is then cleared, so a
                // recycled holder does not keep another card's image, and the listener is still set.
                val imageResource: Int = resources.getIdentifier("${cardDeckPrefix}tarot_${cardString}", "drawable", context.packageName)
                holder.imageViewUserInterpretationsCard.setImageDrawable(
                    if (imageResource != 0) ContextCompat.getDrawable(context, imageResource) else null
                )
            }
            else {
                // Keys without a number word keep their first word, so "ace_of_wands" becomes
                // "ace_wands".
                val cardString: String = data[position].replace("of_", "")
                val resources: Resources = context.resources
                val imageResource: Int = resources.getIdentifier("${cardDeckPrefix}tarot_$cardString", "drawable", context.packageName)
                holder.imageViewUserInterpretationsCard.setImageDrawable(
                    if (imageResource != 0) ContextCompat.getDrawable(context, imageResource) else null
                )
            }

            // A new listener is set on every bind and keeps that bind's position; the tap runs
            // after this method has returned, so the surrounding try does not cover it, and a key
            // missing from dataMap makes !! throw at tap time.
            holder.imageViewUserInterpretationsCard.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    userInterpretationsVerticalRecyclerAdapter.swap(dataMap[data[position]]!!)
                }

            })
        } catch (e: Exception) {
            // Steps that did not run before the exception keep the holder's earlier image or
            // listener.
            Log.d("XYZ", "$e")
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Only the words "two" through "ten" map to numbers; any other text gives null and sends
     * onBindViewHolder down its else branch.
     */
    private fun getCardNumber(numberString: String) : Int? {
        return when (numberString) {
            "two" -> 2
            "three" -> 3
            "four" -> 4
            "five" -> 5
            "six" -> 6
            "seven" -> 7
            "eight" -> 8
            "nine" -> 9
            "ten" -> 10
            else -> null
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val imageViewUserInterpretationsCard: ImageView = itemView.findViewById(R.id.image_view_user_interpretations_card)
    }
}
