/*
 * Returns null as the content type for every item, whatever is passed.
 */
package com.pridevo.xdlite.ui

object DefaultItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
