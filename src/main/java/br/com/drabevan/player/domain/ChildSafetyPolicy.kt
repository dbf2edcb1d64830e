package br.com.drabevan.player.domain

object ChildSafetyPolicy {
    private val blockedTerms = setOf(
        "adulto",
        "adult",
        "xxx",
        "erótico",
        "erotico",
        "pornô",
        "porno",
        "+18",
        "18+"
    )

    /**
     * Profiles that are not child profiles see every item; only child profiles are filtered.
     */
    fun isVisible(profile: Profile, item: CatalogItem): Boolean {
        if (!profile.isChild) return true
        val text = "${item.title} ${item.group}".lowercase()
        // Blocked terms are matched as substrings of the lowercased title and group, so they hide
        // an item even when it is marked safe.
        if (blockedTerms.any(text::contains)) return false
        // Children only see items marked safe that carry a known rating within the profile's limit
        return item.explicitlySafeForChildren && item.ratingAge != null &&
            item.ratingAge <= (profile.maximumRatingAge ?: 10)
    }
}
