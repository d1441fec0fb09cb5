/*
 * Scrapes product pages from a lighting store into Product records, attaches vehicle fitments,
 * normalises their specs, sorts them into keyword groups and writes spreadsheet output. main reads
 * link lists and the sku-to-fitment file kc_auto.json, runs product() on every link through a
 * Collector, then filters and edits each Product's specs in place before grouping. auto() builds
 * kc_auto.json by querying the store's year/make/model search and passing every hit to product(),
 * so main needs that file to exist already. category() and links() gather product URLs from paged
 * category listings, and search() queries a hosted search index.
 */
package auto.kchilites

import org.jsoup.Connection
import util.CarUtil
import util.CarUtil.prepare
import util.Util.castTo
import util.Util.connect
import util.Util.containsAny
import util.Util.contentFirst
import util.Util.convertToShortYoutubeUrl
import util.Util.defaultUserAgent
import util.Util.eachHtml
import util.Util.fromJson
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.ignoreContentType
import util.Util.parseHtml
import util.Util.print
import util.Util.readLines
import util.Util.readString
import util.Util.remove
import util.Util.src
import util.Util.textFirst
import util.Util.toJsonAndWriteFile
import util.Util.toMutableMap
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object KchilitesCom {

    @JvmStatic
    fun main(args: Array<String>) {
        // Maps each sku to its "year||make||model" entries as auto() saved them; a sku missing
        // here ends up with an empty fitment set.
        val skuToAuto = readString("kc_auto.json").fromJson<Map<String, List<String>>>()

        val links = readLines("kc.txt")
            .distinct()
        println("Links: ${links.size}")

        val writer = Writer.forCars()
        // product() can return one Product per configurable variant, so collected may hold more
        // entries than there are links.
        val collector = Collector { product(it) }
        val manuallyExcluded = readLines("kc_sku.txt")
        val collected = collector.collectProducts(links)
        // The exclusion list and the "nut"/"set" name filter apply only to the main list, because
        // kc_new.txt products are added after them; the Halogen filter applies to both. distinctBy
        // keeps the first occurrence, so a main-list product wins over a kc_new.txt duplicate.
        val items = collected
            .filter { it.sku !in manuallyExcluded }.filter { !it.name.containsAny("nut", "set", ignoreCase = true) }
            .plus(collector.collectProducts(readLines("kc_new.txt")))
            .distinctBy { it.sku }
            .filter { !it.name.contains("Halogen", true) }
        // Lists excluded skus that no longer occur among the main list's collected products, i.e.
        // exclusions with nothing left to exclude.
        println("Not found: ${manuallyExcluded.filter { sku -> !collected.any { it.sku == sku } }.joinToString(", ")}")
        items.forEach { product ->
            println("Process ${product.link}")
            // The warning is skipped only when the spec is exactly "No"; a missing spec takes the
            // default and so gets the warning.
            val prop65 = product.specs["Prop 65"] ?: "no"
            if (prop65 != "No") product.specs["California Residents:"] = "Prop65 Warning"
            // Keeps only the text before the first space, without commas: "1,200/2,400 lm" becomes
            // "1200/2400", and a missing value becomes "".
            product.specs["Световой поток, Лм"] =
                product.specs["Световой поток, Лм"]?.substringBefore(' ')?.remove(',') ?: ""
            // Every product gets this mounting type, replacing any value scraped from the page.
            product.specs["Тип монтажа"] = "Поверхностное крепление"
            product.replaceCarSpecs("led", true)
            // "25W" becomes "25"; "12.5W" becomes 12 because toInt truncates the double.
            product.transformSpec("Мощность Вт.") {
                it.substringBefore('W').takeUnless { it == "See Individual Light" || it == "SeeIndividual" }?.toDouble()?.toInt()?.toString() ?: ""
            }
            // Values like "1,200/2,400 lm" or "lm-1200 lm-2400" are reduced to the largest number
            product.transformSpec("Световой поток, Лм") {
                // The last word is dropped when it holds no digit (the unit) and separators are
                // removed, so "1,200 lm" becomes "1200" before toInt.
                var v = (if (it.substringAfterLast(' ').any(Char::isDigit)) it else it.substringBeforeLast(' ')).remove(',', '.', ' ')
                if (v == "See Individual Light" || v == "SeeIndividual") return@transformSpec ""
                if (v.contains('/')) v = v.split('/').maxOf { e -> e.remove(" ", ",", "lm").toInt() }.toString()
                // Runs after the '/' split, so by now v holds digits only when a '/' was present;
                // a "lm-1200 lm-2400" form splits on "lm" and keeps the part after each '-', the
                // empty part before the first "lm" left out.
                if (v.contains("-")) v = v.split("lm").filter { it.isNotEmpty() }.maxOf { e -> e.substringAfter('-').toInt() }.toString()
                // Any leftover non-digit text makes toInt throw; the tail of the reduction is
                // "lm-1200" → split on "lm" gives "-1200" → "1200".
                v.toInt().toString()
            }
            product.translateSpecs()
            // The regex adds " JT" to any "Gladiator" not already followed by it, so "Gladiator
            // Mojave" becomes "Gladiator JT Mojave"; the Mojave step below then leaves "Gladiator
            // JT" with Sub model "Mojave".
            val kcAuto = skuToAuto[product.sku]
                ?.map { it.replace(Regex("Gladiator(?! JT)"), "Gladiator JT") }
                ?.let { ai ->
                    if (ai.any { it.contains("Raptor") }) {
                        // Raptor entries are dropped rather than rewritten. Steps further down
                        // that match also write "Sub model", so the last matching step decides its
                        // value.
                        product.specs["Sub model"] = "Raptor"
                        ai.filter { !it.contains("Raptor") }
                    } else ai
                }
                ?.let { ai ->
                    if (ai.any { it.contains("Non-Limited") }) {
                        product.specs["Примечание"] = "4Runner Non-Limited"
                        // "2020||Toyota||4Runner Non-Limited" becomes "2020||Toyota||4Runner";
                        // trim removes the space left at the end.
                        ai.map { it.remove("Non-Limited").trim() }
                    } else ai
                }
                ?.let { ai ->
                    if (ai.any { it.contains("Mojave") }) {
                        product.specs["Sub model"] = "Mojave"
                        ai.map { it.remove("Mojave").trim() }
                    } else ai
                }
                ?.let { ai ->
                    if (ai.any { it.contains("392") }) {
                        product.specs["Sub model"] = "Rubicon 392"
                        ai.map { it.remove("392").trim() }
                    } else ai
                }
                ?.toSet() ?: setOf()
            CarUtil.setAuto(product, kcAuto)
            product.prepare()
        }

        // Order matters because find takes the first match: "light bar mount" is tested before
        // "light bar" and "mount", so a name with all three words lands in the mount group. Words
        // match as substrings of the lowercased name.
        val bracketSplit = listOf(
            "light bar mount",
            "light bar",
            "light cover",
            "bracket set",
            "wire",
            "wiring",
            "single light",
            "rock light",
            "pod",
            "mount",
            "headlight",
            "fog",
            "light system",
        )
        // A product falls into the first group whose every word occurs in its name
        val bracketGroups = items
            .groupBy { product ->
                (bracketSplit.find { it.split(' ').all { word -> product.name.lowercase().contains(word) } } ?: "other").let { "kc/$it" }
            }
            .mapValues { it.value.toMutableList() }
            .toMutableMap()
        // Creating these lists first keeps the !! lookups below from failing when no name matched
        // "pod" or "wiring".
        bracketGroups.computeIfAbsent("kc/pod") { mutableListOf() }
        bracketGroups.computeIfAbsent("kc/wiring") { mutableListOf() }
        // The single light, rock light and light system groups fold into kc/pod and wire folds
        // into kc/wiring; remove drops their own keys, and an absent group adds nothing.
        bracketGroups["kc/pod"]!!.addAll(bracketGroups.remove("kc/single light") ?: mutableListOf())
        bracketGroups["kc/pod"]!!.addAll(bracketGroups.remove("kc/rock light") ?: mutableListOf())
        bracketGroups["kc/pod"]!!.addAll(bracketGroups.remove("kc/light system") ?: mutableListOf())
        bracketGroups["kc/wiring"]!!.addAll(bracketGroups.remove("kc/wire") ?: mutableListOf())

        // The lambda ignores both arguments and returns the same grouping on every call.
        writer.splitFilesBy { _, _ -> bracketGroups }
        writer.writeXlsx("kc", items)
    }

    fun product(link: String): Collection<Product> {
        val doc = link.getCached()
        // The first cell of each row is the spec name and the second is its value; the putAll
        // calls below overwrite any key already present.
        val specs = doc.select("table#product-attribute-specs-table tbody tr")
            .map { it.child(0).text() to it.child(1).text() }
            .toMutableMap()
        specs.putAll(
            doc.select("div.row-downloads a").map { "File ${it.child(0).text().trim()}" to it.href("https://www.kchilites.com") }
        )
        // Keys follow document order: "Video 0", "Video 1", and so on.
        specs.putAll(
            doc.select("""div[data-role="content"] button[data-videourl]""")
                .mapIndexed { i, it -> "Video $i" to it.attr("data-videourl").convertToShortYoutubeUrl() }
        )
        // Each distinct, non-blank related link is fetched through the cache to read its sku, and
        // the skus are joined with commas.
        specs["Recommended products"] = doc.select("ol#related_products a.product").href()
            .distinct()
            .filter { it.isNotBlank() }
            .joinToString(",") { it.getCached().textFirst("div[itemprop=\"sku\"]") }

        val product = Product(
            doc.textFirst("span.base"),
            "",
            "",
            doc.htmlFirst("div#pdp-editorial-info-boxes") { doc.htmlFirst("div#description", "") },
            doc.contentFirst("""meta[property="product:price:amount"]"""),
            "",
            doc.textFirst("""div[itemprop="sku"]"""),
            "",
            false,
            specs,
            link,
        )
        // A linked set keeps insertion order and drops repeats, so a URL found both in the tabs
        // and in the gallery keeps its first position; the list is reversed before it is stored.
        val imgs = linkedSetOf<String>()
        imgs += doc.select("img.gallery_tab_images").src()
        // The gallery JSON is cut from one line of an inline script, taking the text after "data":
        // up to the last comma. Each first call throws NoSuchElementException when its script or
        // line is absent, which fails the whole product.
        doc.select("script").eachHtml()
            .first { it.contains("data-gallery-role=gallery-placeholder") }
            .split("\n")
            .first { it.contains("\"data\"") }
            .substringAfter("\"data\": ")
            .substringBeforeLast(',')
            .fromJson<List<Map<String, *>>>()
            .map { it["full"].castTo<String>() }
            .run { imgs += this }
        CarUtil.setCarImages(product, imgs.toList().reversed())
        // Only configurable products have a spConfig script; find returns null otherwise and the
        // safe-call chain yields null.
        val spConfigText = doc.select("script").eachHtml()
            .find { it.contains("spConfig") }
        val skuMap = spConfigText
            ?.split("\n")
            ?.first { it.contains("spConfig") }
            ?.substringAfter("\"spConfig\": ")
            ?.substringBeforeLast(',')
            ?.fromJson<Map<String, *>>()
        // A product without variants is returned as scraped, with its page sku.
        if (skuMap == null) return listOf(product)
        // One product per configurable variant, each with its own sku and detail specs
        return skuMap["sku"].castTo<MutableMap<String, String>>()
            .map { (prodId, sku) ->
                product.copy(specs = specs.toMutableMap()).also { prod ->
                    prod.specs += skuMap["details"]
                        .castTo<Map<String, Any?>>()
                        .let { it[prodId]!! }
                        .let { it as String }
                        .parseHtml()
                        .select("td")
                        .map { it.attr("data-th") to it.text() }
                    // Each copy was given its own specs map, so the variant's detail cells
                    // (data-th as name, cell text as value) stay out of the base map and its
                    // siblings. The !! throws when a variant id has no details entry.
                    prod.sku = sku
                }
            }
    }

    // Builds the sku -> "year||make||model" fitment map from the vehicle search
    private fun auto() {
        // Trim names such as "Gladiator Mojave", "Wrangler 392" and "4Runner Non-Limited" produce
        // the fitment strings that main later splits into a base model plus a Sub model or note.
        val makes = mapOf(
            "Ford" to listOf("Bronco", "F-150", "F-250 Super Duty", "F-350 Super Duty", "F-450 Super Duty", "Raptor", "SVT Raptor"),
            "Jeep" to listOf("Gladiator JT", "Gladiator Mojave", "Wrangler 392", "Wrangler 4XE", "Wrangler JK", "Wrangler JL", "Wrangler TJ", "Wrangler YJ"),
            "Polaris" to listOf("RZR XP"),
            "Subaru" to listOf("Forester", "Crosstrek"),
            "Toyota" to listOf("4Runner", "4Runner Non-Limited", "Tacoma", "Tundra")
        )
        // 27 years × 22 models × 2 pages gives 1188 search requests; the sets drop repeats when a
        // product shows up on both pages.
        val skuToAuto = mutableMapOf<String, MutableSet<String>>()
        (1997..2023).forEach { year ->
            makes.forEach { (make, models) ->
                models.forEach { model ->
                    (1..2).forEach { page ->
                        val response = "https://kchilites-com.ecomm-nav.com/nav.js?initial_url=https%3A%2F%2Fwww.kchilites.com%2Fymm.html%23%3FYear%3D$year%26Make%3D${make}%26Model%3D${model.replace(" ", "%2B")}%26search_return%3Dall%26page%3D$page&search_return=all&Year=$year&Make=$make&Model=${model.replace(' ', '+')}&page=$page&callback=jQuery33102717366798853844_1713785081472&_=1713785081474"
                            .print()
                            .connect()
                            .ignoreContentType()
                            .xhr()
                            .defaultUserAgent()
                            .execute()
                            .body()
                        // The body is script text, not HTML; links are taken by splitting on
                        // href=" and reading up to the next quote, keeping only absolute https
                        // URLs. Because product() expands variants, every variant sku receives the
                        // fitment.
                        response
                            .split("href=\"")
                            .asSequence()
                            .map { it.substringBefore('"') }
                            .filter { it.startsWith("https://") }
                            .map { product(it) }
                            .flatten()
                            .map { it.sku }
                            .toList()
                            .forEach { sku ->
                                skuToAuto.computeIfAbsent(sku) { mutableSetOf() }.add("$year||$make||$model")
                            }
                    }
                }
            }
        }
        // Saved as JSON sets, which main reads back as lists.
        skuToAuto.toJsonAndWriteFile("kc_auto.json")
    }

    private fun search(query: String): Collection<String> {
        // The request asks for page 0 with hitsPerPage=9, so each result set contributes at most
        // nine URLs.
        val response = "https://YOUR_APP_ID-3.algolianet.com/1/indexes/*/queries?x-algolia-agent=Algolia%20for%20JavaScript%20(4.13.1)%3B%20Browser%3B%20instantsearch.js%20(4.41.0)%3B%20Magento2%20integration%20(3.10.4)%3B%20JS%20Helper%20(3.8.2)"
            .connect()
            .requestBody("""{"requests":[{"indexName":"PROD_default_products","params":"highlightPreTag=__ais-highlight__&highlightPostTag=__%2Fais-highlight__&page=0&ruleContexts=%5B%22magento_filters%22%5D&hitsPerPage=9&clickAnalytics=true&query=$query&maxValuesPerFacet=10&facets=%5B%22price.USD.default%22%2C%22color%22%2C%22pim_beampattern%22%2C%22categories.level0%22%5D&tagFilters=&numericFilters=%5B%22visibility_search%3D1%22%5D"}]}""")
            .method(Connection.Method.POST)
            .xhr()
            .ignoreContentType()
            .execute()
            .body()
        // The url of every hit across all result sets is flattened into one collection.
        return response.fromJson<Map<String, Any>>()["results"]
            .castTo<List<Map<String, Any>>>()
            .map { it["hits"].castTo<List<Map<String, String>>>().map { map -> map["url"].castTo<String>() } }.flatten()
    }

    private fun category(link: String): Collection<String> {
        val products = mutableListOf<String>()
        // Pages are fetched in order; 45 caps the loop even if the site keeps answering with JSON.
        for (page in 1..45) {
            println("Page $page")
            // maxBodySize(0) lifts jsoup's limit on response size so large listing pages are not
            // truncated.
            val response = "$link?p=$page&is_scroll=1"
                .connect()
                .xhr()
                .ignoreContentType(true)
                .maxBodySize(0)
                .execute()
            // Past the last page the site no longer answers with JSON
            if (response.header("Content-Type") != "application/json") break
            // categoryProducts is an HTML fragment; hrefs are taken from anchors with either
            // product class.
            val ps = response.body()
                .fromJson<Map<String, Any>>()["categoryProducts"]
                .castTo<String>()
                .parseHtml()
                .select("a.product, a.product-item-link")
                .also { println("Found ${it.size}, total: ${products.size + it.size}") }
                .href()
            // Duplicates across pages are kept here; links() removes them.
            products += ps
        }
        return products
    }

    /**
     * A product listed under several of these categories is kept once after distinct.
     */
    private fun links(): Collection<String> = listOf(
        "https://www.kchilites.com/lights.html",
        "https://www.kchilites.com/roof-racks.html",
        "https://www.kchilites.com/accessories.html",
        "https://www.kchilites.com/vehicle.html",
        "https://www.kchilites.com/lifestyle.html",
    ).map { category(it) }
        .flatten()
        .distinct()
}
