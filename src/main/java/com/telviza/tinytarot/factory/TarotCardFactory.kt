/*
 * Builds the cards for a tarot deck. For each given suit it makes fourteen minor cards numbered 2
 * through 15, then adds the fixed list of major arcana titles. Each card's drawable is looked up
 * at runtime by a resource name built from the deck prefix stored in Prefs, so changing the prefix
 * changes the artwork for every card. getThreeCardsByTitle builds a full four-suit deck and picks
 * cards out of it by exact title match.
 */
package com.telviza.tinytarot.factory

import android.content.Context
import com.telviza.tinytarot.Prefs
import com.telviza.tinytarot.objects.Suit
import com.telviza.tinytarot.objects.TarotCard
import com.telviza.tinytarot.objects.Type
import java.util.Locale

/**
 * Needs a Context for both Prefs and resource lookups, and keeps it for as long as the factory
 * lives.
 */
class TarotCardFactory(private val context: Context) {
    private var prefs = Prefs(context)

    fun generateTarotCardDeck(suitsArray: ArrayList<Suit>): ArrayList<TarotCard> {
        // Read once per deck build, so all cards in one deck share the same artwork prefix.
        val prefDeckPrefix = prefs.getPrefDeckPrefix()
        val tarotDeck: ArrayList<TarotCard> = ArrayList()
        for (suit in suitsArray) {
            // Numbers 2 to 10 are pip cards and 11 to 15 are court-style cards (page, knight,
            // queen, king, ace), which gives fourteen cards per suit.
            for (number in 2..15) {
                val type = if (number <= 10) Type.Numbered else Type.MinorCourt

                val writtenNumber = getWrittenNumber(number)
                val minorCourtName: String
                if (number <= 10) {
                    minorCourtName = number.toString()
                } else {
                    minorCourtName = getMinorCourtName(number)
                }

                // Example resource names: number 12 in Cups gives prefix + tarot_knight_cups, and
                // number 7 in Wands gives prefix + tarot_7_wands. getIdentifier returns 0 when no
                // drawable has that name.
                var cardGraphicId = context.resources.getIdentifier(
                    prefDeckPrefix + "tarot_" + minorCourtName + "_" + suit.name.lowercase(
                        Locale.US
                    ), "drawable", context.packageName
                )

                // Titles come out as Seven of Wands or Knight of Cups, and getThreeCardsByTitle
                // matches against this exact string.
                var title = ""
                if (number <= 10) {
                    title = getWrittenNumber(number)
                } else {
                    title = (getMinorCourtName(number)).replaceFirstChar {
                        it.titlecase(
                            Locale.US
                        )
                    }

                }
                title += " of " + suit.name


                val newCard = TarotCard(
                    title,
                    type,
                    suit,
                    Pair(number, writtenNumber),
                    cardGraphicId
                )

                tarotDeck.add(newCard)
            }
        }
        // Major arcana come after all minor cards, so with four suits the deck holds 56 minor plus
        // 22 major, 78 cards in total.
        tarotDeck.addAll(
            generateMajorArcanaCardsAndAddToDeck(prefDeckPrefix)
        )

        return tarotDeck
    }

    private fun generateMajorArcanaCardsAndAddToDeck(prefDeckPrefix: String): ArrayList<TarotCard> {
        val majorArcanaDeck = arrayListOf<TarotCard>()
        for (title in majorArcanaCardTitles) {

            // The title is lowercased and its spaces dropped, so The World becomes prefix +
            // tarot_theworld.
            val cardGraphicId = context.resources.getIdentifier(
                prefDeckPrefix + "tarot_" + (title.lowercase(
                    Locale.US
                )).replace(" ", ""), "drawable", context.packageName
            )

            // Major cards carry no suit and no number pair.
            val newCard = TarotCard(title, Type.Major, null, null, cardGraphicId)

            majorArcanaDeck.add(newCard)
        }

        return majorArcanaDeck
    }


    private fun getWrittenNumber(number: Int): String {
        return when (number) {
            2 -> "Two"
            3 -> "Three"
            4 -> "Four"
            5 -> "Five"
            6 -> "Six"
            7 -> "Seven"
            8 -> "Eight"
            9 -> "Nine"
            10 -> "Ten"
            11 -> "Eleven"
            12 -> "Twelve"
            13 -> "Thirteen"
            14 -> "Fourteen"
            15 -> "Fifteen"
            else -> ""
        }
    }

    /**
     * Returns lowercase text so it fits resource names, and the caller capitalizes it for titles.
     * The deck loop only calls this for 11 to 15.
     */
    private fun getMinorCourtName(number: Int): String {
        return when (number) {
            11 -> "page"
            12 -> "knight"
            13 -> "queen"
            14 -> "king"
            15 -> "ace"
            else -> "null"
        }
    }

    fun getThreeCardsByTitle(titlesArrayList: ArrayList<String>): Triple<TarotCard, TarotCard, TarotCard> {

        val suitsArray = arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords)
        // A new deck is built on each call, with the suits in this fixed order.
        val tarotDeck = generateTarotCardDeck(suitsArray)

        val firstReadingArray: ArrayList<TarotCard> = ArrayList()

        // The outer loop runs over the requested titles, so results keep the caller's order. A
        // title listed twice adds more than one entry. Only the first three entries are returned,
        // so fewer than three matches ends in an IndexOutOfBoundsException.
        for (title in titlesArrayList) {
            for (i in 0 until tarotDeck.size) {
                if (tarotDeck[i].title == title) {
                    firstReadingArray.add(tarotDeck[i])
                }
            }
        }

        return Triple(firstReadingArray[0], firstReadingArray[1], firstReadingArray[2])
    }

    /**
     * This order sets the order of major cards in the deck, and each title is also the source of
     * that card's drawable name.
     */
    private val majorArcanaCardTitles = arrayListOf<String>(
        "Tower",
        "The World",
        "Temperance",
        "Sun",
        "Strength",
        "Star",
        "Priestess",
        "Moon",
        "Magician",
        "Lovers",
        "Justice",
        "Judgement",
        "Hierophant",
        "Hermit",
        "Hangman",
        "Fortune",
        "Fool",
        "Empress",
        "Emperor",
        "Devil",
        "Death",
        "Chariot"
    )
}
