/*
 * Value record holding a name, an id and a nullable parent.
 */
package unnamed

data class Category(val name: String, val parent: String?, val id: String)
