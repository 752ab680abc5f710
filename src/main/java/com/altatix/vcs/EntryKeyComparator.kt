package com.altatix.vcs

import java.util.Comparator

/** Orders [Map.Entry] values alphabetically by their string key. */
internal class EntryKeyComparator : Comparator<Map.Entry<String, *>> {
    /**
     * String order is case-sensitive: uppercase keys sort before lowercase ones.
     */
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>): Int = compareValues(a.key, b.key)
}
