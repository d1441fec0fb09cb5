/*
 * Unit checks of shared rules. Collector skips a failing link and keeps the others. getCached
 * answers from its file once it is written. The node and cell mappers are checked on small
 * hand-made inputs.
 */
import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import unnamed.ArticleText
import unnamed.IdNodeText
import unnamed.ImageLinkText
import unnamed.PictureLinks
import unnamed.SpecsListCellMapper
import unnamed.VolumeCellMapper
import util.Util.getCached
import util.parser.Collector
import util.parser.Product

class RulesTest {
    @Test
    fun collectorSkipsALinkThatFails() {
        val collector = Collector { link ->
            check(link != "bad")
            listOf(Product(link, "", "", "", "", "", "", "", false, mutableMapOf(), link))
        }
        assertEquals(listOf("a", "b"), collector.collectProducts(listOf("a", "bad", "b")).map { it.name })
    }

    @Test
    fun getCachedAnswersFromItsCache() {
        val url = "https://lanratra.com/ru/air-filter"
        // The first call fills the cache. The file holding the page is then found by its content
        // and overwritten, so the second call can only answer from disk.
        url.getCached()
        File("cache").listFiles()!!.filter { it.readText().contains(">Air filter</h1>") }
            .forEach { it.writeText("<a href=\"/cached\">cached</a>") }
        // The relative href resolves against the URL used as the cached page's base URI.
        assertEquals("https://lanratra.com/cached", url.getCached().selectFirst("a").attr("abs:href"))
    }

    @Test
    fun nodeAndCellMappers() {
        val item = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse("""<item><id>7</id><article>A-1</article><image_link>
                a.jpg </image_link><additional_image_link>b.jpg</additional_image_link>
                <picture>p.jpg</picture><picture>q.jpg?x=1</picture></item>""".byteInputStream()).documentElement
        // The whitespace around a.jpg doesn't reach the result, and the two image links are joined
        // with ';'.
        assertEquals(listOf("7", "A-1", "a.jpg;b.jpg", "p.jpg?.jpg;q.jpg?x=1&.jpg"),
            listOf(IdNodeText, ArticleText, ImageLinkText, PictureLinks).map { it(item) })
        val row = XSSFWorkbook().createSheet().createRow(0)
        val cells = listOf("до 23 куб.м", "больше 65 куб.м", "10 - 20 куб.м").mapIndexed { i, text -> row.createCell(i).apply { setCellValue(text) } }
        // Each mapper call gets the cell's index as its first argument, and the results are
        // compared as pairs.
        assertEquals(listOf(1 to "0-23", 2 to "65,1-9007199254740991", 3 to "10-20"), cells.mapIndexed { i, cell -> VolumeCellMapper(i, cell) })
        assertEquals(10 to "до 23 куб.м", SpecsListCellMapper(1, cells[0]))
    }
}
