/*
 * Turns org.json values into one fixed JSON string, which the validator hashes and checks
 * signatures against. stringify dispatches on the runtime type and recurses through
 * stringifyObject and stringifyArray. Object keys are sorted and no whitespace is emitted, so
 * equal content always gives the same text whatever the insertion order. Strings, booleans,
 * Integer and Long values, nested objects and arrays, and null are written natively. Any other
 * Number is rejected.
 */
package com.obnevia.wallet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CanonicalJson {

    private CanonicalJson() {}

    public static String stringify(Object objValue) throws Exception {
        // Both a Java null and org.json's NULL sentinel render as the literal null.
        if (objValue == null || objValue == JSONObject.NULL) {
            return "null";
        }
        if (objValue instanceof JSONObject) {
            return stringifyObject((JSONObject) objValue);
        }
        if (objValue instanceof JSONArray) {
            return stringifyArray((JSONArray) objValue);
        }
        if (objValue instanceof String) {
            return JSONObject.quote((String) objValue);
        }
        if (objValue instanceof Boolean) {
            return ((Boolean) objValue).booleanValue() ? "true" : "false";
        }
        if (objValue instanceof Integer || objValue instanceof Long) {
            return String.valueOf(objValue);
        }
        // Doubles, floats, BigDecimal and other non-integer Numbers stop the whole call with an
        // exception, so a value like 1.5 anywhere in the tree fails the stringify.
        if (objValue instanceof Number) {
            throw new IllegalArgumentException("obneVia signed payloads only allow integer numbers");
        }
        // Any remaining type is quoted as a string of its toString, so a Character x renders as
        // "x".
        return JSONObject.quote(String.valueOf(objValue));
    }

    private static String stringifyObject(JSONObject objJSON) throws Exception {
        List<String> arrKeys = new ArrayList<>();
        Iterator<String> objIterator = objJSON.keys();
        while (objIterator.hasNext()) {
            arrKeys.add(objIterator.next());
        }
        // Keys are sorted by String natural order. For example, {"b":1,"a":2} renders as
        // {"a":2,"b":1}.
        Collections.sort(arrKeys);

        StringBuilder objBuilder = new StringBuilder();
        objBuilder.append('{');
        for (int intIndex = 0; intIndex < arrKeys.size(); intIndex++) {
            if (intIndex > 0) {
                objBuilder.append(',');
            }
            String strKey = arrKeys.get(intIndex);
            objBuilder.append(JSONObject.quote(strKey));
            objBuilder.append(':');
            // Values recurse through stringify, so nested objects also get sorted keys.
            objBuilder.append(stringify(objJSON.get(strKey)));
        }
        objBuilder.append('}');
        return objBuilder.toString();
    }

    private static String stringifyArray(JSONArray arrJSON) throws Exception {
        StringBuilder objBuilder = new StringBuilder();
        objBuilder.append('[');
        for (int intIndex = 0; intIndex < arrJSON.length(); intIndex++) {
            if (intIndex > 0) {
                objBuilder.append(',');
            }
            objBuilder.append(stringify(arrJSON.get(intIndex)));
        }
        objBuilder.append(']');
        return objBuilder.toString();
    }
}
