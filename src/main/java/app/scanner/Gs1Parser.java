/*
 * Splits a GS1 element string into its application identifiers and their values, storing each as
 * an identifier-to-value entry next to the untouched input under "raw". Fixed-length identifiers
 * take their set number of characters, while variable-length ones run to the next group separator
 * (character 29) or to the end. Dates are rewritten as day/month/year. Any exception during
 * parsing marks the result invalid and ends the loop; fields read before it stay stored.
 */
package app.scanner;

import java.util.Hashtable;

public class Gs1Parser {
    //integer value 0 corresponds to variable field length
    private static final Hashtable<String, String> aiNames = new Hashtable<String, String>();
    private static final Hashtable<String, Integer> aiLengths = new Hashtable<String, Integer>();
    /**
     * Filled in the constructor; for a separator, then 01, 14 digits, 10 and ABC, it holds raw, 01
     * with the 14 digits and 10 with ABC.
     */
    private Hashtable<String,String> fields;
    private Boolean valid;

    static{
        aiNames.put("01","GTIN"); aiLengths.put("01",14);
        aiNames.put("10","Batch No"); aiLengths.put("10",0);
        aiNames.put("21","Serial No"); aiLengths.put("21",0);
        aiNames.put("11","Production date"); aiLengths.put("11",6);
        aiNames.put("13","Packaging Date"); aiLengths.put("13",6);
        aiNames.put("17","Expiry"); aiLengths.put("17",6);
        aiNames.put("240","PIDInfo"); aiLengths.put("240",0);
        aiNames.put("30","Count of items"); aiLengths.put("30",0);
        aiNames.put("37","Trade Item Count"); aiLengths.put("37",0);
        aiNames.put("39","Price"); aiLengths.put("39",0);
    }

    public static String getApplicationIdentifierName(String ai){
        return aiNames.get(ai);
    }

    Gs1Parser(String data){
        fields = new Hashtable<String, String>();
        // Input must begin with a group separator; otherwise no field is read and only raw is
        // stored.
        valid = (data.charAt(0) == 29);
        fields.put("raw",data);
        while (valid && data.length() > 0) {
            try {
                // Drops the separator that ends the previous variable field or starts the string.
                if (data.charAt(0) == 29) data = data.substring(1);
                // A NUL character is taken as the end of the data.
                if (data.isEmpty() || data.charAt(0) == 0) break;
                // identifiers not known with two digits are read with three
                int aiLen = 2;
                // An identifier unknown at three characters leaves a null length, which throws on
                // unboxing below and is turned into valid = false by the catch.
                if (aiLengths.get(data.substring(0, aiLen)) == null) aiLen++;
                String ai = data.substring(0, aiLen);
                Integer gs1FieldLen = aiLengths.get(ai);
                // For 39, the two characters after the identifier are skipped too before the value
                // is read.
                if(ai.equals("39")) aiLen = 4;
                data = data.substring(aiLen);
                // Length 0 marks a variable field: it runs up to the next separator, or to the end
                // if none follows.
                if (gs1FieldLen == 0) {
                    if(data.indexOf(29) == -1) gs1FieldLen = data.length();
                    else gs1FieldLen = data.indexOf(29);
                }

                String fieldVal = data.substring(0, gs1FieldLen);

                // dates come as YYMMDD; a day of 00 is shown as xx
                if (ai.equals("11") || ai.equals("13") || ai.equals("17")) {
                    String day = fieldVal.substring(4, 6);
                    String month = fieldVal.substring(2, 4);
                    String year = fieldVal.substring(0, 2);
                    // Values are checked only for month above 12 or day above 31; 210300 becomes
                    // xx/03/2021.
                    if (Integer.parseInt(month) > 12 || Integer.parseInt(day) > 31) fieldVal = "invalid format";
                    else fieldVal = (day.equals("00") ? "xx" : day) + "/" + month + "/20" + year;
                }

                data = data.substring(gs1FieldLen);
                fields.put(ai, fieldVal);
            } catch (Exception e) {valid = false;}
        }
    }

    public Hashtable<String, String> getFields(){
        return fields;
    }

    public String getBatchNumber(){
        String batch = fields.get("10");
        // The getters return an empty string for a missing field and strip Unicode control and
        // format characters, such as any group separator left in a value.
        return (batch == null) ? "":batch.replaceAll("\\p{C}", "");
    }

    public String getGtin(){
        String gtin = fields.get("01");
        return (gtin == null) ? "":gtin.replaceAll("\\p{C}", "");
    }

    public String getSerialNumber(){
        String sn = fields.get("21");
        return (sn == null) ? "":sn.replaceAll("\\p{C}", "");
    }

    public Boolean isValid(){
        return valid;
    }
}
