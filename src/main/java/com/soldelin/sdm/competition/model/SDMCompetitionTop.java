/*
 * Holds one entry of a season's top lists, with goals, penalties, assists, first goals and cards
 * keyed by sid and pid. parseAll turns a JSON array into a list of such entries, and
 * SDMCompetitionTops calls it on a blank instance for each of its three lists. The class
 * implements Serializable with a fixed serialVersionUID, so entries can be serialized along with
 * their holders.
 */
package com.soldelin.sdm.competition.model;

import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SDMCompetitionTop
        implements Serializable {

    private static final long serialVersionUID = 2938978403361745519L;

    int sid;
    int rank;
    int pid;
    int goal;
    int penalty;
    int assist;
    int firstGoal;
    int yellow;
    int red;

    // **************************************************
    // Constructor Methods
    // **************************************************

    public SDMCompetitionTop() {

    }

    /**
     * Returns an empty list for null or non-array input. Every element is cast to JSONObject, so a
     * non-object element throws ClassCastException. Each row is a new instance, and the receiver's
     * own fields are never touched, which is why a blank instance serves as the parser.
     */
    public List<SDMCompetitionTop> parseAll(Object data) {
        List<SDMCompetitionTop> tops = new ArrayList<SDMCompetitionTop>();
        if(data == null || !(data instanceof JSONArray)) return tops;

        JSONArray array = (JSONArray)data;
        for(int i = 0; i < array.size(); i++) {
            JSONObject object = (JSONObject)array.get(i);
            SDMCompetitionTop top = new SDMCompetitionTop();

            top.setSid(JsonHelper.getInt(object, "sid"));
            top.setRank(JsonHelper.getInt(object, "rank"));
            top.setPid(JsonHelper.getInt(object, "pid"));
            top.setGoals(JsonHelper.getInt(object, "goal"));
            top.setPenalties(JsonHelper.getInt(object, "penalty"));
            top.setAssists(JsonHelper.getInt(object, "assist"));
            top.setFirstGoal(JsonHelper.getInt(object, "firstgoal"));
            top.setYellow(JsonHelper.getInt(object, "yellow"));
            top.setRed(JsonHelper.getInt(object, "red"));
            tops.add(top);
        }

        return tops;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSid() {
        return sid;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    public void setGoals(int goal) {
        this.goal = goal;
    }

    public int getGoals() {
        return goal;
    }

    public void setPenalties(int penalty) {
        this.penalty = penalty;
    }

    public int getPenalties() {
        return penalty;
    }

    public void setAssists(int assist) {
        this.assist = assist;
    }

    public int getAssists() {
        return assist;
    }

    public void setFirstGoal(int firstGoal) {
        this.firstGoal = firstGoal;
    }

    public int getFirstGoal() {
        return firstGoal;
    }

    public void setYellow(int yellow) {
        this.yellow = yellow;
    }

    public int getYellow() {
        return yellow;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getRed() {
        return red;
    }
}
