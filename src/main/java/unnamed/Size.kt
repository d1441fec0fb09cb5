/*
 * Value record of six string fields with data-class equality and copy.
 */
package unnamed

data class Size(val id: String, val item: String, val position: String, val name: String, val value: String, val qty: String)
