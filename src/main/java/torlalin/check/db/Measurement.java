/*
 * Sugar ORM record holding one measurement as strings, built either empty, as Sugar needs when
 * loading rows, or from a JSON object. The JSON constructor copies each key with optString, so a
 * missing key becomes an empty string and no field is left null by that constructor.
 */
package torlalin.check.db;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class Measurement extends SugarRecord {

    /**
     * Holds the JSON "ID" value, separate from the record id that SugarRecord manages itself.
     */
    public String _ID;
    public String TSMeasurement;
    public String Username;
    public String Value;
    public String CorrectionID;
    public String ImageType;
    public String Image;
    public String TransID;
    public String CorrectiveAction;
    public String BoolA;
    public String BoolB;
    public String BoolC;
    public String OrderNumber;

    public Measurement() {
    }

    public Measurement(JSONObject jsonObject) {
        _ID = jsonObject.optString("ID");
        TSMeasurement = jsonObject.optString("TSMeasurement");
        Username = jsonObject.optString("Username");
        Value = jsonObject.optString("Value");
        CorrectionID = jsonObject.optString("CorrectionID");
        ImageType = jsonObject.optString("ImageType");
        Image = jsonObject.optString("Image");
        TransID = jsonObject.optString("TransID");
        CorrectiveAction = jsonObject.optString("CorrectiveAction");
        BoolA = jsonObject.optString("BoolA");
        BoolB = jsonObject.optString("BoolB");
        BoolC = jsonObject.optString("BoolC");
        OrderNumber = jsonObject.optString("OrderNumber");
    }
}
