package util.parser

data class Product(
    val name: String,
    var category: String,
    var images: String,
    val description: String,
    var price: String,
    val manufacturer: String,
    var sku: String,
    val mpn: String,
    val inStock: Boolean,
    val specs: MutableMap<String, String>,
    val link: String,
    var priceSpecial: String = "",
    var parent: String = "",
) {
    // A missing or blank spec is left as it is.
    fun transformSpec(name: String, transform: (String) -> String) {
        specs[name]?.takeIf { it.isNotBlank() }?.let { specs[name] = transform(it) }
    }

    // Renames the site's spec names to the car shop's names for this kind of product.
    fun replaceCarSpecs(type: String, ignoreCase: Boolean = false) {
        // filter copies the matching keys first, so removing from specs inside forEach can't break
        // the iteration; when several site names map to one shop name, the last mapping wins.
        resourceMap("cars/$type.txt").forEach { (site, shop) ->
            specs.keys.filter { it.equals(site, ignoreCase) }.forEach { specs[shop] = specs.remove(it)!! }
        }
    }

    fun translateSpecs() {
        val translations = resourceMap("translations.txt")
        // Only whole values are matched; a value not in the file stays as it is.
        specs.replaceAll { _, value -> translations[value] ?: value }
    }
}

// "name=value" lines of a resource
private fun resourceMap(path: String): Map<String, String> =
    Product::class.java.getResource("/$path")!!.readText().lines().filter { it.contains('=') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
