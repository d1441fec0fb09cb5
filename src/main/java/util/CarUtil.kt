/*
 * Fills a Product's car fields: fitment entries become the "Авто" spec, image links one ';'-joined
 * string, and prepare trims spec values and drops blank ones.
 */
package util

import util.parser.Product

object CarUtil {

    // Fitment entries "year||make||model" become "make model year", sorted and joined with ';'.
    fun setAuto(product: Product, auto: Set<String>) {
        if (auto.isEmpty()) return
        product.specs["Авто"] = auto.map { it.split("||").let { (year, make, model) -> "$make $model $year" } }
            .sorted().joinToString(";")
    }

    fun setCarImages(product: Product, images: List<String>) {
        product.images = images.joinToString(";")
    }

    fun Product.prepare() {
        specs.replaceAll { _, value -> value.trim() }
        // Removing through values deletes whole entries from specs.
        specs.values.removeIf { it.isBlank() }
    }
}
