/*
 * Turns an item key function into an index lookup by applying key to items[index].
 */
package com.ralberio.free.ui

private class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }

}
