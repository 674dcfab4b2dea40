/*
 * Builds one notification from a JSON object that holds a change, a match, a team list and a
 * player, and turns it into display text. loadFromJson wraps each part in its model type, and
 * registerEntities pushes the match, both sides' teams and the player into SDMApp. buildMessage
 * picks its wording by change type and appends a score line built by buildScoreLine. Team lookups
 * tell home from away by comparing the first team's id with the match's home team id, and they
 * work only when exactly two teams were parsed.
 */
package com.soldelin.sdm.notification;

import android.content.Context;
import android.text.SpannableString;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMEvent;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDMNotification implements Serializable{
    private SDMChange change;
    private SDMMatch match;
    private List<SDMTeam> teams;
    private SDMPlayer player;
    /**
     * Reset to 0 by loadFromJson; otherwise it changes only through setGlimpsed.
     */
    private long glimpsed;

    /**
     * A null object leaves every field null and glimpsed at 0, so buildMessage then returns an
     * empty string.
     */
    public SDMNotification(JSONObject jsonNotification){
        if (jsonNotification!=null){
            loadFromJson(jsonNotification);
        }
    }

    public void loadFromJson(JSONObject json){
        // Each part goes to its model constructor whether or not its key is present.
        setChange(new SDMChange(JsonHelper.getValue(json, "change")));
        setMatch(new SDMMatch(JsonHelper.getValue(json, "match")));

        // A fresh list is created on each load, so loading again replaces the teams instead of
        // adding to them.
        teams = new ArrayList<SDMTeam>();
        // A throwaway SDMTeam(-1) is used only to call parseList, and its results are cast back to
        // SDMTeam.
        List <SDMEntity> teamList = new SDMTeam(-1).parseList(JsonHelper.getValue(json, "teams"));
        for (SDMEntity team : teamList) {
            addTeam((SDMTeam)team);
        }

        setPlayer(new SDMPlayer(JsonHelper.getValue(json, "player")));
        setGlimpsed(0);
    }

    /**
     * Does not touch this object's fields. Elements that fail to read are printed and skipped, and
     * a null array gives an empty list.
     */
    public ArrayList<SDMNotification> parseNotifications(JSONArray list) {
        ArrayList<SDMNotification> notifications= new ArrayList<>();
        if (list!=null){
            for (int i = 0; i < list.length(); i++) {
                try {
                    notifications.add (new SDMNotification((JSONObject)list.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return notifications;
    }

    /**
     * Relies on getTeamForSide, so without exactly two teams and a positive home team id, both
     * team arguments are null.
     */
    public void registerEntities(){
        SDMApp.addMatch(getMatch());
        SDMApp.addTeam(getTeamForSide(true));
        SDMApp.addTeam(getTeamForSide(false));
        SDMApp.addPlayer(getPlayer());
    }

    public void setGlimpsed(long glimpsed) {
        this.glimpsed = glimpsed;
    }

    public long getGlimpsed() {
        return glimpsed;
    }

    public void setChange(SDMChange change) {
        this.change = change;
    }

    public SDMChange getChange() {
        return change;
    }

    public void setMatch(SDMMatch match) { this.match = match; }

    public SDMMatch getMatch() {
        return match;
    }

    public void addTeam(SDMTeam team) {
        this.teams.add(team);
    }

    /**
     * Exactly two teams are required; a single team is reported by getSoleTeam instead.
     */
    public boolean hasBothTeams(){
        return this.teams!=null && this.teams.size()==2;
    }

    public void setPlayer(SDMPlayer player) {
        this.player = player;
    }

    public SDMPlayer getPlayer() {
        return player;
    }

    public String buildMessage(boolean singleLine, Context context) {
        String text="";
        SDMChange change = getChange();
        if (change == null)
            return  text;
        // Single-line output joins parts with a period and a space; otherwise parts are joined
        // with a newline.
        String lineSeprator = singleLine ? ". ":"\n";
        SDMMatch match = getMatch();
        SDMTeam home = getTeamForSide(true);
        SDMTeam away = getTeamForSide(false);
        SDMPlayer player = getPlayer();

        // Types without a case, and cases whose data is missing, leave the text empty.
        switch (change.getChangeType()) {
            case 1:
                if (match != null && home != null && away != null) {
                    SDMTeam changedTeam;
                    // The changed team is chosen by whether the field name contains home; any
                    // other field counts as away.
                    if (change.getField().contains("home"))
                        changedTeam=home;
                    else
                        changedTeam=away;
                    text= changedTeam.getDisplayName()+" "+context.getString(R.string.sdm_scored_goal)+lineSeprator;
                    text+=buildScoreLine(changedTeam, false, context);
                }
                break;
            case 23:
                // The new value must be an integer status. It is parsed before the data checks, so
                // a non-numeric value throws NumberFormatException even when the match is missing.
                int status = Integer.parseInt(change.getNewValue());
                if (match != null && home != null && away != null) {
                    text= match.getStatusText(status, context)+" "+context.getString(R.string.sdm_game)+lineSeprator;
                    text+=buildScoreLine(null, false, context);
                }
                break;
            case 20:
                SDMEvent event = change.getEvent();
                if (player != null && event!=null) {
                    String line;
                    String type=context.getString(R.string.sdm_by);
                    boolean oppositeScored = true;
                    boolean blessTeam = false;
                    // Event types 2, 3 and 4 use the for wording and mark the player's own side;
                    // all other types use the by wording.
                    switch (event.getType()) {
                        case 4:
                        case 3:
                        case 2:
                            type=context.getString(R.string.sdm_for);
                            oppositeScored=false;
                            break;
                    }
                    // Among the remaining types, only type 8 brackets a team in the score line.
                    if (oppositeScored){
                        if (event.getType()==8)
                            blessTeam=true;
                    }
                    else
                        blessTeam=true;
                    int min = (int) JsonHelper.toLong(event.getMinute());
                    String minute;
                    // Values of 1000 and above give the penalty order as min - 999: 1000 gives the
                    // 1st penalty and 1003 the 4th.
                    if(min<1000)
                        minute=context.getString(R.string.sdm_minute)+" "+min;
                    else
                        minute=context.getString(R.string.sdm_penalty)+" "+(min-999)+context.getString(R.string.sdm_th);

                    line = event.getLabel(context)+" "+type+" "+player.summarize(1000)+" ("+minute+")";

                    SDMTeam blessedTeam;
                    // For type 9 the highlighted team is the opponent of the event's team; for
                    // every other type it is the event's own team.
                    if (event.getType()==9) {
                        blessedTeam = getOpponent(event.getTid());
                    }
                    else {
                        blessedTeam = getTeamById(event.getTid());
                    }
                    // The score line is added only in multi-line mode and only when both teams are
                    // known.
                    if (!singleLine && hasBothTeams()) {
                        line += lineSeprator;
                        line += buildScoreLine(blessedTeam, blessTeam, context);
                    }
                    text = line;
                }
                break;
            case 30:
                // Type 30 uses the player's subtitle as the whole message and passes it the
                // change's creation time.
                if (player != null)
                    text= player.buildSubtitle(singleLine, change.getCreated(), context);
                break;
            case 40:
            case 41:
                if (match != null && home != null && away != null) {
                    // Types 40 and 41 share their wording except for the start versus result
                    // label.
                    text=change.getChangeType()==40?context.getString(R.string.sdm_start):context.getString(R.string.sdm_result);
                    text+= " "+context.getString(R.string.sdm_prediction)+lineSeprator;
                    text+=buildScoreLine(null, false, context);
                }
                break;
        }
        return text;
    }

    /**
     * Returns an empty string unless both teams are present. With blessedBold set, the highlighted
     * team's name is wrapped in square brackets and the score span gets -1. Otherwise the team id
     * goes to getScoreSpan, and it is -1 when no team is given.
     */
    private String buildScoreLine(SDMTeam blessedTeam, boolean blessedBold, Context context){
        String what="";
        int blessedTeamId=-1;
        if (blessedTeam !=null)
            blessedTeamId=blessedTeam.getId();

        if (hasBothTeams()) {
            SDMTeam home = getTeamForSide(true);
            SDMTeam away = getTeamForSide(false);
            String homeName = home.getDisplayName();
            String awayName = away.getDisplayName();

            SpannableString scoreSpan;
            if (blessedBold) {
                if (blessedTeamId == home.getId()){
                    if (blessedBold)
                        homeName = "[" + homeName + "]";
                }
                if (blessedTeamId == away.getId()){
                    if (blessedBold)
                        awayName = "[" + awayName + "]";
                }
                scoreSpan = this.match.getScoreSpan(-1, true, context);
            }
            else
                scoreSpan = this.match.getScoreSpan(blessedTeamId, true, context);
            // Concatenating a SpannableString keeps only its text, not its spans.
            what =  homeName+" "+scoreSpan+" "+awayName;
        }
        return what;
    }

    /**
     * return null if match don't have both sides
     */
    synchronized public SDMTeam getTeamForSide(boolean home){
        SDMTeam team = null;
        // Needs a positive home team id and exactly two teams. The first list entry's id is
        // compared with the home id to decide which entry is home.
        if (match!=null && match.getHomeTid()>0 && hasBothTeams()){
            int eid = teams.get(0).getId();
            if (match.getHomeTid()==eid)
                team = home?getTeamById(eid):getOpponent(eid);
            else
                team = home?getOpponent(eid):getTeamById(eid);
        }
        return team;
    }

    synchronized public SDMTeam getTeamById(int teamId){
        // With two teams, any id that does not match the first entry returns the second, so an
        // unknown id still yields a team.
        return hasBothTeams() ? (teamId==teams.get(0).getId()?teams.get(0):teams.get(1)):null;
    }

    synchronized public SDMTeam getSoleTeam(){
        return teams!=null && teams.size()==1 ? teams.get(0):null;
    }

    synchronized public SDMTeam getOpponent(int teamId){
        // Mirrors getTeamById: an id that matches neither team returns the first entry.
        return hasBothTeams() ? (teamId!=teams.get(0).getId()?teams.get(0):teams.get(1)):null;
    }
}
