/*
 * Checks that Writer keeps the ids already saved in the categories file, numbers new paths after
 * the largest one, and takes parentId from the enclosing path.
 */
package util.parser

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WriterTest {

    @Test
    fun keepsKnownIdsAndNumbersNewPathsAfterThem() {
        File("writer-test.json").writeText("""{"A":1,"A/B":5}""")
        Writer().categoriesFile("writer-test.json").apply { xmlOfferID { it.sku } }.writeXml(
            "writer-test", listOf(Product("n", "A/C/D", "", "", "1", "", "s", "s", true, mapOf(), "l")), listOf()
        )
        // The largest known id is 5, so A/C gets 6 and A/C/D gets 7, while A keeps 1.
        assertEquals("""{"A":1,"A/B":5,"A/C":6,"A/C/D":7}""", File("writer-test.json").readText())
        val feed = File("writer-test.xml").readText()
        listOf("""<category id="6" parentId="1">C</category>""", """<category id="7" parentId="6">D</category>""", "<categoryId>7</categoryId>")
            .forEach { assertTrue(it in feed, it) }
    }
}
