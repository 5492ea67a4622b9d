/*
 * Maps each of the 22 major cards to a short meaning string of three or four comma-separated
 * keywords ending in a period.
 */
package com.telviza.tinytarot.objects

enum class Major(val meaning: String) {

    /**
     * The constants are declared in reverse alphabetical order, and values() and ordinal follow
     * that order: Tower is ordinal 0, Fool is 16 and Chariot is 21, so reordering these lines
     * changes every ordinal.
     */
    Tower("Sudden upheaval, broken pride, disaster."),
    TheWorld("Fulfillment, harmony, completion."),
    Temperance("Middle path, patience, finding meaning."),
    Sun("Joy, success, celebration, positivity."),
    Strength("Inner strength, bravery, compassion, focus."),
    Star("Hope, faith, rejuvenation."),
    Priestess("Intuitive, unconscious, inner voice."),
    Moon("Unconscious, illusions, intuition."),
    Magician("Willpower, desire, creation, manifestation."),
    Lovers("Partnerships, duality, union."),
    Justice("Cause and effect, clarity, truth."),
    Judgement("Reflection, reckoning, awakening."),
    Hierophant("Tradition, conformity, morality, ethics."),
    Hermit("Contemplation, search for truth, inner guidance."),
    Hangman("Sacrifice, release, martyrdom."),
    Fortune("Change, cycles, inevitable fate."),
    Fool("Innocence, new beginnings, free spirit."),
    Empress("Motherhood, fertility, nature."),
    Emperor("Authority, structure, control, fatherhood."),
    Devil("Addiction, materialism, playfulness."),
    Death("End of cycle, beginnings, change, metamorphosis."),
    Chariot("Direction, control, willpower.")

}
