package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistItemWithMedia

/**
 * Comparação por `position` dos [PlaylistItemWithMedia].
 */
class PlaylistItemPositionComparator<T> : Comparator<PlaylistItemWithMedia> {
    /**
     * Orders ascending by position; items with equal positions compare as equal.
     */
    override fun compare(a: PlaylistItemWithMedia, b: PlaylistItemWithMedia): Int = compareValues(a.item.position, b.item.position)
}
