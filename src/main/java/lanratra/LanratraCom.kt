/*
 * Builds spreadsheet rows and product records from lanratra.com pages. main walks the lines read
 * from "pira-ru" and fetches each page. It keeps only the pages that have a manufacturer block and
 * turns each into a four-column row for lanratra.xlsx. product turns one page into a Product and
 * rewrites the description table before it copies the description HTML. links reads the numbered
 * product sitemaps and splits each alternate URL by its hreflang.
 */
package lanratra

import kotlin.system.exitProcess
import util.Util
import util.Util.attrWithPrefix
import util.Util.connect
import util.Util.getCached
import util.Util.htmlFirst
import util.Util.ownTextFirst
import util.Util.parseHtml
import util.Util.print
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Product

object LanratraCom {

    @JvmStatic
    fun main(args: Array<String>) {
        Util.readLines("pira-ua")
        val ru = Util.readLines("pira-ru")
        // Links whose page fails to load or lacks a manufacturer block are dropped, so res can
        // have fewer rows than ru while index still counts input lines.
        val res = ru.mapIndexedNotNull { index, it ->
            println("$index/${ru.size} $it")
            val all = try {
                it.getCached()
            } catch (e: Exception) {
                return@mapIndexedNotNull null
            }
            // The last child of div.manufacturer holds the value that follows the label.
            val manufacturer = all.selectFirst("div.manufacturer")?.children()?.lastOrNull() ?: return@mapIndexedNotNull null
            // sku and part-number fall back to an empty string, so every row has the same four
            // keys.
            mapOf("link" to it,
                "manufacturer" to manufacturer.text(),
                "sku" to (all.selectFirst("div.model")?.children()?.lastOrNull()?.text() ?: ""),
                "part-number" to all.ownTextFirst("div.mpn", ""))
        }

        Util.writeRowsXlsx("lanratra.xlsx", res)
        exitProcess(0)
    }

    internal fun product(link: String): Product {
        // In jsoup a maxBodySize of 0 removes the size limit, so long pages are not cut short.
        val all = link.connect().maxBodySize(0).getCached()
        // replace the description table with a plain list of its rows
        all.selectFirst("div#tab-description")?.selectFirst(":root table")?.run {
            val ul = all.createElement("ul")
            select(":root tr").forEach {
                ul.appendChild(all.createElement("li").text(it.text()))
            }
            // This must run before the description HTML is read below, or the table would stay in
            // it.
            replaceWith(ul)
        }

        // Each row's first child is the label and its own text is the value, so <div><b>Color</b>
        // Red</div> gives "Color" to "Red"; the filter skips empty divs, where child(0) would
        // throw.
        val specs = all.select("div#tab-specification > div > div")
            .filter { it.childrenSize() > 0 }
            .map { it.child(0).text().trim() to it.ownText().trim() }.toMutableMap()

        val sku = all.textFirst("div.model > b", "").also {
            it.print()
        }

        val name = all.textFirst("div.heading-h1 h1")

        val breadcrumbs = all.select("ul.breadcrumb a").eachText()
        // The first crumb is dropped, so ["Home","Cables","HDMI"] becomes "Cables/HDMI".
        val category = breadcrumbs.drop(1).joinToString("/")

        val images = all.select("img[data-full]").attrWithPrefix("data-full").joinToString(";")

        val description = all.htmlFirst("div#tab-description", "")
        val price = all.selectFirst("div.product-page__price[data-price]")?.attr("data-price") ?: ""
        val manufacturer = ""
        val mpn = ""
        // Stock is found by a plain substring search for the quoted schema.org URL anywhere in the
        // page.
        val inStock = all.html().contains(""""https://schema.org/InStock"""")
        return Product(name, category, images, description, price, manufacturer, sku, mpn, inStock, specs, link)
    }

    private fun links(): Pair<Collection<String>, Collection<String>> {
        val ru = mutableSetOf<String>()
        val ua = mutableSetOf<String>()
        for (it in 1..18) {
            "https://lanratra.com/sitemap-product-$it.xml".connect()
                .maxBodySize(0)
                .ignoreContentType(true)
                .execute()
                .body()
                .replace("xhtml:link", "my_link")
                .let { it.parseHtml().select("my_link") }
                .forEach {
                    // Only "uk-ua" alternates go to ua; every other entry goes to ru, including
                    // those without hreflang, and the sets drop repeated URLs.
                    if (it.attr("hreflang") == "uk-ua") {
                        ua += it.attr("href")
                    } else {
                        ru += it.attr("href")
                    }
                }
        }
        return ua to ru
    }

}
