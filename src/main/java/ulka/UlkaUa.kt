/*
 * Collects product links from the first three catalog listing pages, then scrapes each product and
 * its linked modification pages into Product records and writes them to an "ulka" spreadsheet.
 */
package ulka

import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object UlkaUa {

  @JvmStatic
  fun main(args: Array<String>) {
    val products = Collector(this::product).collectProducts(links())
    Writer().writeXlsx("ulka", products)
  }

  // A product page plus every modification page it links to
  private fun product(link: String): Collection<Product> = with(Util) {
    val all = link.getCached()
    // The starting link is added to the set, so the base page is always parsed once, even if it
    // also links to itself.
    val mods = setOf(link) + all.select("div#product a[href^=\"http\"]").href()
    mods.map { single(it) }.addParent()
  }

  private fun single(link: String): Product = with(Util) {
    val all = link.getCached()
    val title = all.textFirst("h1.fm-page-title")
    val list = all.select("ul.breadcrumb a").eachText()
    // Skips the first breadcrumb entry, so ["Home", "Lamps", "Wall"] becomes "Lamps/Wall".
    val cats = list.drop(1).joinToString("/")
    val pics = all.select("a.oct-gallery").href().joinToString(";")
    val desc = all.htmlFirst("div[data-type=\"description\"]", "")
    val specs = all.select("div.fm-product-attributtes-cont > div")
    Product(title, cats, pics, desc, "", "", "", "", false, specs.specs(), link)
  }

  private fun links(): Collection<String> = with(Util) {
    (1..3)
      .map {
        "https://ulka.ua/catalog-ua/?page=$it".gget()
          .select("div.fm-module-img > a").href()
      }
      .flatten().distinct()
  }
}
