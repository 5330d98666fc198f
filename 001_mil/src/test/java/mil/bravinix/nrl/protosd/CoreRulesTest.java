/*
 * Checks, inside the test JVM and without starting any process, the parsing rules that the command
 * line depends on: OptionsHandler over ProtoSDOptions.PROTOSD_OPTIONS, the DNSServiceNames
 * helpers, AlphaNumString ordering and the MDNSTxtField parser. The parse helper turns one
 * space-separated string into the token array the handler sees, and each test asserts exact
 * results for small inputs, including the ones that must fail.
 */
package mil.bravinix.nrl.protosd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.TreeSet;

import mil.bravinix.nrl.protosd.api.MDNSTxtField;
import mil.bravinix.nrl.protosd.api.exception.InitializationException;
import mil.bravinix.nrl.protosd.config.ArgumentParsingException;
import mil.bravinix.nrl.protosd.config.OptionValues;
import mil.bravinix.nrl.protosd.config.OptionsHandler;
import mil.bravinix.nrl.protosd.config.ProtoSDOptions;
import mil.bravinix.nrl.protosd.util.AlphaNumString;
import mil.bravinix.nrl.protosd.util.DNSServiceNames;

import org.junit.Test;

/**
 * The rules the command line jobs rest on: option parsing, DNS-SD names, natural ordering and
 * the TXT field parser.
 */
public class CoreRulesTest {

    /**
     * Splitting on a single space means two spaces in a row give an empty token, so the strings
     * below also show how the handler treats empty tokens.
     */
    static OptionValues parse(String commandline) throws ArgumentParsingException {
        // split on single spaces, as ProtoSD(String) does
        return new OptionsHandler(ProtoSDOptions.PROTOSD_OPTIONS).parse(commandline.split(" "));
    }

    @Test
    public void optionValuesRunToTheNextOption() throws Exception {
        // The double space before -indi leaves an empty token in the array, and the expected
        // five-item list for R shows that the handler does not keep it as a value. Values run
        // until the next token that starts an option, so "numra=-1" stays a value.
        OptionValues values = parse("-R VOIP _normvoip._udp local 8888 ServAddr=224.5.6.7  -indi mode=proactive numra=-1");
        assertEquals(Arrays.asList("VOIP", "_normvoip._udp", "local", "8888", "ServAddr=224.5.6.7"),
                values.getOptionValues("R"));
        assertEquals(Arrays.asList("mode=proactive", "numra=-1"), values.getOptionValues("indi"));
        // getOptionValue gives the first item of the list, here "VOIP".
        assertEquals("VOIP", values.getOptionValue("R"));
    }

    @Test
    public void optionWithoutValuesHasNoValueListAndLongNamesCount() throws Exception {
        // Long names count as their short ones: -browse is found under "B" and -events under "e".
        OptionValues values = parse("-browse -events");
        assertTrue(values.hasOption("B"));
        // With no values, getOptionValues gives null, while the option object gives a null single
        // value and an empty list.
        assertNull(values.getOptionValues("B"));
        assertNull(values.getOption("e").getValue());
        assertTrue(values.getOption("e").getValues().isEmpty());
        // An option that was not given is absent, and getOption returns null for it rather than an
        // empty option.
        assertFalse(values.hasOption("R"));
        assertNull(values.getOption("R"));
    }

    @Test
    public void unknownOptionsAndStrayValuesAreErrors() {
        // The three inputs are an unknown option after a good one, a value before any option, and
        // "-b", which fails although "-B" parses, so names are matched with case.
        for (String bad : new String[] { "-B -nosuch", "stray -B", "-b" }) {
            try {
                parse(bad);
                fail(bad);
            } catch (ArgumentParsingException e) {
                // The message is shown in the assertion, and it must not be empty, because it is
                // what the user is told.
                assertTrue(e.getMessage(), e.getMessage().length() > 0);
            }
        }
    }

    @Test
    public void dnsServiceNames() {
        // A qualified name is type + "." + domain + ".", and the helpers below take it apart
        // again; the domain keeps all of its labels but loses the trailing dot.
        assertEquals("_http._tcp.local.", DNSServiceNames.getQualifiedService("_http._tcp", "local"));
        assertEquals("_http._tcp", DNSServiceNames.getServiceTypeFrom("_http._tcp.local."));
        assertEquals("local", DNSServiceNames.getDomain("_x._udp.local."));
        assertEquals("example.com", DNSServiceNames.getDomain("_x._udp.example.com."));
        assertEquals("tcp", DNSServiceNames.getTransportFromType("_http._tcp"));
        // The application name drops the leading underscore and the transport, whether a bare type
        // or a qualified name is given.
        assertEquals("http", DNSServiceNames.getApplicationfromType("_http._tcp"));
        assertEquals("http", DNSServiceNames.getApplicationfromType("_http._tcp.local."));
        assertEquals("a,b", DNSServiceNames.stringArrayToCsv(new String[] { "a", "b" }));
        // A null array gives an empty string rather than an exception.
        assertEquals("", DNSServiceNames.stringArrayToCsv(null));
    }

    @Test
    public void alphaNumOrderComparesDigitRunsAsNumbers() {
        // TreeSet orders by AlphaNumString.compareTo, so "Service2" comes before "Service10"
        // because the runs of digits compare as numbers, 2 < 10.
        TreeSet<AlphaNumString> set = new TreeSet<AlphaNumString>();
        for (String s : new String[] { "Service10", "Service2", "Service02", "Service1", "Alpha" }) {
            set.add(new AlphaNumString(s));
        }
        // "Service02" and "Service2" both stay in the set, so equal numbers with different leading
        // zeros do not compare as equal; "Service02" sorts first.
        assertEquals("[Alpha, Service1, Service02, Service2, Service10]", set.toString());
    }

    @Test
    public void txtFieldParsesPairsWithSpacesQuotesAndBrackets() throws Exception {
        // Three layouts must give the same pairs: bare pairs, where a value runs over spaces up to
        // the next key, quoted pairs, and pairs in brackets separated by commas.
        for (String text : new String[] { "a=1 b=two words c=3", "\"a=1\" \"b=two words\" \"c=3\"",
                "(a=1), (b=two words), (c=3)" }) {
            MDNSTxtField txt = new MDNSTxtField(text);
            assertEquals(text, "1", txt.getValueFor("a"));
            assertEquals(text, "two words", txt.getValueFor("b"));
            assertEquals(text, "3", txt.getValueFor("c"));
        }
        // A pair with no '=' and a pair with an empty key both make the constructor throw
        // InitializationException.
        for (String bad : new String[] { "novalue", "=1" }) {
            try {
                new MDNSTxtField(bad);
                fail(bad);
            } catch (InitializationException e) {
                // expected
            }
        }
    }
}
