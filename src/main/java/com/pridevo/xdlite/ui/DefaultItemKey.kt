/*
 * Returns null as the key for every item, whatever is passed.
 */
package com.pridevo.xdlite.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
