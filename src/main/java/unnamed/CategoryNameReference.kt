/*
 * Reflection property reference to Category.name; get casts its receiver to Category, so any other
 * receiver throws ClassCastException.
 */
package unnamed

import kotlin.jvm.internal.PropertyReference1Impl

object CategoryNameReference : PropertyReference1Impl(Category::class.java, "name", "getName()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): Any? {
        return (receiver as Category).name
    }
}
