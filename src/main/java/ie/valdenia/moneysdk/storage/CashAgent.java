/*
 * Stores cash agent locations with their weekly opening hours in the cash_agents table through
 * DatabaseManager, and reads them back ordered by distance from a point. syncAll replaces the
 * whole table on an AsyncTask background thread: it deletes every row, saves one CashAgent per
 * AgentLocation and then calls the SyncListener on the UI thread. findNearest and listNearest sort
 * by squared latitude and longitude differences in degrees, a flat approximation rather than a
 * great-circle distance. Each static method and save opens DatabaseManager before its work and
 * closes it afterwards.
 */
package ie.valdenia.moneysdk.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import ie.valdenia.moneysdk.model.AgentLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CashAgent  {
    /**
     * Creation time in whole seconds since the epoch, taken when the object is built and written
     * to the "created" column by save.
     */
    private long created = System.currentTimeMillis() / 1000L;
    private double latitude;
    private double longitude;
    private String name;
    private String street;
    private String city;
    private String countryCode;

    public String getMobile() {
        return mobile;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setThuOpen(String hours) {
        this.thuOpen = hours;
    }

    public String getStreet() {
        return street;
    }

    public void setFriClose(String hours) {
        this.friClose = hours;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setTueClose(String hours) {
        this.tueClose = hours;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setSunClose(String hours) {
        this.sunClose = hours;
    }

    /**
     * Receives onSyncComplete on the UI thread once syncAll has rewritten the table.
     */
    public interface SyncListener {
        void onSyncComplete();
    }
    /**
     * Carries the agent list and the listener into the background task as one parameter, because
     * AsyncTask takes a single params array.
     */
    private static class SyncRequest {
        private List<AgentLocation> agents;
        private SyncListener listener;

        List<AgentLocation> getAgents() {
            return agents;
        }

        void setListener(SyncListener listener) {
            this.listener = listener;
        }

        void setAgents(List<AgentLocation> agents) {
            this.agents = agents;
        }

        SyncListener getListener() {
            return listener;
        }
    }
    /**
     * Raw AsyncTask: doInBackground rewrites the table and returns the listener, and onPostExecute
     * receives that return value on the UI thread and notifies it.
     */
    private static class SyncTask extends AsyncTask {
        protected SyncListener syncAgents(SyncRequest... requests) {
            // Only the first request is processed; syncAll always passes exactly one.
            SyncRequest request = requests[0];
            List<AgentLocation> agents = request.getAgents();

            // Clearing first makes the table hold only the agents in this list and not copies of
            // earlier syncs; a null list would fail after the delete has already run.
            CashAgent.deleteAll();

            for (AgentLocation agent: agents) {
                CashAgent cashAgent = new CashAgent();

                cashAgent.setLatitude(agent.getLatitude());
                cashAgent.setLongitude(agent.getLongitude());
                cashAgent.setName(agent.getName());
                cashAgent.setStreet(agent.getStreet());
                cashAgent.setCity(agent.getCity());
                cashAgent.setCountryCode(agent.getCountryCode());
                cashAgent.setMobile(agent.getMobile());
                cashAgent.setMonOpen(agent.getMonOpen());
                cashAgent.setMonClose(agent.getMonClose());
                cashAgent.setTueOpen(agent.getTueOpen());
                cashAgent.setTueClose(agent.getTueClose());
                cashAgent.setWedOpen(agent.getWedOpen());
                cashAgent.setWedClose(agent.getWedClose());
                cashAgent.setThuOpen(agent.getThuOpen());
                cashAgent.setThuClose(agent.getThuClose());
                cashAgent.setFriOpen(agent.getFriOpen());
                cashAgent.setFriClose(agent.getFriClose());
                cashAgent.setSatOpen(agent.getSatOpen());
                cashAgent.setSatClose(agent.getSatClose());
                cashAgent.setSunOpen(agent.getSunOpen());
                cashAgent.setSunClose(agent.getSunClose());
                // Each save opens the database, inserts one row and closes it again, so the cost
                // grows with the list length.
                cashAgent.save();
            }
            return request.getListener();
        }

        protected void notifyListener(SyncListener listener) {
            // Calls the listener directly, so syncAll needs a non-null listener.
            listener.onSyncComplete();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because syncAll builds the array as SyncRequest[], and that array
            // reaches this method unchanged.
            Object listener = syncAgents((SyncRequest[])objects);

            return listener;
        }

        @Override
        protected void onPostExecute(Object object) {
            notifyListener((SyncListener)object);
        }

    }


    public CashAgent() {

    }

    public void setTueOpen(String hours) {
        this.tueOpen = hours;
    }

    public void setWedOpen(String hours) {
        this.wedOpen = hours;
    }

    public void setSunOpen(String hours) {
        this.sunOpen = hours;
    }

    public String getTueOpen() {
        return tueOpen;
    }

    public void setWedClose(String hours) {
        this.wedClose = hours;
    }

    public String getSunOpen() {
        return sunOpen;
    }

    public String getTueClose() {
        return tueClose;
    }

    public void setThuClose(String hours) {
        this.thuClose = hours;
    }

    public String getSunClose() {
        return sunClose;
    }

    public String getWedOpen() {
        return wedOpen;
    }

    public void setFriOpen(String hours) {
        this.friOpen = hours;
    }

    public String getWedClose() {
        return wedClose;
    }

    public void setSatOpen(String hours) {
        this.satOpen = hours;
    }

    public String getThuOpen() {
        return thuOpen;
    }

    public void setSatClose(String hours) {
        this.satClose = hours;
    }

    public String getThuClose() {
        return thuClose;
    }

    public String getFriOpen() {
        return friOpen;
    }

    public String getFriClose() {
        return friClose;
    }

    public String getSatOpen() {
        return satOpen;
    }

    public String getSatClose() {
        return satClose;
    }

    public void setMonClose(String hours) {
        this.monClose = hours;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getMonOpen() {
        return monOpen;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getMonClose() {
        return monClose;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    private String monOpen;

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setMonOpen(String hours) {
        this.monOpen = hours;
    }

    private String mobile;

    private String monClose;
    private String tueOpen;

    private String tueClose;
    private String wedOpen;

    private String wedClose;
    private String thuOpen;

    private String thuClose;
    private String friOpen;

    private String friClose;
    private String satOpen;

    private String satClose;
    private String sunOpen;
    private String sunClose;
    /**
     * Runs the distance-ordered query over the whole table, builds a CashAgent for every row and
     * returns the first one, or null when the table is empty. The returned object keeps id -1
     * because the _ID column is not read.
     */
    public static CashAgent findNearest(double latitude, double longitude) {
        CashAgent nearest = null;
        List<CashAgent> agents = new ArrayList<>();
        DatabaseManager.getInstance().open();
        // Locale.ENGLISH makes %f write a dot as the decimal separator, which the SQL needs. With
        // the point (1,1), an agent at (2,3) sorts with key 1*1 + 2*2 = 5.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM cash_agents ORDER BY ((LATITUDE - %1$f)*(LATITUDE - %1$f)) + ((LONGITUDE - %2$f)*(LONGITUDE - %2$f)) ASC", latitude, longitude);
        Cursor cursor = DatabaseManager.getInstance().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            CashAgent agent = new CashAgent();
            agent.setName(cursor.getString(cursor.getColumnIndex(CashAgentColumns.AGENT_NAME)));
            agent.setLatitude(cursor.getDouble(cursor.getColumnIndex(CashAgentColumns.LATITUDE)));
            agent.setLongitude(cursor.getDouble(cursor.getColumnIndex(CashAgentColumns.LONGITUDE)));
            agent.setStreet(cursor.getString(cursor.getColumnIndex(CashAgentColumns.STREET)));
            agent.setCity(cursor.getString(cursor.getColumnIndex(CashAgentColumns.CITY)));
            agent.setCountryCode(cursor.getString(cursor.getColumnIndex(CashAgentColumns.COUNTRY_CODE)));
            agent.setMobile(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MOBILE)));
            agent.setMonOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MONOPEN)));
            agent.setMonClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MONCLOSE)));
            agent.setTueOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.TUEOPEN)));
            agent.setTueClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.TUECLOSE)));
            agent.setWedOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.WEDOPEN)));
            agent.setWedClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.WEDCLOSE)));
            agent.setThuOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.THUOPEN)));
            agent.setThuClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.THUCLOSE)));
            agent.setFriOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.FRIOPEN)));
            agent.setFriClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.FRICLOSE)));
            agent.setSatOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SATOPEN)));
            agent.setSatClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SATCLOSE)));
            agent.setSunOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SUNOPEN)));
            agent.setSunClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SUNCLOSE)));

            agents.add(agent);
        }


        cursor.close();
        DatabaseManager.getInstance().close();

        // The rows are already in ascending distance order, so index 0 is the closest agent.
        if (agents.size() > 0)
            nearest = agents.get(0);
        return nearest;
    }

    /**
     * Like findNearest, but returns up to limit agents, closest first, and an empty list when the
     * table has no rows.
     */
    public static List<CashAgent> listNearest(double latitude, double longitude, int limit) {
        List<CashAgent> agents = new ArrayList<>();
        DatabaseManager.getInstance().open();
        // LIMIT makes SQLite return at most limit rows, so fewer objects are built than in
        // findNearest.
        String sql = String.format(Locale.ENGLISH, "SELECT * FROM cash_agents ORDER BY ((LATITUDE - %1$f)*(LATITUDE - %1$f)) + ((LONGITUDE - %2$f)*(LONGITUDE - %2$f)) ASC LIMIT %3$d", latitude, longitude, limit);
        Cursor cursor = DatabaseManager.getInstance().rawQuery(sql, null);

        while (cursor.moveToNext()) {
            CashAgent agent = new CashAgent();
            agent.setName(cursor.getString(cursor.getColumnIndex(CashAgentColumns.AGENT_NAME)));
            agent.setLatitude(cursor.getDouble(cursor.getColumnIndex(CashAgentColumns.LATITUDE)));
            agent.setLongitude(cursor.getDouble(cursor.getColumnIndex(CashAgentColumns.LONGITUDE)));
            agent.setStreet(cursor.getString(cursor.getColumnIndex(CashAgentColumns.STREET)));
            agent.setCity(cursor.getString(cursor.getColumnIndex(CashAgentColumns.CITY)));
            agent.setCountryCode(cursor.getString(cursor.getColumnIndex(CashAgentColumns.COUNTRY_CODE)));
            agent.setMobile(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MOBILE)));
            agent.setMonOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MONOPEN)));
            agent.setMonClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.MONCLOSE)));
            agent.setTueOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.TUEOPEN)));
            agent.setTueClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.TUECLOSE)));
            agent.setWedOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.WEDOPEN)));
            agent.setWedClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.WEDCLOSE)));
            agent.setThuOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.THUOPEN)));
            agent.setThuClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.THUCLOSE)));
            agent.setFriOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.FRIOPEN)));
            agent.setFriClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.FRICLOSE)));
            agent.setSatOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SATOPEN)));
            agent.setSatClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SATCLOSE)));
            agent.setSunOpen(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SUNOPEN)));
            agent.setSunClose(cursor.getString(cursor.getColumnIndex(CashAgentColumns.SUNCLOSE)));

            agents.add(agent);
        }


        cursor.close();
        DatabaseManager.getInstance().close();


        return agents;
    }

    /**
     * Starts the background rewrite and returns at once; the listener is called when it has
     * finished.
     */
    public static void syncAll(List<AgentLocation> agents, SyncListener listener) {
        SyncRequest request = new SyncRequest();
        request.setAgents(agents);
        request.setListener(listener);
        // The array is created with the type SyncRequest[] because SyncTask casts its params back
        // to that type.
        new SyncTask().execute(new SyncRequest[]{request});

    }

    /**
     * Removes every agent row; syncAll calls this before inserting the new list.
     */
    public static void deleteAll() {
        DatabaseManager.getInstance().open();
        DatabaseManager.getInstance().execSql("delete from cash_agents");
        DatabaseManager.getInstance().close();
    }
    /**
     * Counts rows by querying the table with the full column projection and reading the cursor's
     * row count.
     */
    public static int count() {
        DatabaseManager.getInstance().open();
        Cursor cursor = DatabaseManager.getInstance().query("cash_agents", CashAgentColumns.getProjection(), null, null);
        int count = cursor.getCount();
        cursor.close();

        DatabaseManager.getInstance().close();
        return count;
    }

    /**
     * Inserts this agent as a new row and never updates an existing one, so calling it twice
     * stores two rows.
     */
    public boolean save() {
        ContentValues values = new ContentValues();

        // The "created" key is written as a literal because CashAgentColumns has no constant for
        // it; it must match the name in getProjection.
        values.put("created", created);
        values.put(CashAgentColumns.LATITUDE, latitude);
        values.put(CashAgentColumns.LONGITUDE, longitude);
        values.put(CashAgentColumns.AGENT_NAME, name);
        values.put(CashAgentColumns.STREET, street);
        values.put(CashAgentColumns.CITY, city);
        values.put(CashAgentColumns.COUNTRY_CODE, countryCode);
        values.put(CashAgentColumns.MOBILE, mobile);
        values.put(CashAgentColumns.MONOPEN, monOpen);
        values.put(CashAgentColumns.MONCLOSE, monClose);
        values.put(CashAgentColumns.TUEOPEN, tueOpen);
        values.put(CashAgentColumns.TUECLOSE, tueClose);
        values.put(CashAgentColumns.WEDOPEN, wedOpen);
        values.put(CashAgentColumns.WEDCLOSE, wedClose);
        values.put(CashAgentColumns.THUOPEN, thuOpen);
        values.put(CashAgentColumns.THUCLOSE, thuClose);
        values.put(CashAgentColumns.FRIOPEN, friOpen);
        values.put(CashAgentColumns.FRICLOSE, friClose);
        values.put(CashAgentColumns.SATOPEN, satOpen);
        values.put(CashAgentColumns.SATCLOSE, satClose);
        values.put(CashAgentColumns.SUNOPEN, sunOpen);
        values.put(CashAgentColumns.SUNCLOSE, sunClose);

        DatabaseManager.getInstance().open();
        long id = DatabaseManager.getInstance().insert("cash_agents", values);
        DatabaseManager.getInstance().close();
        // A result above -1 is taken as the new row id and stored on this object; otherwise id
        // stays as it was and false is returned.
        if (id > -1) {
            this.id = id;
            return true;
        }
        return false;
    }
    /**
     * Row id from a successful save; -1 means the object has not been stored.
     */
    private long id = -1;


}
