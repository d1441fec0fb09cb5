/*
 * Turns products into output files. writeXlsx writes one row per product, with the chosen columns
 * followed by its specs, into one or more files. writeXml builds a YML catalog DOM of categories
 * and offers, links offers that share a parent with group ids, and writes the result indented.
 * splitFilesBy and offerID only affect writes made after they are called. By default there is one
 * file named after the given name, and offer ids are 1-based positions.
 */
package util.parser

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Element
import unnamed.Category
import util.Util

class Writer(private val columns: List<String> = ALL) {
    private var split: (String, List<Product>) -> Map<String, List<Product>> = { name, products -> mapOf(name to products) }
    private var offerID: ((Product) -> String)? = null

    // From then on writeXlsx writes one file per key of split's map.
    fun splitFilesBy(split: (String, List<Product>) -> Map<String, List<Product>>) {
        this.split = split
    }

    fun offerID(id: (Product) -> String) {
        offerID = id
    }

    /**
     * Each key of split gets ".xlsx" appended. Specs are added after the columns, so a spec with a
     * column's name replaces that value. getValue throws for a column name that fields doesn't
     * produce.
     */
    fun writeXlsx(name: String, products: List<Product>) = split(name, products).forEach { (file, list) ->
        Util.writeRowsXlsx("$file.xlsx", list.map { product ->
            fields(product).let { fields -> columns.associateWith { fields.getValue(it) } } + product.specs
        })
    }

    // A YML catalog: the categories from the products' "A/B" paths, then an offer per product.
    fun writeXml(file: String, products: List<Product>, fields: List<String> = listOf()) {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val shop = doc.appendChild(doc.createElement("yml_catalog")).appendChild(doc.createElement("shop"))
        // Creates the child with its text, appends it to this element and returns the child, so
        // attributes can be set on it.
        fun Element.add(name: String, text: String = "") = doc.createElement(name).also {
            it.textContent = text
            appendChild(it)
        }
        val categories = categories(products)
        val categoriesElement = shop.appendChild(doc.createElement("categories")) as Element
        categories.values.forEach { category ->
            categoriesElement.add("category", category.name).apply {
                setAttribute("id", category.id)
                category.parent?.let { setAttribute("parentId", it) }
            }
        }
        // Only parents shared by two or more products get a group, numbered from "1" in first-seen
        // order. For parents [A, A, B], A gets "1" and B gets no group_id.
        val groups = products.map { it.parent }.filter { it.isNotBlank() }.groupingBy { it }.eachCount()
            .filterValues { it > 1 }.keys.withIndex().associate { (i, parent) -> parent to "${i + 1}" }
        val offers = shop.appendChild(doc.createElement("offers")) as Element
        products.forEachIndexed { i, product ->
            offers.add("offer").apply {
                setAttribute("id", offerID?.invoke(product) ?: "${i + 1}")
                setAttribute("available", product.inStock.toString())
                groups[product.parent]?.let { setAttribute("group_id", it) }
                add("url", product.link)
                add("name", product.name)
                // A blank price leaves out the element, and a category missing from the map leaves
                // out categoryId.
                if (product.price.isNotBlank()) add("price", product.price)
                categories[product.category]?.let { add("categoryId", it.id) }
                product.images.split(';').filter { it.isNotBlank() }.forEach { add("picture", it) }
                add("description", product.description)
                // Specs named in fields become elements of that name, and the rest become param
                // elements. A name that isn't a valid XML name makes createElement throw.
                fields.forEach { field -> product.specs[field]?.let { add(field, it) } }
                product.specs.filterKeys { it !in fields }.forEach { (name, value) -> add("param", value).setAttribute("name", name) }
            }
        }
        File(file).absoluteFile.parentFile.mkdirs()
        TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
            .transform(DOMSource(doc), StreamResult(File(file)))
    }

    // Each level of a path is a category; its id is its place in first-seen order.
    private fun categories(products: List<Product>): Map<String, Category> {
        val res = linkedMapOf<String, Category>()
        // A blank category splits into [""] and is skipped.
        products.map { it.category.split('/') }.filter { it.first().isNotBlank() }.forEach { parts ->
            var parent: Category? = null
            parts.indices.forEach { i ->
                parent = res.getOrPut(parts.take(i + 1).joinToString("/")) { Category(parts[i], parent?.id, "${res.size + 1}") }
            }
        }
        return res
    }

    /**
     * The keys match the names in ALL, and inStock becomes "true" or "false".
     */
    private fun fields(product: Product) = with(product) {
        mapOf(
            "link" to link, "name" to name, "category" to category, "images" to images, "description" to description,
            "price" to price, "priceSpecial" to priceSpecial, "manufacturer" to manufacturer, "sku" to sku, "mpn" to mpn,
            "inStock" to inStock.toString(), "parent" to parent,
        )
    }

    companion object {
        private val ALL = listOf("link", "name", "category", "images", "description", "price", "priceSpecial",
            "manufacturer", "sku", "mpn", "inStock", "parent")

        /**
         * Specs are still added after these columns.
         */
        fun forCars() = Writer(listOf("sku", "name", "price", "images", "description", "link"))
    }
}
