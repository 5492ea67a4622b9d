/*
 * Robolectric tests of TarotCardFactory. The first test builds the deck once for each deck prefix
 * saved through Prefs and checks its size, unique titles, card order and drawable names. The
 * second checks that getThreeCardsByTitle returns the cards in the order the titles were given,
 * and that it throws when not all three titles match.
 */
package com.telviza.tinytarot

import android.content.Context
import com.telviza.tinytarot.factory.TarotCardFactory
import com.telviza.tinytarot.objects.Suit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The deck every screen draws from: titles, the drawables of both decks, lookup by title. */
@RunWith(RobolectricTestRunner::class)
class TarotCardFactoryTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val suits = arrayListOf(Suit.Wands, Suit.Cups, Suit.Pentacles, Suit.Swords)

    @Test
    fun deck_has78TitledCardsWithEachDecksDrawables() {
        // The prefix saved before each factory is built picks the drawables: "seekins_" gives
        // seekins_tarot_2_wands and the empty prefix gives tarot_2_wands.
        for (prefix in listOf("seekins_", "")) {
            Prefs(ctx).setPrefDeckPrefix(prefix)
            val deck = TarotCardFactory(ctx).generateTarotCardDeck(suits)
            assertEquals(78, deck.size)
            assertEquals(78, deck.map { it.title }.toSet().size)
            // Each suit holds 14 cards running Two to Ten, then Page through King, then Ace, so
            // Ace is last. The four suits fill indexes 0 to 55, and the major cards start at 56.
            assertEquals(listOf("Two of Wands", "Ten of Wands", "Page of Wands", "King of Wands", "Ace of Wands"),
                listOf(0, 8, 9, 12, 13).map { deck[it].title })
            assertEquals("Ace of Swords", deck[55].title)
            assertEquals(listOf("Tower", "The World", "Chariot"), listOf(56, 57, 77).map { deck[it].title })
            assertTrue(deck.all { it.imageId != 0 })
            val names = listOf(0, 13, 57).map { ctx.resources.getResourceEntryName(deck[it].imageId) }
            assertEquals(listOf("tarot_2_wands", "tarot_ace_wands", "tarot_theworld").map { prefix + it }, names)
        }
    }

    @Test
    fun getThreeCardsByTitle_keepsGivenOrder_andFailsOnFewerThanThreeMatches() {
        val factory = TarotCardFactory(ctx)
        val cards = factory.getThreeCardsByTitle(arrayListOf("Sun", "Queen of Cups", "Two of Wands"))
        assertEquals(listOf("Sun", "Queen of Cups", "Two of Wands"), cards.toList().map { it.title })
        assertThrows(IndexOutOfBoundsException::class.java) {
            // "the moon" is expected to match no title, so fewer than three cards are found.
            factory.getThreeCardsByTitle(arrayListOf("Sun", "the moon", "Star"))
        }
    }
}
