/*
 * Pairs a status code with a list of AgentLocation, and both are set by callers. The fields have
 * no SerializedName, so Gson would use statusCode and agentLocations as keys. The status code
 * starts at 0 and the list at null.
 */
package ie.valdenia.moneysdk.model;

import java.util.List;

public class AgentLocationResponse {
    private int statusCode;
    private List<AgentLocation> agentLocations;

    public List<AgentLocation> getAgentLocations() {
        return agentLocations;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setAgentLocations(List<AgentLocation> agentLocations) {
        this.agentLocations = agentLocations;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
