/*
 * Holds one scraped product: Collector drops repeats by link, and Writer writes each one as a feed
 * offer.
 */
package util.parser

data class Product(
    val name: String,
    val category: String,
    val images: String,
    val description: String,
    val price: String,
    val vendor: String,
    val sku: String,
    val parentSku: String,
    val available: Boolean,
    val specs: Map<String, String>,
    val link: String
)
