/*
 * Maps each Cups rank from Two to Fifteen to a short, comma-separated meaning, which callers read
 * through the meaning property.
 */
package com.telviza.tinytarot.objects

/**
 * There is no One constant, so the ordinal is the rank minus two: Five has ordinal 3 and Fifteen
 * has ordinal 13.
 */
enum class Cups(val meaning: String) {

    Two("Unity, partnership, connection."),
    Three("Friendship, community, happiness."),
    Four("Apathy, contemplation, disconnectedness."),
    Five("Loss, grief, self-pity."),
    Six("Familiarity, happy memories, healing."),
    Seven("Searching for purpose, choices, daydreaming."),
    Eight("Walking away, disillusionment, leaving behind."),
    Nine("Satisfaction, emotional stability, luxury."),
    Ten("Inner happiness, fulfillment, dreams coming true."),
    Eleven("Happy surprise, dreamer, sensitivity."),
    Twelve("Following the heart, idealist, romantic."),
    Thirteen("Compassion, calm, comfort."),
    Fourteen("Compassion, control, balance."),
    Fifteen("New feelings, spirituality, intuition.")
}
