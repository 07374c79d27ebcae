/*
 * Checks ProtocolSdk against the classpath protocol.properties. A configured message type maps its
 * leading '$' fields to the configured names and maps each pair of its last field to that pair's
 * own key. An unconfigured type or a blank line yields null.
 */
package uml.tech.bigdata.sdkconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TreeMap;

import org.junit.Test;

public class ProtocolSdkTest {

    @Test
    public void parsesNamedFieldsAndBodyPairs() {
        ProtocolSdk sdk = new ProtocolSdk("classpath:protocol.properties");

        TreeMap<String, String> reply = sdk.parseProtocolString("REPORT$NJ1$7$SETARG$params1:42,params3:SETARG,RESULT:1,TIME:20261212100000");
        assertEquals("NJ1", reply.get("did"));
        assertEquals("42", reply.get("params1"));
        assertEquals("SETARG", reply.get("params3"));
        assertEquals("1", reply.get("RESULT"));
        assertEquals("20261212100000", reply.get("TIME"));

        TreeMap<String, String> report = sdk.parseProtocolString("SUBMIT$NJ2$8$TERMIN$5129:FF,URL:http://a:80");
        assertEquals("NJ2", report.get("did"));
        assertEquals("TERMIN", report.get("command"));
        assertEquals("FF", report.get("5129"));
        assertEquals("http://a:80", report.get("URL"));

        assertNull(sdk.parseProtocolString("UNKNOWN$NJ3$9$X$a:1"));
        assertNull(sdk.parseProtocolString(" "));
    }
}
