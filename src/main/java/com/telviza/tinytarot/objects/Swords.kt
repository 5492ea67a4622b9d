/*
 * Maps each Swords rank, Two through Fifteen, to a short meaning string read through the meaning
 * property.
 */
package com.telviza.tinytarot.objects

enum class Swords (val meaning: String){
  Two("Difficult choices, indecision, stalemate."),
  Three("Heartbreak, suffering, grief."),
  Four("Rest, restoration, contemplation."),
  Five("Unbridled ambition, win at all costs, sneakiness."),
  Six("Transition, leaving behind, moving on."),
  Seven("Deception, trickery, tactics and strategy."),
  Eight("Imprisonment, entrapment, self-victimization."),
  Nine("Anxiety, hopelessness, trauma."),
  Ten("Failure, collapse, defeat."),
  /**
   * Eleven through Fifteen follow Ten in declaration order, so ordinal runs from 0 for Two up to
   * 13 for Fifteen.
   */
  Eleven("Curiosity, restlessness, mental energy."),
  Twelve("Complexity, perceptiveness, clear mindedness."),
  Thirteen("Action, impulsiveness, defending beliefs."),
  Fourteen("Head over heart, discipline, truth."),
  Fifteen("Breakthrough, clarity, sharp mind.")
}
