/*
 * Pairs each Wands rank from Two to Fifteen with a meaning string, using the same constant names
 * as Swords.
 */
package com.telviza.tinytarot.objects

/**
 * Wands.valueOf("Two") returns Two, whose ordinal is 0, while Fifteen, declared last, has ordinal
 * 13.
 */
enum class Wands (val meaning: String){
  Two("planning, making decisions, leaving home."),
  Three("Looking ahead, expansion, rapid growth."),
  Four("Community, home, celebration."),
  Five("Competition, rivalry, conflict."),
  Six("Victory, success, public reward."),
  Seven("Perseverance, defensive, maintaining control."),
  Eight("Rapid action, movement, quick decisions."),
  Nine("Resilience, grit, last stand."),
  Ten("Accomplishment, responsibility, burden."),
  Eleven("Exploration, excitement, freedom."),
  Twelve("Action, adventure, fearlessness."),
  Thirteen("Courage, determination, joy."),
  Fourteen("Big picture, leader, overcoming challenges."),
  Fifteen("Creation, willpower, inspiration, desire.")
}
