/*
 * Helpers for fetching pages with jsoup and reading values out of parsed HTML. gget sends each
 * request through connect and adds a browser user agent, and the selector helpers return an empty
 * string or a given default when nothing matches.
 */
package util

import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import util.parser.Product

object Util {

    fun gget(link: String): Document = defaultUserAgent(link.connect()).get()

    fun defaultUserAgent(connection: Connection): Connection = connection
        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36")
}

// The system property "site" sends the request to another host; the path and query stay.
fun String.connect(): Connection =
    Jsoup.connect(System.getProperty("site")?.let { replace(Regex("""^\w+://[^/]*"""), it.trimEnd('/')) } ?: this)

fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

fun <T> T.print(): T = also { println(it) }

fun String.remove(text: String) = replace(text, "")

@Suppress("UNCHECKED_CAST")
fun <T> Any?.castTo(): T = this as T

fun Element.exists(css: String) = select(css).isNotEmpty()

fun Element.attrWithPrefix(attr: String, prefix: String = "") = attr(attr).let {
    if (prefix.isEmpty() || it.startsWith("http")) it else prefix.trimEnd('/') + "/" + it.trimStart('/')
}

fun Elements.attrWithPrefix(attr: String, prefix: String = "") = map { it.attrWithPrefix(attr, prefix) }

fun Elements.href(prefix: String) = attrWithPrefix("href", prefix)

fun Element.textFirst(css: String): String = selectFirst(css)?.text() ?: ""

fun Element.ownTextFirst(css: String): String = selectFirst(css)?.ownText() ?: ""

fun Element.htmlFirst(css: String, default: String): String = selectFirst(css)?.html() ?: default

fun Element.contentFirst(css: String, default: String = ""): String = selectFirst(css)?.attr("content") ?: default

/**
 * Every product, the first included, gets the first product's sku as parentSku; an empty list
 * gives an empty result without calling first.
 */
fun List<Product>.addParent(): Collection<Product> = map { it.copy(parentSku = first().sku) }
