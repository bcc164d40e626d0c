/*
 * Writes products as a YML catalogue file and keeps category ids stable across runs in a JSON
 * file. categoriesFile and xmlOfferID set lateinit fields that writeXml reads, so both must be
 * called first. writeXml loads the saved ids, numbers new category paths while it builds offers,
 * then lists the categories from that same map and saves it back.
 */
package util.parser

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Writer {

    private lateinit var categories: File
    private lateinit var offerId: (Product) -> String

    fun categoriesFile(name: String) = apply { categories = File(name) }

    fun xmlOfferID(id: (Product) -> String) {
        offerId = id
    }

    // A YML catalogue. Category ids are kept in the categories file from one run to the next.
    fun writeXml(name: String, products: Collection<Product>, tags: List<String>) {
        val ids: MutableMap<String, Int> = if (categories.exists())
            Gson().fromJson(categories.readText(), object : TypeToken<LinkedHashMap<String, Int>>() {}.type)
        else linkedMapOf()
        // Each prefix of the path gets an id, and a new one is one past the current maximum. For
        // example, with {A:1, A/B:5}, "A/C/D" adds A/C=6 and A/C/D=7 and returns 7.
        fun id(path: String): Int = path.split("/").runningReduce { parent, part -> "$parent/$part" }
            .map { ids.getOrPut(it) { (ids.values.maxOrNull() ?: 0) + 1 } }.last()

        // Spec keys listed in tags become elements of their own, and all other keys become param
        // entries.
        val offers = products.joinToString("") { p ->
            """<offer id="${offerId(p).xml()}" available="${p.available}" group_id="${p.parentSku.xml()}">
<url>${p.link.xml()}</url><price>${p.price.xml()}</price><currencyId>UAH</currencyId><categoryId>${id(p.category)}</categoryId>
${p.images.split(";").filter { it.isNotEmpty() }.joinToString("") { "<picture>${it.xml()}</picture>" }}<name>${p.name.xml()}</name><description>${p.description.xml()}</description>
${p.specs.entries.joinToString("") { (k, v) -> if (k in tags) "<$k>${v.xml()}</$k>" else """<param name="${k.xml()}">${v.xml()}</param>""" }}
</offer>
"""
        }
        // This is built after offers so that paths first seen there are listed. parentId is the id
        // of the path without its last segment, so top-level paths get none.
        val cats = ids.entries.joinToString("") { (path, id) ->
            val parent = ids[path.substringBeforeLast("/", "")]?.let { """ parentId="$it"""" } ?: ""
            """<category id="$id"$parent>${path.substringAfterLast("/").xml()}</category>""" + "\n"
        }
        File("$name.xml").writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
<yml_catalog date="${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}"><shop><name>${name.xml()}</name>
<currencies><currency id="UAH" rate="1"/></currencies>
<categories>
$cats</categories>
<offers>
$offers</offers></shop></yml_catalog>
"""
        )
        categories.writeText(Gson().toJson(ids))
    }

    private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
