/*
 * Orders playlist items ascending by the stored position of each item, so lower positions come
 * first.
 */
package com.melrovo.signage.data.repository

import com.melrovo.signage.data.db.PlaylistItemWithMedia

/**
 * Comparação por `position` dos [PlaylistItemWithMedia].
 */
class PlaylistItemPositionComparator : Comparator<PlaylistItemWithMedia> {
    override fun compare(a: PlaylistItemWithMedia, b: PlaylistItemWithMedia): Int {
        // compareValues gives a negative result when a's position is smaller, and zero when the
        // two positions are equal.
        return compareValues(a.item.position, b.item.position)
    }
}
