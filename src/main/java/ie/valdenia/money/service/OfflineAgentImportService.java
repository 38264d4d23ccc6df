/*
 * Loads a bundled JSON list of cash agents into local storage when storage holds none.
 * onHandleIntent reads the asset agents_list.json, builds one AgentLocation per array element and
 * hands the list to CashAgent.syncAll. A static volatile flag marks an import in progress; the
 * sync listener clears it on completion, as does a parsing exception.
 */
package ie.valdenia.money.service;

import android.app.IntentService;
import android.content.Intent;

import ie.valdenia.money.support.AppUtils;
import ie.valdenia.moneysdk.storage.CashAgent;
import ie.valdenia.moneysdk.model.AgentLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineAgentImportService extends IntentService {

    public OfflineAgentImportService() {
        super("OfflineAgentImportService");
    }

    /**
     * Static so every instance in the process shares it; volatile so a write made on another
     * thread is seen by the worker thread.
     */
    private static volatile boolean importing;

    @Override
    protected void onHandleIntent(Intent intent) {

        // Skip if an import is running or already done.
        if (importing) {
            return;
        } else {
            importing = true;
        }

        // A non-zero count means an earlier syncAll already stored agents, so the bundle is not
        // loaded over them.
        if (CashAgent.count() != 0) { // Already imported.
            return;
        }

        String jsonStr = AppUtils.readAssetText(getApplicationContext(), "agents_list.json");

        if (jsonStr == null) { // Unable to load data.
            return;
        }

        try {
            // The asset must be a top-level array of objects; any missing text field makes
            // getString throw, abandoning the whole import instead of one agent.
            JSONArray jsonArray = new JSONArray(jsonStr);
            final List<AgentLocation> agentList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject agentObj = jsonArray.getJSONObject(i);
                AgentLocation agent = new AgentLocation();
                agent.setName(agentObj.getString("name"));
                // Coordinates are optional: if either is missing or JSON null, both stay unset.
                if (!agentObj.isNull("latitude") && !agentObj.isNull("longitude")) {
                    agent.setLatitude(agentObj.getDouble("latitude"));
                    agent.setLongitude(agentObj.getDouble("longitude"));
                }
                agent.setCountryCode(agentObj.getString("countryCode"));
                agent.setMobile(agentObj.getString("mobile"));
                agent.setStreet(agentObj.getString("street"));
                agent.setCity(agentObj.getString("city"));
                agent.setMonOpen(agentObj.getString("monOpen"));
                agent.setMonClose(agentObj.getString("monClose"));
                agent.setTueOpen(agentObj.getString("tueOpen"));
                agent.setTueClose(agentObj.getString("tueClose"));
                agent.setWedOpen(agentObj.getString("wedOpen"));
                agent.setWedClose(agentObj.getString("wedClose"));
                agent.setThuOpen(agentObj.getString("thuOpen"));
                agent.setThuClose(agentObj.getString("thuClose"));
                agent.setFriOpen(agentObj.getString("friOpen"));
                agent.setFriClose(agentObj.getString("friClose"));
                agent.setSatOpen(agentObj.getString("satOpen"));
                agent.setSatClose(agentObj.getString("satClose"));
                agent.setSunOpen(agentObj.getString("sunOpen"));
                agent.setSunClose(agentObj.getString("sunClose"));
                agentList.add(agent);
            }
            CashAgent.syncAll(agentList, new CashAgent.SyncListener() {

                @Override
                public void onSyncComplete() {
                    importing = false;
                }
            });
            // Leaves the flag set; the listener clears it once syncAll finishes.
            return;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so a later intent can retry.
        importing = false;
    }
}
