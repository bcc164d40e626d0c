package util.parser

class Collector(private val collect: (String) -> Collection<Product>) {

    // A link that fails is reported and skipped; a product reached again from a sibling's link is left out.
    fun collectProducts(links: List<String>): List<Product> = links
        .flatMap {
            try {
                collect(it)
            } catch (e: Exception) {
                println("$it failed: $e")
                listOf()
            }
        }
        .distinctBy { it.link }
}
