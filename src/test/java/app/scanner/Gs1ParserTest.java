/*
 * Checks the GS1 parser on element strings that open with a group separator. Fields are split by
 * application identifier into a map, and GTIN, batch and serial have their own getters. Dates are
 * rewritten as day/month/year, and input without the leading separator is marked not valid.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Gs1ParserTest {
    /**
     * The ASCII group separator, which opens a GS1 string and ends each variable-length field.
     */
    private static final String GS = "\u001d";

    @Test
    public void readsFixedVariableAndThreeDigitFields() {
        // Traced: 01 takes 14 digits, 10 runs to the next GS, the three-digit AI 240 does the
        // same, and 21 runs to the end.
        Gs1Parser parser = new Gs1Parser(GS + "0105012345678900" + "10AB12" + GS + "240XYZ" + GS + "21S1");
        assertTrue(parser.isValid());
        assertEquals("05012345678900", parser.getGtin());
        assertEquals("AB12", parser.getBatchNumber());
        assertEquals("XYZ", parser.getFields().get("240"));
        assertEquals("S1", parser.getSerialNumber());
    }

    @Test
    public void ai39TakesTwoMoreDigitsWithIt() {
        Gs1Parser parser = new Gs1Parser(GS + "3925" + "1234" + GS + "0105012345678900");
        assertEquals("1234", parser.getFields().get("39"));
        assertEquals("05012345678900", parser.getGtin());
    }

    @Test
    public void datesShowDayMonthAndCentury() {
        assertEquals("15/06/2027", new Gs1Parser(GS + "17270615").getFields().get("17"));
        // Day 00 shows as xx, month 13 gives invalid format, and a date two digits short makes the
        // whole string not valid.
        assertEquals("xx/06/2027", new Gs1Parser(GS + "17270600").getFields().get("17"));
        assertEquals("invalid format", new Gs1Parser(GS + "11271301").getFields().get("11"));
        assertFalse(new Gs1Parser(GS + "132706").isValid());
    }

    @Test
    public void inputWithoutGroupSeparatorIsNotGs1AndMissingFieldsAreEmpty() {
        Gs1Parser plain = new Gs1Parser("0105012345678900");
        assertFalse(plain.isValid());
        assertEquals(1, plain.getFields().size());
        Gs1Parser serialOnly = new Gs1Parser(GS + "21S1");
        assertEquals("", serialOnly.getGtin());
        assertEquals("", serialOnly.getBatchNumber());
    }
}
