/*
 * Crawls obroria.com.ua and writes its products to obroria.xml. links() reads the root sitemap and
 * passes each entry to category(), which follows nested sitemaps down to category pages.
 * categoryDirect() then pages through each category to collect product URLs. Collector calls
 * product() for each URL to scrape one page into a Product.
 */
package obroria

import org.jsoup.HttpStatusException
import util.Util.connect
import util.Util.eachHtml
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.ignoreContentType
import util.Util.largeBody
import util.Util.outerHtmlFirst
import util.Util.print
import util.Util.specs
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ObroriaComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        // The charging-station category is crawled directly on top of the sitemap results, and the
        // + does not remove URLs found in both lists.
        val links = links() + categoryDirect("https://obroria.com.ua/zaryadni-stanciyi/")
        val collector = Collector({ link: String -> listOf(product(link)) })
        Writer().writeXml("obroria.xml", collector.collectProducts(links), listOf("vendor", "vendorCode"))
    }

    fun product(link: String): Product {
        val all = link.gget(true)
        val specs = all.select("div#productFeatures tr").specs().apply {
            // These two entries are set after the table is parsed, so they overwrite table rows
            // with the same keys; each becomes "" when its element is missing.
            this["part-number"] = all.textFirst("span[itemprop=\"sku mpn\"]", "")
            this["article"] = all.textFirst("div#product_id > span", "")
        }
        return Product(
            all.htmlFirst("h1[itemprop=\"name\"]"),
            all.select("ol.breadcrumb a").eachText().drop(1).joinToString("/"),
            all.select("a[rel=\"product-images\"]").href().joinToString(";"),
            all.htmlFirst("div#full_description", "") +
                    all.htmlFirst("div#packing", "") +
                    all.outerHtmlFirst("div#videosBlock iframe", ""),
            all.selectFirst("input[data-price]")?.attr("data-price") ?: "",
            "",
            all.textFirst("div#product_id > span", ""),
            "",
            all.exists("link[href=\"https://schema.org/InStock\"]"),
            specs,
            link,
        )
    }

    private fun category(link: String): Collection<String> {
        val res = try {
            link.connect().largeBody().ignoreContentType().gget(true)
                .select("loc").eachHtml()
        } catch (e: HttpStatusException) {
            // A 404 returns no URLs so dead sitemap entries are skipped, while any other HTTP
            // status is rethrown.
            if (e.statusCode == 404)
                return emptyList()
            throw e
        }
            .filter { !it.contains("/en/") && !it.contains("/ru/") }
        // If even one entry ends in .xml, every entry is recursed into as a sitemap instead of as
        // a category page.
        if (res.any { it.endsWith(".xml") }) {
            println("xml")
            return res.flatMap { category(it) }.distinct()
        }
        return res.flatMap { categoryDirect(it) }.distinct()
    }

    private fun categoryDirect(link: String): Collection<String> {
        val res = mutableListOf<String>()
        for (i in 1..200) {
            // Page 1 uses the bare URL and later pages add ?page=i, up to 200 pages.
            val all = (if (i == 1) link else "$link?page=$i").print().gget(true)
            val add = all.select("a.product_img_link").href()
            res.addAll(add)
            if (add.isEmpty() || !all.exists("ul.pagination")) {
                break
            }
            // A disabled last pagination item is taken to mean this is the final page.
            if (all.select("ul.pagination > li").last()!!.hasClass("disabled")) {
                break
            }
        }
        return res
    }

    private fun links(): Collection<String> {
        return "https://obroria.com.ua/sitemap.xml".connect().ignoreContentType().largeBody().get()
            .select("loc").eachHtml()
            .filter { !it.contains("/en/") && !it.contains("/ru/") }
            .flatMap { category(it) }
            .distinct()
    }
}
