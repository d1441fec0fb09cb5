/*
 * Runs each program end to end and checks what it writes. XML offers are read back with jsoup's
 * XML parser, and spreadsheets with readExcelRows. Programs that end the process run through
 * runJava in a separate JVM, with a temporary directory as the working directory. The others run
 * inside the test JVM, so their files land in its working directory. Several tests also call a
 * program's product function on a single page.
 */
import auto.kchilites.KchilitesCom
import java.io.File
import java.nio.file.Path
import lanratra.LanratraProductList
import obroria.ObroriaComUa
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import st.StInUa
import telrelia.TelreLiaCom
import ulka.UlkaUa
import util.Util.readExcelRows
import util.parser.Product
import util.parser.Writer
import wellarix.WellarixUa

// One test a program, run against the stand-in (stubs/serve); the working directory is target/test-run.
class ProgramsTest {
    /**
     * The build must set project.basedir. Without it, File gets null and throws. It is used to
     * find stubs/input.
     */
    private val root = File(System.getProperty("project.basedir"))

    /**
     * The XML parser keeps tag names as written, so "offer", "param" and "vendor" are selected
     * exactly.
     */
    private fun offers(file: String) = Jsoup.parse(File(file).readText(), "", Parser.xmlParser()).select("offer")

    /**
     * eachText skips elements with no text, so texts(...).single() fails when a value is empty as
     * well as when it is missing.
     */
    private fun Element.texts(css: String) = select(css).eachText()

    // A program whose main ends with exitProcess runs in its own JVM, with the stand-in's settings.
    private fun runJava(main: String, dir: Path): String {
        // The child JVM gets the same host-file and trust-store settings as this one, so it
        // reaches the same servers this JVM does.
        val settings = listOf("jdk.net.hosts.file", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword")
            .map { "-D$it=${System.getProperty(it)}" }
        val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path) + settings +
                listOf("-cp", System.getProperty("java.class.path"), main))
            .directory(dir.toFile()).redirectErrorStream(true).start()
        // All output is read before waitFor, so the child can't stall on a full pipe. stderr is
        // merged into it.
        val out = process.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test, with the child's output as the message.
        assertEquals(0, process.waitFor(), out)
        return out
    }

    @Test
    fun stInUa() {
        StInUa.main(arrayOf())
        val offers = offers("st_in_ua.xml")
        assertEquals(listOf("Desk Lamp", "Floor Lamp"), offers.map { it.texts("name").single() })
        // Only the first offer is checked for a price.
        assertEquals(listOf("1250"), offers[0].texts("price"))
        assertEquals(listOf("true", "false"), offers.map { it.attr("available") })
        assertEquals(listOf("10 W"), offers[0].texts("param[name=Power]"))
        assertEquals("ST-1", StInUa.product("https://st.in.ua/product/desk-lamp/").sku)
    }

    @Test
    fun obroriaComUa() {
        ObroriaComUa.main(arrayOf())
        val offers = offers("obroria.xml")
        assertEquals(listOf("Lampa 1", "Lampa 2", "Stanciya 1"), offers.map { it.texts("name").single() })
        // A comma-separated selector returns matches in document order, not selector order. That
        // is why the Power param's "60 W" comes first.
        assertEquals(listOf("60 W", "MPN-1", "OB-1"), offers[0].texts("param[name=part-number], param[name=article], param[name=Power]"))
    }

    @Test
    fun telreLiaCom() {
        TelreLiaCom.main(arrayOf())
        val offers = offers("store_in_ua.xml")
        assertEquals(listOf("TR-101", "TR-102", "TR-200"), offers.map { it.attr("id") })
        // The first two offers share a parent and form group "1". The third has no group_id, and
        // attr gives "".
        assertEquals(listOf("1", "1", ""), offers.map { it.attr("group_id") })
        // No offer may have any price, categoryId or param element.
        assertTrue(offers.select("price, categoryId, param").isEmpty())
        assertEquals(listOf("Telrelia", "Telrelia", "Telrelia"), offers.map { it.texts("vendor").single() })
        // The program also writes its list of links to links.txt.
        assertEquals(listOf("https://telrelia.com/ru/phone", "https://telrelia.com/ru/charger"), File("links.txt").readLines())
    }

    @Test
    fun ulkaUa() {
        UlkaUa.main(arrayOf())
        val rows = readExcelRows("ulka.xlsx")
        assertEquals(listOf("Lamp", "Lamp White", "Candle"), rows.map { it["name"] })
        // A variant's parent is the link of the first product on its page, as addParent sets it.
        assertEquals(listOf("https://ulka.ua/lamp/", "https://ulka.ua/lamp/", "https://ulka.ua/candle/"), rows.map { it["parent"] })
        assertEquals("Catalog/Lamps", rows[0]["category"])
        assertEquals(listOf("Black", "White", "Red"), rows.map { it["Колір"] })
    }

    @Test
    fun kchilitesCom() {
        // The input files are copied into the working directory, overwriting earlier copies.
        File(root, "stubs/input").listFiles()!!.forEach { it.copyTo(File(it.name), true) }
        KchilitesCom.main(arrayOf())
        // There is one spreadsheet per group under kc/. The wiring file has no rows, so it reads
        // back as an empty list.
        val groups = listOf("light bar", "light bar mount", "pod", "wiring").associateWith { readExcelRows("kc/$it.xlsx") }
        assertEquals(listOf(listOf("KC-1001"), listOf("KC-7001"), listOf("KC-2001", "KC-2002"), listOf()), groups.values.map { rows -> rows.map { it["sku"] } })
        val bar = groups.getValue("light bar").single()
        assertEquals(listOf("36", "1200", "Точечный", "Ford F-150 2019;Jeep Wrangler JL 2021", "Prop65 Warning", "KC-7001"),
            listOf("Мощность Вт.", "Световой поток, Лм", "Тип луча", "Авто", "California Residents:", "Recommended products").map { bar[it] })
        assertEquals("https://youtu.be/pro6video", bar["Video 0"])
        // The destructuring needs at least two pod rows.
        val (variant, other) = groups.getValue("pod")
        assertEquals(listOf("40", "3200", "Mojave", "Jeep Gladiator JT 2020"), listOf("Мощность Вт.", "Световой поток, Лм", "Sub model", "Авто").map { variant[it] })
        // The second pod has no power value, so its cell is absent and reads back as null.
        assertEquals(listOf(null, "2000", "Jeep Gladiator JT 2022"), listOf("Мощность Вт.", "Световой поток, Лм", "Авто").map { other[it] })
        assertEquals(null, groups.getValue("light bar mount").single()["California Residents:"])
    }

    @Test
    fun lanratraCom(@TempDir dir: Path) {
        // The temporary directory is the child's working directory, so the inputs must be copied
        // there first.
        listOf("pira-ua", "pira-ru").forEach { File(root, "stubs/input/$it").copyTo(dir.resolve(it).toFile()) }
        runJava("lanratra.LanratraCom", dir)
        // An empty sku was written as an empty cell and reads back as "", not null.
        assertEquals(listOf(mapOf("link" to "https://lanratra.com/ru/oil-filter", "manufacturer" to "Bosch", "sku" to "LR-100", "part-number" to "LR-100-MPN"),
            mapOf("link" to "https://lanratra.com/ru/cabin-filter", "manufacturer" to "Mann", "sku" to "", "part-number" to "CU-1919")),
            readExcelRows(dir.resolve("lanratra.xlsx").toString()))
    }

    @Test
    fun lanratraProductList() {
        val product = LanratraProductList("https://lanratra.com/ru/oil-filter").single()
        // The description keeps the list HTML, while the table must be gone.
        assertTrue(product.description.contains("<ul>\n <li>Height 120 mm</li>"), product.description)
        assertFalse(product.description.contains("<table>"))
        assertEquals(mapOf("Вес" to "0.4 кг"), product.specs)
        assertEquals(listOf("LR-100", "Filters", "https://lanratra.com/image/LR-100.jpg", "350", "true"),
            listOf(product.sku, product.category, product.images, product.price, product.inStock.toString()))
    }

    @Test
    fun wellarixUa(@TempDir dir: Path) {
        (0..19).forEach { i ->
            Writer().writeXlsx(dir.resolve("y/part-$i").toString(), listOf("", "https://www.wellarix.ua/a.jpg").map {
                Product("Book", "", it, "", "", "", "", "", true, mutableMapOf(), "https://www.wellarix.ua/ua/book-$i.html")
            })
        }
        assertTrue(runJava("wellarix.WellarixUa", dir).contains("Total: 20"))
        val book = WellarixUa.product("https://www.wellarix.ua/ua/kobzar.html")
        assertEquals(mapOf("Автор" to "Іван Франко", "Мова" to "Українська"), book.specs)
        assertEquals("https://www.wellarix.ua/media/kobzar-1.jpg;https://www.wellarix.ua/media/kobzar-2.jpg", book.images)
        assertEquals("https://www.wellarix.ua/media/lisova-pisnia-cover.jpg", WellarixUa.product("https://www.wellarix.ua/ua/lisova-pisnia.html").images)
    }
}
