/*
 * Holds one row of a standings table. parseRanks turns a JSON array of rows into a list sorted by
 * group and then by rank. Where the rows carry group ids, it labels each group with a letter and
 * flags the first row of each group.
 */
package com.soldelin.sdm.competition.model;

import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SDMRank
        implements Serializable {

    private static final long serialVersionUID = 2930978324561741915L;

    /**
     * Stay empty and false unless parseRanks labels the list.
     */
    private String groupName = "";
    private boolean isGroupLeader = false;

    private int sid;
    private int tid;
    private int gid;

    private int rank;
    private int preRank;
    private int game;
    private int win;
    private int draw;
    private int lose;
    private int goalFor;
    private int goalAgainst;
    private int goalDifference;
    private int point;

    // ******************************************************************************
    // Construction Methods
    // ******************************************************************************

    public SDMRank() {

    }

    // ******************************************************************************
    // Implementation Methods
    // ******************************************************************************

    public void setTid(int teamId) {
        this.tid = teamId;
    }

    public int getTid() {
        return this.tid;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return this.rank;
    }

    public void setPreRank(int preRank) {
        this.preRank = preRank;
    }

    public void setSid(int seasonId) {
        this.sid = seasonId;
    }

    public int getSid() {
        return this.sid;
    }

    public void setGid(int groupId) {
        this.gid = groupId;
    }

    public void setGroupLeader(boolean groupLeader) {
        this.isGroupLeader = groupLeader;
    }

    public boolean isGroupLeader() {
        return isGroupLeader;
    }

    private void setGroupName(String name) {
        this.groupName = name;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public void setGames(int games) {
        this.game = games;
    }

    public int getGames() {
        return this.game;
    }

    /**
     * Wins, draws, losses and points are clamped to at least 0; games and goal figures are stored
     * as given.
     */
    public void setWins(int wins) {
        this.win = Math.max(0, wins);
    }

    public int getWins() {
        return this.win;
    }

    public void setDraws(int draws) {
        this.draw = Math.max(0, draws);;
    }

    public int getDraws() {
        return this.draw;
    }

    public void setLosses(int losses) {
        this.lose = Math.max(0, losses);
    }

    public int getLosses() {
        return this.lose;
    }

    public void setPoints(int points) {
        this.point = Math.max(0, points);
    }

    public int getPoints() {
        return this.point;
    }

    public void setGoalsFor(int goalFor) {
        this.goalFor = goalFor;
    }

    public int getGoalsFor() {
        return this.goalFor;
    }

    public void setGoalsAgainst(int goalAgainst) {
        this.goalAgainst = goalAgainst;
    }

    public int getGoalsAgainst() {
        return this.goalAgainst;
    }

    public void setGoalDifference(int goalDifference) {
        this.goalDifference = goalDifference;
    }

    /**
     * Maps the payload keys "won", "lost", "mp", "gf", "ga" and "gd" onto wins, losses, games,
     * goals for, goals against and goal difference; the other fields share their key names. The
     * group name and leader flag are left unset here.
     */
    public static SDMRank parseRank(JSONObject jRank) {
        SDMRank rank = new SDMRank();
        rank.setSid(JsonHelper.getInt(jRank, "sid"));
        rank.setTid(JsonHelper.getInt(jRank, "tid"));
        rank.setGid(JsonHelper.getInt(jRank, "gid"));
        rank.setRank(JsonHelper.getInt(jRank, "rank"));
        rank.setPreRank(JsonHelper.getInt(jRank, "pre_rank"));
        rank.setWins(JsonHelper.getInt(jRank, "won"));
        rank.setDraws(JsonHelper.getInt(jRank, "draw"));
        rank.setLosses(JsonHelper.getInt(jRank, "lost"));
        rank.setPoints(JsonHelper.getInt(jRank, "points"));
        rank.setGames(JsonHelper.getInt(jRank, "mp"));
        rank.setGoalsFor(JsonHelper.getInt(jRank, "gf"));
        rank.setGoalsAgainst(JsonHelper.getInt(jRank, "ga"));
        rank.setGoalDifference(JsonHelper.getInt(jRank, "gd"));
        return rank;
    }

    public List<SDMRank> parseRanks(JSONArray jRanks) {
        List<SDMRank> ranks = new ArrayList<SDMRank>();
        // A null array yields an empty list, and every element is cast to JSONObject.
        if(jRanks != null) {
            for(int j = 0; j < jRanks.size(); j++) {
                JSONObject jRank = (JSONObject)jRanks.get(j);
                ranks.add(parseRank(jRank));
            }
        }

        // Selection-style sort by gid, then rank, both ascending. For each x, any later row that
        // sorts before the one at x is swapped in, so x ends holding the smallest. Example: (gid,
        // rank) pairs (2,1), (1,2), (1,1) become (1,1), (1,2), (2,1); equal pairs are not swapped.
        for(int x = 0; x < ranks.size() - 1; x++) {
            SDMRank rank = ranks.get(x);
            for(int y = x + 1; y < ranks.size(); y++) {
                SDMRank rank1 = ranks.get(y);
                if(rank.gid > rank1.gid || rank.gid == rank1.gid && rank.rank > rank1.rank) {
                    ranks.set(x, rank1);
                    ranks.set(y, rank);
                    rank = rank1;
                }
            }
        }
        // Groups are labelled only when the lowest gid after sorting is not 0. Otherwise every row
        // keeps an empty group name and no leader flag.
        if(ranks.size() > 0 && ranks.get(0).gid != 0) {
            for(int x = 0, group = 0; x < ranks.size(); x++) {
                SDMRank rank = ranks.get(x);
                // A row starts a group when it is first or its gid differs from the previous
                // row's. The sort makes equal gids adjacent, so each gid gets one letter. Example:
                // gids 4, 4, 7 give A (leader), A, B (leader).
                if(x == 0 || rank.gid != ranks.get(x - 1).gid) {
                    rank.setGroupLeader(true);
                    if(x > 0) group++;
                }
                // 65 is the character code of 'A', so the group counter values 0, 1, 2 map to A,
                // B, C.
                rank.setGroupName(Character.toString((char) (65 + group)));
            }
        }
        return ranks;
    }

}
