/*
 * Scrapes st.in.ua products into an XML file. main gathers product URLs from the sitemap index and
 * passes them to a Collector built on StInUaProductList, which calls product for each URL. Writer
 * then writes the collected products to st_in_ua.xml. product reads the name, category, images,
 * price, SKU, stock state and specs from one page.
 */
package st

import util.Util.connect
import util.Util.eachHtml
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.largeBody
import util.Util.ownTextFirst
import util.Util.remove
import util.Util.specs
import util.Util.valueFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object StInUa {


    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        val collector = Collector(StInUaProductList)
        Writer().writeXml("st_in_ua.xml", collector.collectProducts(links))
    }

    internal fun product(link: String): Product {
        val all = link.gget(true)

        // The name comes from the last breadcrumb span, and the !! throws if the page has none.
        val name = all.select("span.breadcrumb-last").last()!!.text()

        val breadcrumbs = all.select("nav.woocommerce-breadcrumb a").eachText()
        val category = breadcrumbs.drop(1).joinToString("/")

        val images = all.select("div.product-image-wrap > figure > a").href().joinToString(";")

        val description = all.htmlFirst("div#tab-description", "")

        // Thousands separators are stripped, so "1,250" becomes "1250".
        val price = all.ownTextFirst("div.main-page-wrapper div.summary-inner span.woocommerce-Price-amount > bdi", "").remove(',').trim()

        val manufacturer = ""

        val sku = all.valueFirst("button[name=\"add-to-cart\"]", "")
        val mpn = ""

        // The pattern matches the JSON form with escaped slashes that appears in the page source.
        val inStock = all.html().contains(""""availability":"http:\/\/schema.org\/InStock"""")

        val specs = all.select("div.mpn-block-c").specs()

        return Product(name, category, images, description, price, manufacturer, sku, mpn, inStock, specs, link)
    }

    private fun links(): Collection<String> {
        // Only index entries containing "product-sitemap" are fetched; the URLs from them are
        // deduplicated and the shop root page is excluded.
        return "https://st.in.ua/sitemap_index.xml".connect().largeBody().gget(true)
            .select("loc")
            .eachHtml()
            .filter { it.contains("product-sitemap") }
            .map { it.connect().largeBody().gget(true).select("loc").eachHtml() }
            .flatten()
            .distinct()
            .filter { it != "https://st.in.ua/shop/" }
    }


}
