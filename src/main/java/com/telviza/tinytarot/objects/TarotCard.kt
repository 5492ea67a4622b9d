/*
 * Describes one card: title, Type, optional Suit, optional number pair and an integer image id.
 */
package com.telviza.tinytarot.objects

data class TarotCard(
  val title: String, val type: Type, val suit: Suit? = null,
  val number: Pair<Int, String>? = null, val imageId: Int
)
