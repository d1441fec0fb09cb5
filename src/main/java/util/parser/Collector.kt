package util.parser

class Collector(private val parse: (String) -> Collection<Product>) {

    // A link whose page fails is printed and skipped; the products keep the links' order.
    fun collectProducts(links: Collection<String>): List<Product> = links.flatMapIndexed { i, link ->
        println("${i + 1}/${links.size} $link")
        // Only Exception is caught; an Error such as OutOfMemoryError still stops the run.
        try {
            parse(link)
        } catch (e: Exception) {
            println("Failed $link: $e")
            listOf()
        }
    }
}
