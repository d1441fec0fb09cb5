/*
 * Scrapes product pages listed in a sitemap and writes them to an XML feed. main gets the
 * sitemap's product URLs, saves them, and has a Collector turn each URL into products through
 * product. It then blanks most fields before writing. product checks the page for an inline script
 * that lists modifications; if it finds one, each modification URL becomes its own Product via
 * single and the group goes through addParent. single reads one page into a Product.
 */
package telrelia

import java.io.File

import org.jsoup.nodes.Document

import util.Util.addParent
import util.Util.castTo
import util.Util.connect
import util.Util.contains
import util.Util.contentFirst
import util.Util.eachHtml
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.fromJson
import util.Util.getCached
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.ignoreContentType
import util.Util.largeBody
import util.Util.parseHtml
import util.Util.remove
import util.Util.src
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object TelreLiaCom {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        links.writeFile("links.txt")
        File("images").mkdir()
        val writer = Writer().apply {
            // Offer IDs in the feed come from each product's sku.
            offerID { it.sku }
        }
        val collector = Collector(::product)
        val products = collector.collectProducts(links)
        // Category, prices and every spec but the vendor are blanked after collection, so the XML
        // carries none of them.
        products.forEach {
            it.category = ""
            // Removing keys through the keys view removes the entries from the map itself, so only
            // the vendor entry that single copies from the manufacturer row survives.
            it.specs.keys.retainAll(setOf("vendor"))
            it.price = ""
            it.priceSpecial = ""
        }
        writer.writeXml("store_in_ua.xml", products, listOf("vendor"))
    }

    private fun product(link: String): List<Product> {
        val all = link.getCached(true)
        // the modifications list is an inline JS object literal; rewrite it into valid JSON
        val jsCode = all.select("script").firstOrNull { it.html().contains("hpm_products") }
                ?.html()
                ?.substringAfter("var hpm_products = ")
                ?.substringBefore("function")
                ?.replace("(\\d+):".toRegex()) { "\"${it.value.substringBefore(':')}\":" }
                ?.replace('\'', '"')
                ?.replace("href:", "\"href\":")
                ?.replace("real:", "\"real\":")
                ?.replace("tv:", "\"tv\":")
                ?.remove("\n", " ")
                ?.replace("},}", "}}")
        // jsCode is null when no script mentions hpm_products, so the page is treated as a single
        // product. Example rewrite: {12:{href:'a'},} becomes {"12":{"href":"a"}}.
        if (jsCode != null) {
            // Keys are modification numbers; only each entry's href is used.
            val mods = jsCode.fromJson<Map<String, Any>>().values
                    .map { it.castTo<Map<String, Any>>()["href"].castTo<String>() }
            return mods.map {
                // The URL of the current page reuses the document already fetched, and every other
                // URL is fetched through single's default argument.
                if (it == link) single(it, all) else single(it)
            }.addParent()
        }
        return listOf(single(link, all))
    }

    /**
     * The default fetch runs only when the caller passes no document.
     */
    private fun single(link: String, all: Document = link.gget(true)): Product {
        val specs = mutableMapOf<String, String>()
        // Rows with fewer than two cells are skipped; specification-table rows read next overwrite
        // same-named keys.
        specs += all.select("div.product-model-main-wrap > div")
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text().trim(':', ' ') to it.child(1).text().trim() }
        specs += all.select("div#tab-specification tbody tr")
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text().trim() to it.child(1).text().trim() }
        val desc =
                "<body>${all.htmlFirst("div.desc-products", "")}</body>".parseHtml().apply {
                    // Each description image's src is rebuilt by src with the site root as its
                    // base.
                    select("img").forEach { it.attr("src", it.src("https://telrelia.com/")) }
                }
        // The manufacturer row is copied to vendor, the only spec main keeps.
        if (specs.containsKey("Виробник")) specs["vendor"] = specs["Виробник"]!!
        return Product(
                all.textFirst("h1#product-info-about"),
                all.select("ol.breadcrumb a").drop(1).map {
                    it.text()
                }.filterNotBlank().joinToString("/"),
                all.select("div#product-gallery div.owl-carousel a").href().distinct()
                        .filterNotBlank().joinToString(";"),
                desc.body().html(),
                all.contentFirst("meta[itemprop=\"price\"]", ""),
                "",
                all.textFirst("span.product-model-code"),
                "",
                // in stock
                all.exists("link[href=\"http://schema.org/InStock\"]"),
                specs,
                link
        )
    }

    /**
     * Product URLs are the contents of each loc element in the sitemap.
     */
    private fun links(): Collection<String> = "https://telrelia.com/sitemap/ru-sitemap-products-pages.xml"
            .connect()
            .largeBody()
            .ignoreContentType()
            .gget()
            .select("loc")
            .eachHtml()
}
