/*
 * Lists the four suits a TarotCard may carry in its optional suit field.
 */
package com.telviza.tinytarot.objects

enum class Suit {
  Cups, Pentacles, Swords, Wands
}
