/*
 * Orders maps by the Long under key "millisecond", ascending; a missing or non-Long value makes
 * the cast throw.
 */
package com.norrelix.plugin.fileservice

/**
 * ミリ秒タイムなどでソートする場合のComparator(昇順)
 */
class MillisecondComparator<T> : Comparator<Map<String, Any>> {
    override fun compare(o1: Map<String, Any>, o2: Map<String, Any>): Int {
        val millisecond1 = o1["millisecond"] as Long
        val millisecond2 = o2["millisecond"] as Long
        // 昇順
        return compareValues(millisecond1, millisecond2)
    }
}
