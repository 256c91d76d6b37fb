/*
 * Latin-1 maps directly, other code points get 0x01000000 added, newline and tab become RETURN and
 * TAB, controls vanish.
 */
package pro.zalvidor.claudectl.screen

import org.junit.Assert.assertEquals
import org.junit.Test

class KeysymsTest {

    @Test
    fun textBecomesLatin1OrUnicodeKeysymsWithoutControlCharacters() {
        assertEquals(
            listOf('a'.code, Keysyms.RETURN, Keysyms.TAB, 0xE9, 0x010020AC, 0x0101F600),
            Keysyms.forText("a\n\té\u0001\u007F\u0085€\uD83D\uDE00"),
        )
    }
}
