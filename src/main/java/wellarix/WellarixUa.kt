/*
 * Scrapes product data from a store's pages into spreadsheets. The entry point gathers links from
 * twenty Excel part files whose images column is blank, parses each page through product, and
 * writes the results in batches of 25,000 to numbered xlsx files. A separate routine, not called
 * by main, walks paginated category listings and saves every product link it finds. product
 * combines HTML selectors with attribute pairs read from a JSON state object embedded in the page.
 */
package wellarix

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.system.exitProcess
import util.Util.castTo
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.gget
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.readExcelRows
import util.Util.remove
import util.Util.src
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object WellarixUa {

    @JvmStatic
    fun main(args: Array<String>) {
        img()
        exitProcess(0)
    }

    private fun img() {
        // Reads y/part-0.xlsx through y/part-19.xlsx; a matching row with no link value throws at
        // the !!.
        val links= (0..19).flatMap { readExcelRows("y/part-$it.xlsx").filter { it["images"].isNullOrBlank() }.map { it["link"]!! } }
        println("Total: ${links.size}")
        val collector = Collector { link: String -> listOf(product(link)) }
        links.chunked(25_000).forEachIndexed { i, it ->
            if(i<17) return@forEachIndexed
            Writer().writeXlsx("yaka/image_$i", collector.collectProducts(it))
        }
    }

    private fun links() {
        val urls = listOf(
            "https://www.wellarix.ua/ua/knigi/vlasnij-import.html?p=" to 10822,
            "https://www.wellarix.ua/ua/board-games.html?p=" to 84,
            "https://www.wellarix.ua/ua/bloknoty-i-prinadlezhnosti.html?p=" to 87,
            "https://www.wellarix.ua/ua/knizhnye-aksessuary.html?p=" to 33,
            "https://www.wellarix.ua/ua/dlja-detej-i-mam.html?p=" to 82
        )
        val res = urls.map { (link, max) ->
            (1..max).map {
                println(link + it)
                // Page 1 uses the URL with "?p=" stripped, while later pages append the number, as
                // in "...board-games.html?p=2".
                val data = (if (it == 1) link.remove("?p=") else link + it).getCached(true).select("div.category-card-content-wrapper > a").href()
                println("Total: ${data.size}")
                data
            }
        }.flatten().flatten()
        res.writeFile("yak")
    }

    internal fun product(link: String): Product {
        val doc = link.gget(true)
        val map = mutableMapOf<String, String>()
        // product data is embedded as JSON in the page's initial state script
        val state = doc.select("script").first { it.html().contains("window.__INITIAL_STATE__") }.html().remove("window.__INITIAL_STATE__=").substringBefore(";(function")
        Gson().fromJson<Map<String, Any?>>(state, object : TypeToken<Map<String, Any?>>() {}.type).apply {
            val current = this["product"].castTo<Map<String, Any?>>()["current"].castTo<Map<String, Any?>>()
            // Every value of current that is a list made only of maps counts as attribute entries,
            // and entries without attribute_label are dropped.
            map += current.values.filter { it is List<*> && it.all { it is Map<*, *> } }.flatMap { it.castTo<List<Map<String, Any?>>>().mapNotNull { mp -> mp["attribute_label"]?.toString()?.to(mp["label"].toString()) } }
        }
        val list = doc.select("div.slick-slide img").src().toMutableSet()
        // With no slider images, the page's image_src link is used, or an empty string when that
        // is missing too.
        if (list.isEmpty()) list.add(doc.selectFirst("link[rel=\"image_src\"]")?.href() ?: "")
        return Product(
            doc.textFirst("div.base-product__title"),
            doc.select("div.breadcrumbs__list a").eachText().joinToString("/"),
            list.filterNotBlank().joinToString(";"),
            doc.htmlFirst("div.description__content", ""),
            doc.textFirst("div.ui-price-display__main > span", ""),
            "",
            "",
            "",
            doc.exists("div.ui-shipment-status.available"),
            map,
            link
        )
    }
}
