/*
 * Holds four values (idx, user_type, agent_id and agent_name) with plain getters and setters and
 * no logic. AgentInfoPref saves and restores it through Gson, which uses these field names as JSON
 * keys, so renaming a field stops previously saved data from loading into it.
 */
package com.rentalix.yhagency.model;

public class AgentAuth {
    int idx;
    String user_type;
    String agent_id;
    String agent_name;

    public AgentAuth(int idx, String user_type, String agent_id, String agent_name) {
        this.idx = idx;
        this.user_type = user_type;
        this.agent_id = agent_id;
        this.agent_name = agent_name;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(String agent_id) {
        this.agent_id = agent_id;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }
}
