/*
 * Starts a local Python shop script on a free port, points the crawler at it through the site
 * property, and runs SneakersCrossComUa.main once. It then checks the written feed, the saved
 * category ids and the captured console log. All work happens once before the class. Each test
 * only reads the shared log, feed and offers fields, and the shop process is destroyed after the
 * class.
 */
package norsadex

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass

// Runs main once against the stand-in shop with stubs/shop.json; the tests run in target/.
class SneakersCrossComUaTest {

    companion object {
        private lateinit var shop: Process
        private lateinit var log: String
        private lateinit var feed: String
        private lateinit var offers: Map<String, String>

        @BeforeClass
        @JvmStatic
        fun run() {
            // Port 0 lets the OS pick a free port, and the socket is closed again so the shop
            // script can bind it.
            val port = ServerSocket(0).use { it.localPort }
            shop = ProcessBuilder("python3", "../stubs/shop.py", "$port", "../stubs/shop.json").inheritIO().start()
            // Waits up to about five seconds (50 tries, 100 ms apart) for the shop to accept
            // connections; if it never does, the loop simply ends and main runs anyway.
            for (i in 1..50) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
            System.setProperty("site", "http://127.0.0.1:$port")
            // Without the saved ids, category numbering starts from 1, which the exact JSON
            // expected in feedNumbersCategoriesAndSkipsTheFailedPage depends on.
            File("sneakers-categories_.json").delete()
            val out = ByteArrayOutputStream()
            val stdout = System.out
            // Console output is captured so the lines Collector prints for failed links can be
            // checked, and finally restores stdout even if main throws.
            System.setOut(PrintStream(out, true, "UTF-8"))
            try {
                SneakersCrossComUa.main(arrayOf())
            } finally {
                System.setOut(stdout)
            }
            log = out.toString("UTF-8")
            feed = File("sneakers.xml").readText()
            // Maps each offer id to its whole offer element. A repeated id keeps only the last
            // one, which is why the first test compares this map's size with the raw offer count.
            offers = Regex("""<offer id="(.*?)"[\s\S]*?</offer>""").findAll(feed).associate { it.groupValues[1] to it.value }
        }

        @AfterClass
        @JvmStatic
        fun stop() = shop.destroy()
    }

    @Test
    fun crawlFollowsSubCategoriesAndPagesOnceEach() {
        assertEquals(setOf("NA-42", "NA-43", "NA-42W", "VO", "PU", "SK"), offers.keys)
        assertEquals(offers.size, Regex("<offer ").findAll(feed).count())
    }

    @Test
    fun variationsShareTheListedProductAsParent() = listOf("NA-42", "NA-43", "NA-42W").forEach {
        assertTrue("""group_id="NA-42"""" in offers.getValue(it))
    }

    @Test
    fun productTakesRuTextAndKeepsUaText() {
        listOf(
            "<name>Найк Эйр</name><description>&lt;p&gt;Лёгкие&lt;/p&gt;</description>",
            "<price>3200</price>", "<name_ua>Nike Air</name_ua>", "<price_old>3900</price_old>",
            "<description_ua>&lt;p&gt;Легкі &amp;amp; зручні&lt;/p&gt;</description_ua>",
            "<picture>https://sneakers-kross.com.ua/img/1.jpg</picture><picture>https://cdn.ua/2.jpg</picture><name>",
            """<param name="Бренд">Nike</param><param name="ORIGINAL SKU">NA-42</param><param name="MOD-Розмір">42</param><param name="MOD-Колір">Чорний</param>"""
        ).forEach { assertTrue(it in offers.getValue("NA-42"), it) }
        assertTrue("<price_old>0</price_old>" in offers.getValue("SK"))
        assertTrue("""available="false"""" in offers.getValue("VO"))
    }

    @Test
    fun feedNumbersCategoriesAndSkipsTheFailedPage() {
        assertEquals(
            """{"Головна":1,"Головна/Кросівки та кеди":2,"Головна/Кросівки та кеди/Nike":3,"Головна/Кросівки та кеди/Puma":4,"Головна/Аксесуари":5}""",
            File("sneakers-categories_.json").readText()
        )
        assertTrue("""<category id="3" parentId="2">Nike</category>""" in feed)
        assertTrue("<categoryId>3</categoryId>" in offers.getValue("NA-42W"))
        assertEquals(listOf("https://sneakers-kross.com.ua/gone/"), Regex("""(\S+) failed:""").findAll(log).map { it.groupValues[1] }.toList())
    }
}
