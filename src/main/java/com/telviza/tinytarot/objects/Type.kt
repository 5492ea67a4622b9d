/*
 * Lists the card categories a TarotCard records in its type field.
 */
package com.telviza.tinytarot.objects

enum class Type {
  Minor, Major, MinorCourt, Numbered
}
