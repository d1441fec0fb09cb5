/*
 * Adapts StInUa.product into a function returning a one-product list.
 */
package st

import util.parser.Product

internal object StInUaProductList : (String) -> Collection<Product> {
    override fun invoke(it: String): Collection<Product> {
        return listOf(StInUa.product(it))
    }
}
