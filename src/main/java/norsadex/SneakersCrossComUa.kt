/*
 * Scrapes a shoe store's catalog into an XML product feed. main gets product links from links(),
 * which walks the category pages and pages through each leaf listing. Collector calls
 * collectProduct on each link. collectProduct expands a product into links for its modification
 * variants, parses each variant with collectSingle, and passes the list through addParent. When
 * SECOND_LANG is set, each product is fetched twice: the /ru/ page supplies name and description,
 * while the Ukrainian page's values go into specs under name_ua and description_ua, the same keys
 * writeXml is given as extra columns.
 */
package norsadex

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.Connection
import util.*
import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object SneakersCrossComUa {

    /**
     * Gates both the second-language fetch in collectSingle and the writeXml call in main, so when
     * it is false main collects and writes nothing.
     */
    private const val SECOND_LANG = true

    @JvmStatic
    fun main(args: Array<String>) {
        val categories = links()

        Writer().categoriesFile("sneakers-categories_.json")
            .apply {
                // Each XML offer is identified by the product's sku.
                xmlOfferID {
                    it.sku
                }
            }
            .run {
                if (SECOND_LANG)
                    // Links containing "/ru/" are dropped so that only Ukrainian pages are
                    // collected; the Russian text is fetched per product instead.
                    writeXml("sneakers", Collector(::collectProduct)
                        .collectProducts(categories.filter { "/ru/" !in it }),
                        listOf("name_ua", "description_ua", "price_old")
                    )
            }
    }


    /**
     * Returns no links for a page that shows catalog cards, only the link itself when there is no
     * modification form, and otherwise every variant link the modification endpoint resolves.
     */
    private fun collectProductVariations(link: String): Collection<String> {

        val res = Util.gget(link)

        return if (res.exists("a.catalogCard-image"))
            listOf()
        else if (res.exists("""form[data-action*="/catalog/load-modification/"]""")) {
            val base = res.selectFirst("""form[data-action*="/catalog/load-modification/"]""")!!
                .attrWithPrefix("data-action", "https://sneakers-kross.com.ua/")
            val mods = res.select("""form[data-action*="/catalog/load-modification/"] div.modification""")
            // Starts with the product link, and as a set it merges values that resolve to the same
            // variant page.
            val links = mutableSetOf(link)
            (0 until mods.size).forEach { i ->
                i.print()

                // Pairs of data-prop and value from every other modification group, posted
                // alongside group i's value so that only one dimension changes per request. For
                // example, with size and colour, each size is posted with the current colour, and
                // each colour with the current size.
                val others = mods.filterIndexed { i2, _ -> i2 != i }
                    .map { it.selectFirst(":root input") }.map { it!!.attr("data-prop") to it.attr("value") }

                val param = mods[i].selectFirst(":root input")!!.attr("name")
                val name = mods[i].selectFirst(":root input")!!.attr("data-prop")

                // Each modification value is resolved to its product link through the modification endpoint
                mods[i].select(":root a").attrWithPrefix("data-value").forEach { value ->
                    links.add(
                        "https://sneakers-kross.com.ua" + Gson().fromJson<Map<*, *>>(
                            Util.defaultUserAgent(
                                (base + name + "/").print().connect()
                                    .xhr()
                                    .ignoreContentType(true)
                                    .method(Connection.Method.POST)
                            )
                                .data(param, value).apply {
                                    others.forEach {
                                        data(it.first, it.second)
                                    }
                                }
                                .execute().body(),
                            object : TypeToken<Map<*, *>>() {}.type
                        )["response"].castTo<Map<*, *>>()["link"].castTo<String>()
                    )


                }



            }

            println(links)

            links.add(link)

            // Drops links built from a missing "link" value in the response
            links.filter { !it.endsWith("uanull") }
        } else listOf(link)
    }


    /**
     * If the page lists subcategory cards, recurses into each one and merges the results without
     * duplicates. Otherwise it treats the page as a leaf listing and collects product links page
     * by page in insertion order.
     */
    private fun category(link: String): Collection<String> {

        val res = Util.gget(link)
        println("category $link")
        return if (res.exists("a.catalogCard-a"))
            res.select("a.catalogCard-a").href("https://sneakers-kross.com.ua/").map {
                category(it)
            }.flatten().distinct()
        else linkedSetOf<String>().apply {

            for (page in 1 until 151) {
                println(page)
                try {
                    val ln = if (page == 1)
                        link
                    else
                        if (link.contains("/filter"))
                            "${link.trim('/')};page=${page}/"
                        else
                            "${link.trim('/')}/filter/page=${page}/"


                    val res = ln
                        .connect()
                        .ignoreHttpErrors(true)
                        .execute()
                    // ignoreHttpErrors lets a 404 arrive as a status code, and the first missing
                    // page ends pagination.
                    if (res.statusCode() == 404) break

                    res
                        .parse()
                        .select("div.catalogCard-title > a")
                        .href("https://sneakers-kross.com.ua/")
                        .let { addAll(it) }
                } catch (t: Exception) {
                    // Any failure stops paging for this category but keeps the links already
                    // added.
                    println("$link page $page failed: $t")
                    break
                }
            }
        }

    }

    /**
     * Results from the four root categories are concatenated without removing duplicates across
     * roots.
     */
    private fun links() = listOf(
        "https://sneakers-kross.com.ua/krosivky-ta-kedy/",
        "https://sneakers-kross.com.ua/aksessuary/",
        "https://sneakers-kross.com.ua/zimnyaya-obuv/",
        "https://sneakers-kross.com.ua/vzuttia-na-lito/"
    ).map { category(it) }.flatten()

    private fun collectProduct(link: String): Collection<Product> {

        return collectProductVariations(link)
            .map { collectSingle(it) }
            .addParent()
    }

    private fun collectSingle(link: String): Product {

        var res = Util.gget(link)

        val sku = res.contentFirst("""meta[itemprop="sku"]""")

        // Each modification block becomes "MOD-<title>" mapped to the text of its anchor with
        // onclick "return false;", or to that anchor's title attribute when the text is blank.
        // Blocks without such an anchor are filtered out.
        val mods = res.select("""div.modification""")
            .map {
                "MOD-${it.ownTextFirst(":root div.modification__title").remove("\n").trim()}" to
                        it.selectFirst(":root a[onclick=\"return false;\"]").run {
                            if (this?.text()?.trim()?.isBlank() == true)
                                attr("title")
                            else
                                this?.text()?.trim()
                        }
            }
            .filter {
                it.second != null
            }
            .map { it.castTo<Pair<String, String>>() }

        var name = res.textFirst("h1.product-title")

        // Breadcrumb texts without the last one, joined by "/".
        val cat = res.select("""div.breadcrumbs-i [itemprop="item"]""")
            .dropLast(1)
            .joinToString("/") { it.text() }

        // Image URLs from three gallery markups are merged into one set to drop repeats, then
        // joined with ";".
        val images = res.select("""a.gallery__thumb-link""")
            .attrWithPrefix("data-href", "https://sneakers-kross.com.ua")
            .toMutableSet()
            .apply {
                addAll(res.select("""li.gallery__item a""").href("https://sneakers-kross.com.ua"))
                addAll(
                    res.select("""span.gallery__link[data-href]""")
                        .attrWithPrefix("data-href", "https://sneakers-kross.com.ua")
                )
            }

        // Description HTML is limited to 32,700 characters; an empty string is used when the block
        // is missing.
        var description = res.selectFirst("""div.product-description""")?.html()?.take(32_700) ?: ""

        var price = res.selectFirst("""meta[itemprop="price"]""").attr("content")

        // Every variant is given itself as parent SKU.
        val parentSku = sku

        // A product counts as available unless the out-of-stock marker is present.
        val available = res.select("div.product-header__availability--out-of-stock").isEmpty()

        val specs = res.select("""tr.product-features__row""")
            .map { it.selectFirst(":root th").text().trim() to it.selectFirst(":root td").text().trim() }
            .toMap()
            .toMutableMap()
            .apply {
                put("ORIGINAL SKU", res.contentFirst("""meta[itemprop="sku"]"""))
                putAll(mods)
                if (SECOND_LANG) {
                    // The Russian page is found by inserting "ru/" after ".ua/", and it overwrites
                    // name and description.
                    Util.gget(link.replace(".ua/", ".ua/ru/")).apply {
                        name = textFirst("h1.product-title")
                        description = htmlFirst("""div.product-description""", "")
                    }
                    // res still holds the Ukrainian page, so these keys keep its values. price_old
                    // falls back to "0" when no original price is present.
                    put("name_ua", res.textFirst("h1.product-title"))
                    put("description_ua", res.htmlFirst("""div.product-description""", ""))
                    put("price_old", res.contentFirst("""meta[property="product:original_price:amount"]""", "0"))
                }
            }

        return Product(
            name,
            cat,
            images.joinToString(";"),
            description,
            price,
            "",
            sku,
            parentSku,
            available,
            specs,
            link
        )
    }
}
