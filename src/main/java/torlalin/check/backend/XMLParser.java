package torlalin.check.backend;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Wraps a response in a synthetic <xml> element so that fragments with several top-level elements
 * still form one document.
 */
public class XMLParser {

    private final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public XMLParser() {
    }

    public JSONObject parseXML(String response, String rootKey) {
        String xml = "<xml>" + response + "</xml>";
        JSONObject jsonObj = null;
        JSONObject xmlTag = null;
        try {
            jsonObj = XML.toJSONObject(xml);
            if(jsonObj != null) {
                xmlTag = jsonObj.getJSONObject("xml");
                if(xmlTag != null) {
                    if(rootKey != null) {
                        // getJSONObject throws when rootKey is missing or not an object. The else
                        // branch is never reached, and null at the end is returned instead.
                        xmlTag =xmlTag.getJSONObject(rootKey);
                        if(xmlTag != null) {
                            return xmlTag;
                        } else {
                            xmlTag = new JSONObject();
                            return xmlTag;
                        }
                    }
                    return xmlTag;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse failure or a missing root yields null, which callers report as a failure.
        return null;
    }
}
