package com.apps.bisonvpn.ui

// Maps a list index to the key of the item at that position.
public class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside items throws; the key function receives the item, not the index.
        return key(items[i])
    }
}
