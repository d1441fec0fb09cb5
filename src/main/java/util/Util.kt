/*
 * Shared helpers for fetching and reading pages and writing results. Fetching runs through jsoup:
 * connect sets a browser user agent and a 60 s timeout, fetch adds optional retries, and gget
 * parses the page. getCached sits in front of fetch and keeps one file per URL under cache/ in the
 * working directory. The rest are CSS lookups that fall back to a default or throw, string and
 * collection helpers, Gson JSON, and .xlsx rows read and written through Apache POI.
 */
package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.internal.StringUtil
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import util.parser.Product

object Util {

    // Pages

    fun String.connect(): Connection = Jsoup.connect(this).defaultUserAgent().timeout(60_000)

    fun Connection.defaultUserAgent(): Connection =
        userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")

    fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

    fun Connection.ignoreContentType(): Connection = ignoreContentType(true)

    /**
     * Size 0 lifts jsoup's limit on the body size.
     */
    fun Connection.largeBody(): Connection = maxBodySize(0)

    fun String.gget(retry: Boolean = false): Document = connect().gget(retry)

    fun Connection.gget(retry: Boolean = false): Document = fetch(retry).parse()

    // With retry, a failed request is tried twice more; the last failure is thrown as it is.
    private fun Connection.fetch(retry: Boolean): Connection.Response {
        // Only IOException is retried; any other exception ends the first attempt. The last try
        // sits outside the loop so that its failure reaches the caller.
        repeat(if (retry) 2 else 0) {
            try {
                return execute()
            } catch (e: IOException) {
                println("Retry ${request().url()}: $e")
            }
        }
        return execute()
    }

    fun String.getCached(retry: Boolean = false): Document = connect().getCached(retry)

    // One file per URL in cache/, named by the URL's hash, holding the page as it was received.
    fun Connection.getCached(retry: Boolean = false): Document {
        val url = request().url().toString()
        // Each digest byte becomes two lowercase hex characters, so every name has 64 characters.
        // URLs that differ only in the query still get different files.
        val file = File("cache", MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) })
        // The URL is the base URI, so relative links in a cached page resolve as they would live.
        // There is no expiry: a cached file is used until it is deleted.
        if (file.exists()) return Jsoup.parse(file.readText(), url)
        val response = fetch(retry)
        // cache/ may not exist yet on the first fetch.
        file.parentFile.mkdirs()
        file.writeText(response.body())
        return response.parse()
    }

    fun String.parseHtml(): Document = Jsoup.parse(this)

    /**
     * Only a missing element falls back to default. A matched element with empty text returns "".
     * With no default, the call throws.
     */
    private fun Element.first(css: String, default: String?, value: (Element) -> String): String =
        selectFirst(css)?.let(value) ?: default ?: throw NoSuchElementException("Nothing matches $css")

    fun Element.textFirst(css: String, default: String? = null) = first(css, default) { it.text() }

    fun Element.htmlFirst(css: String, default: String? = null) = first(css, default) { it.html() }

    /**
     * The lambda runs only when nothing matches, and this overload never throws.
     */
    fun Element.htmlFirst(css: String, default: () -> String) = selectFirst(css)?.html() ?: default()

    fun Element.outerHtmlFirst(css: String, default: String? = null) = first(css, default) { it.outerHtml() }

    fun Element.ownTextFirst(css: String, default: String? = null) = first(css, default) { it.ownText() }

    fun Element.contentFirst(css: String, default: String? = null) = first(css, default) { it.attr("content") }

    fun Element.valueFirst(css: String, default: String? = null) = first(css, default) { it.attr("value") }

    fun Element.exists(css: String) = selectFirst(css) != null

    fun Element.href(base: String = baseUri()): String = StringUtil.resolve(base, attr("href"))

    fun Element.src(base: String = baseUri()): String = StringUtil.resolve(base, attr("src"))

    fun Elements.href() = map { it.href() }

    fun Elements.src() = map { it.src() }

    fun Elements.eachHtml() = map { it.html() }

    /**
     * jsoup's "abs:" prefix resolves each value against the element's base URI and gives "" when
     * it can't.
     */
    fun Elements.attrWithPrefix(name: String) = map { it.attr("abs:$name") }

    /**
     * Only elements with two or more children count. Example: <tr><td>Power:</td><td>10
     * W</td></tr> gives "Power" to "10 W". A repeated name keeps the later value.
     */
    fun Elements.specs(): MutableMap<String, String> = filter { it.childrenSize() > 1 }
        .map { it.child(0).text().trim(':', ' ') to it.child(1).text() }.toMutableMap()

    fun NodeList.toList(): List<Node> = (0 until length).map { item(it) }

    /**
     * textContent includes the text of all descendants. The result is null when no child has that
     * name.
     */
    fun NodeList.textFirst(name: String): String? = toList().firstOrNull { it.nodeName == name }?.textContent

    // Strings and collections

    fun String.remove(vararg parts: String) = parts.fold(this) { res, it -> res.replace(it, "") }

    fun String.remove(vararg chars: Char) = filterNot { it in chars }

    /**
     * Every part must occur, case-sensitively. With no parts the result is true.
     */
    fun String.contains(vararg parts: CharSequence) = parts.all { contains(it, false) }

    /**
     * With no parts the result is false.
     */
    fun String.containsAny(vararg parts: String, ignoreCase: Boolean = false) = parts.any { contains(it, ignoreCase) }

    fun String.convertToShortYoutubeUrl(): String =
        "https://youtu.be/" + if (contains("v=")) substringAfter("v=").substringBefore('&')
        else substringAfterLast('/').substringBefore('?')

    fun <K, V> Iterable<Pair<K, V>>.toMutableMap(): MutableMap<K, V> = toMap(mutableMapOf())

    fun Iterable<String>.filterNotBlank() = filter { it.isNotBlank() }

    fun <T> T.print(): T = also { println(it) }

    // The products of one page and its modifications share the first one's link as parent.
    fun List<Product>.addParent(): List<Product> = onEach { it.parent = first().link }

    @Suppress("UNCHECKED_CAST")
    fun <T> Any?.castTo(): T = this as T

    /**
     * The anonymous TypeToken keeps the full generic type, such as List<Product>, which Gson
     * needs.
     */
    inline fun <reified T> String.fromJson(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)

    fun Any.toJsonAndWriteFile(file: String) = File(file).writeText(Gson().toJson(this))

    // Files

    fun readLines(file: String) = File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() }

    fun readString(file: String) = File(file).readText()

    /**
     * Lines are joined without a trailing newline.
     */
    fun Collection<String>.writeFile(file: String) = File(file).writeText(joinToString("\n"))

    // Rows of the first sheet, keyed by the header row's names.
    fun readExcelRows(file: String): List<Map<String, String?>> = XSSFWorkbook(File(file)).use { book ->
        val format = DataFormatter()
        val rows = book.getSheetAt(0).toList()
        val header = rows.firstOrNull()?.map { format.formatCellValue(it) } ?: listOf()
        // Every row map has every header name, with null for a missing cell. Cells past the header
        // are ignored. An empty sheet gives an empty list.
        rows.drop(1).map { row -> header.withIndex().associate { (i, name) -> name to row.getCell(i)?.let(format::formatCellValue) } }
    }

    // The header is every key in first-seen order, one row per map.
    fun writeRowsXlsx(file: String, rows: List<Map<String, String>>) = XSSFWorkbook().use { book ->
        val sheet = book.createSheet()
        val header = rows.flatMap { it.keys }.distinct()
        val head = sheet.createRow(0)
        header.forEachIndexed { i, name -> head.createCell(i).setCellValue(name) }
        rows.forEachIndexed { r, row ->
            val line = sheet.createRow(r + 1)
            // A key a row lacks leaves its cell absent, so readExcelRows reads it back as null,
            // while "" is written and read back as "".
            header.forEachIndexed { i, name -> row[name]?.let { line.createCell(i).setCellValue(it) } }
        }
        // The absolute form gives a bare file name a parent directory. Without it, parentFile is
        // null.
        File(file).absoluteFile.parentFile.mkdirs()
        File(file).outputStream().use { book.write(it) }
    }
}
