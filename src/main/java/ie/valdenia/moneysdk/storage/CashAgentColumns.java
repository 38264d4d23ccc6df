/*
 * Names the cash_agents columns that CashAgent writes in save and reads by name in its queries,
 * and builds the full projection used by CashAgent.count.
 */
package ie.valdenia.moneysdk.storage;

import android.provider.BaseColumns;

/**
 * Implements BaseColumns so that the inherited _ID name can head the projection.
 */
public class CashAgentColumns implements BaseColumns {
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";
    public static final String AGENT_NAME = "AGENT_NAME";
    public static final String STREET = "STREET";
    public static final String CITY = "CITY";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String MOBILE = "MOBILE";
    /**
     * Each weekday has an open and a close column, each holding the hours string copied from
     * AgentLocation.
     */
    public static final String MONOPEN = "MONOPEN";
    public static final String MONCLOSE = "MONCLOSE";
    public static final String TUEOPEN = "TUEOPEN";
    public static final String TUECLOSE = "TUECLOSE";
    public static final String WEDOPEN = "WEDOPEN";
    public static final String WEDCLOSE = "WEDCLOSE";
    public static final String THUOPEN = "THUOPEN";
    public static final String THUCLOSE = "THUCLOSE";
    public static final String FRIOPEN = "FRIOPEN";
    public static final String FRICLOSE = "FRICLOSE";
    public static final String SATOPEN = "SATOPEN";
    public static final String SATCLOSE = "SATCLOSE";
    public static final String SUNOPEN = "SUNOPEN";
    public static final String SUNCLOSE = "SUNCLOSE";

    /**
     * Returns a new array on each call, so a caller may change it without affecting other callers.
     * Its 23 entries are _ID, "created", the coordinates, the name and address fields, the mobile
     * and the 14 opening-hour columns.
     */
    public static String[] getProjection() {
        String[] columns = new String[]{
                BaseColumns._ID,
                "created",
                LATITUDE,
                LONGITUDE,
                AGENT_NAME,
                STREET,
                CITY,
                COUNTRY_CODE,
                MOBILE,
                MONOPEN,
                MONCLOSE,
                TUEOPEN,
                TUECLOSE,
                WEDOPEN,
                WEDCLOSE,
                THUOPEN,
                THUCLOSE,
                FRIOPEN,
                FRICLOSE,
                SATOPEN,
                SATCLOSE,
                SUNOPEN,
                SUNCLOSE};
        return  columns;
    }

}
