/*
 * Maps each Pentacles rank from Two to Fifteen to a short, comma-separated meaning, which callers
 * read through the meaning property.
 */
package com.telviza.tinytarot.objects

enum class Pentacles(val meaning: String) {

    /**
     * Ordinals start at Two, so the ordinal is the rank minus two: Ten has ordinal 8; the
     * semicolon after Fifteen ends the constant list.
     */
    Two("Balancing decisions, priorities, adapting to change."),
    Three("Teamwork, collaboration, building."),
    Four("Conservation, frugality, security."),
    Five("Need, poverty, insecurity."),
    Six("Charity, generosity, sharing."),
    Seven("Hard work, perseverance, diligence."),
    Eight("Apprenticeship, passion, high standards."),
    Nine("Fruits of labor, rewards, luxury."),
    Ten("Legacy, culmination, inheritance."),
    Eleven("Ambition, desire, diligence."),
    Twelve("Efficiency, hard work, responsibility."),
    Thirteen("Practicality, creature comforts, financial security."),
    Fourteen("Abundance, prosperity, security."),
    Fifteen("Opportunity, prosperity, new venture.");

}
