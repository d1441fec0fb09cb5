/*
 * Adapts LanratraCom.product into a function returning a one-product list.
 */
package lanratra

import util.parser.Product

internal object LanratraProductList : (String) -> Collection<Product> {
    override fun invoke(it: String): Collection<Product> {
        return listOf(LanratraCom.product(it))
    }
}
