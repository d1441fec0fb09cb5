/*
 * Product-to-text function returning the product's sku field unchanged.
 */
package unnamed

import util.parser.Product

object SkuSelector: (Product)-> String{
    override fun invoke(it: Product) =  it.sku
}
