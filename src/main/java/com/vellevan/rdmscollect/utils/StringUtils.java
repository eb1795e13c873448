package com.vellevan.rdmscollect.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between id lists and the comma separated text stored in the database.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * Turns "3,7,12" into [3, 7, 12]. Null or empty text gives an empty list.
     */
    public static List<Integer> parseIntString(String s) {
        List<Integer> retVal = new ArrayList<Integer>();
        if (s != null) {
            for (String part : s.split(",")) {
                part = part.trim();
                if (part.length() > 0)
                    retVal.add(Integer.parseInt(part));
            }
        }
        return retVal;
    }

    /**
     * Turns [3, 7, 12] into "3,7,12". A null or empty list gives "".
     */
    public static String parseIntList(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (Integer id : ids) {
                if (id == null)
                    continue;
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(id);
            }
        }
        return sb.toString();
    }
}
