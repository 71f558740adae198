/*
 * Parses the init reply eagerly into three lists, one each for disabled campaign ids, campaigns
 * and test machines, and reads the plain flags from the kept JSON on each call. A missing array
 * leaves its list empty, but a malformed entry throws JSONException from the constructor, which
 * ApiClient.init turns into an IOException. Each TestMachine has a volatile latency slot written
 * through setLatency and read through getLatency.
 */
package com.belriza.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The server's answer to init: what the client may do, the campaigns to queue and the machines
 * whose latency tells the best datacenters.
 */
public class InitResponse {
    private final JSONObject json;
    private final List<Long> disabledCampaigns = new ArrayList<Long>();
    private final List<CampaignInfo> campaigns = new ArrayList<CampaignInfo>();
    private final List<TestMachine> testMachines = new ArrayList<TestMachine>();

    public InitResponse(JSONObject json) throws JSONException {
        this.json = json;
        JSONArray disabled = json.optJSONArray("disabled_campaigns");
        // getLong throws on an entry that is not a number, so one bad id fails the whole parse.
        for (int i = 0; disabled != null && i < disabled.length(); i++) {
            disabledCampaigns.add(disabled.getLong(i));
        }
        JSONArray campaignArray = json.optJSONArray("campaigns");
        for (int i = 0; campaignArray != null && i < campaignArray.length(); i++) {
            campaigns.add(new CampaignInfo(campaignArray.getJSONObject(i)));
        }
        JSONArray machines = json.optJSONArray("test_machines");
        for (int i = 0; machines != null && i < machines.length(); i++) {
            JSONObject machine = machines.getJSONObject(i);
            // datacenter, host and port are required: getString and getInt throw when any of them
            // is missing.
            testMachines.add(new TestMachine(machine.getString("datacenter"), machine.getString("host"),
                    machine.getInt("port")));
        }
    }

    /**
     * Flags read with no default give false when absent, while blur_enabled and test_latency give
     * true.
     */
    public boolean isSuccess() {
        return json.optBoolean("success");
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled");
    }

    public boolean isBlurEnabled() {
        return json.optBoolean("blur_enabled", true);
    }

    public boolean isAdFetchingEnabled() {
        return json.optBoolean("ad_fetching_enabled");
    }

    public boolean shouldTestLatency() {
        return json.optBoolean("test_latency", true);
    }

    public List<Long> getDisabledCampaigns() {
        return disabledCampaigns;
    }

    public List<CampaignInfo> getCampaigns() {
        return campaigns;
    }

    public List<TestMachine> getTestMachines() {
        return testMachines;
    }

    /**
     * A machine of a datacenter that the client times a connection to.
     */
    public static class TestMachine {
        private final String datacenter;
        private final String host;
        private final int port;
        /**
         * Stays 0 until setLatency is called. Being volatile, a value written on one thread is
         * seen by reads on another without locking.
         */
        private volatile int latency;

        public TestMachine(String datacenter, String host, int port) {
            this.datacenter = datacenter;
            this.host = host;
            this.port = port;
        }

        public String getDatacenter() {
            return datacenter;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public int getLatency() {
            return latency;
        }

        public void setLatency(int latency) {
            this.latency = latency;
        }

        @Override
        public String toString() {
            // For example, datacenter eu, host h, port 443 and latency 30 print as eu/h:443 30ms.
            return datacenter + "/" + host + ":" + port + " " + latency + "ms";
        }
    }
}
