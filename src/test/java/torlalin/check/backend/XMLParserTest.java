/*
 * Checks how XMLParser.parseXML turns a reply into JSON for a named root element, and what a
 * broken reply gives.
 */
package torlalin.check.backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static torlalin.check.WaitFor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

    @Test
    public void repeatedElementsBecomeArraysAndSingleOnesObjectsWithStringText() throws Exception {
        // The two CheckPoint elements make an array, while the lone CPCommon and MP stay objects.
        // Text stays a string, so ID 0100 keeps its leading zero, &amp; is unescaped to &, and the
        // empty LowerLimit becomes an empty string.
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Parameter><CheckPointSegment>"
                + "<CheckPoint><CPCommon><ID>0100</ID><TemperatureEnabled>1</TemperatureEnabled></CPCommon>"
                + "<Temperature><MP><ID>7</ID><Name>Fridge &amp; co</Name><LowerLimit/></MP></Temperature></CheckPoint>"
                + "<CheckPoint><CPCommon><ID>200</ID></CPCommon></CheckPoint>"
                + "</CheckPointSegment></Parameter>";

        JSONObject parameter = new XMLParser().parseXML(reply, "Parameter");

        JSONArray checkPoints = parameter.getJSONObject("CheckPointSegment").getJSONArray("CheckPoint");
        assertEquals(2, checkPoints.length());
        JSONObject first = checkPoints.getJSONObject(0);
        assertEquals("0100", first.getJSONObject("CPCommon").get("ID"));
        JSONObject mp = first.getJSONObject("Temperature").getJSONObject("MP");
        assertEquals("7", mp.get("ID"));
        assertEquals("Fridge & co", mp.get("Name"));
        assertEquals("", mp.get("LowerLimit"));
    }

    @Test
    public void missingRootOrBrokenReplyGivesNullAndTheHandlerAFailure() throws Exception {
        XMLParser parser = new XMLParser();
        // A reply whose root is not the one asked for gives null, and so does one with unmatched
        // tags. With no root named, the whole document is parsed.
        assertNull(parser.parseXML("<Other><A>1</A></Other>", "Parameter"));
        assertNull(parser.parseXML("<Parameter><A>1</Parameter>", "Parameter"));
        assertTrue(parser.parseXML("<A>1</A>", null).has("A"));

        // Even with status 200, a body that fails to parse reaches the handler's failure side,
        // carrying that status code.
        JSONObject[] result = call(h -> h.onSuccess(200, null, "<Parameter><A>1</Parameter>"));
        assertNull(result[0]);
        assertEquals(200, result[1].getInt("statusCode"));
    }
}
