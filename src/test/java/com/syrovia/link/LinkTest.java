/*
 * Builds link strings the way Link.parse expects and checks what it returns. A printer link must
 * pass or fail its MAC check. Label, small and r links must give the matching subtype. A parsed
 * label link must keep its code, check character and query. A wrong check character or a foreign
 * host must give null. check appends the type-dependent check character, and printerLink assembles
 * a printer path from a MAC.
 */
package com.syrovia.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static final String HOST = "https://shortlink.example/";
    private static final String UUID = "0123456789ABCDEF0123456789ABCDEF";

    // Appends the check character Link.parse expects for the type.
    private static String check(String type, String id) {
        boolean p = type.equals("p");
        // Printer links use case-sensitive checksums modulo 51. Other types upper-case the type
        // and id and use modulo 25, so the character is picked from the first 51 or 25 characters
        // of CHARS.
        int i = (Link.checksum(p ? type : type.toUpperCase()) * 17
                + Link.checksum(p ? id : id.toUpperCase()) * 19) % (p ? 51 : 25);
        return id + CHARS.charAt(i);
    }

    // Width index from the fifth octet, checksum of the MAC, brand digits from its end.
    private static String printerLink(String mac) {
        int sum = Link.checksum(mac);
        int width = Integer.parseInt(mac.substring(12, 14), 16) & 7;
        // The width index is the low three bits of the fifth octet; an octet 0x0D, for instance,
        // gives 5. The checksum's bits above the sixth go into the upper bits of the first encoded
        // character, and its low six bits into the second. The MAC's last two characters are
        // copied as they are.
        return HOST + check("p", "A" + CHARS.charAt(sum >> 6 << 3 | width) + CHARS.charAt(sum & 63)
                + mac.substring(15) + "X");
    }

    @Test
    public void printerLinkValidatesItsMac() {
        Link link = Link.parse(printerLink("12:34:56:78:9B:25"));
        assertTrue(link instanceof PrinterLink);
        assertTrue(((PrinterLink) link).isValid("12:34:56:78:9B:25"));
        // The first altered MAC keeps the width octet but changes the checksum. The second alters
        // the width octet itself. Both must fail.
        assertFalse(((PrinterLink) link).isValid("12:34:56:79:9B:25"));
        assertFalse(((PrinterLink) link).isValid("12:34:56:78:9C:25"));
    }

    @Test
    public void codedLinksParse() {
        assertTrue(Link.parse(HOST + "l/" + check("l", UUID + "5X")) instanceof LabelLink);
        assertTrue(Link.parse(HOST + "sl/" + check("sl", UUID + "5X")) instanceof SmallLink);
        assertTrue(Link.parse(HOST + "r/" + check("r", UUID + "5X")) instanceof RLink);
    }

    @Test
    public void parsedLinkKeepsItsCodeCheckAndQuery() {
        Link link = Link.parse(HOST + "l/" + check("l", UUID + "5X") + "?n=2");
        // The 32 hex digits come back as a lower-case UUID with hyphens. The digit after them
        // becomes checkValue, the next character becomes checkASCII, and the query without its '?'
        // becomes checkString.
        assertEquals("01234567-89ab-cdef-0123-456789abcdef", link.code);
        assertEquals("X", link.checkASCII);
        assertEquals("n=2", link.checkString);
        assertEquals(5, ((CodedLink) link).checkValue);
    }

    @Test
    public void wrongCheckOrHostGivesNull() {
        String good = check("l", UUID + "5X");
        // Swapping the last character for a different one breaks the check character.
        String bad = good.substring(0, good.length() - 1) + (good.endsWith("A") ? "B" : "A");
        assertNull(Link.parse(HOST + "l/" + bad));
        assertNull(Link.parse("https://other.example/l/" + good));
    }
}
