/*
 * Holds one competition's descriptive data; createLoader builds the loader that fetches it, and
 * parse fills it, choosing a brief or a full load by whether the payload carries a nested country
 * object. It also keeps an ordered list of the competition's match ids. addMatch inserts into that
 * list by looking up each listed match through SDMApp and ranking it with the app's competition
 * priority. getMatchCount, getMatchId and containsMatch read the list, and all of them go through
 * the shared SDMConcurrent instance. localizeStage turns a stage label into localized text that
 * becomes the complementary name, which getStyledTitle and getDisplayPriority then consult.
 */
package com.soldelin.sdm.competition.model;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.model.SDMEntityPriority;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMConcurrent;
import com.soldelin.sdm.util.SDMFunction;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMCompetition
        extends SDMEntity {

    private String name_en;
    private String name_fa;

    private int category;
    private int tagId;
    private int sid;
    private boolean hasAssists;
    private boolean hasTopscorers;
    private boolean hasDisciplinary;
    private boolean hasOutOfThisYear;
    /**
     * Grows by one whenever addMatch inserts at or before it, or just after it when the new match
     * is scheduled. With later kick-offs sorted first, this tracks the last scheduled entry in the
     * list. It is -1 while none has been counted, and loadFromJson resets it to -1.
     */
    private int firstFutureMatchIndex;


    private SDMCountry country;
    private SDMStanding standing;
    /**
     * Lock shared by addMatch and the match-id readers around matchIds and matchIdsMap.
     */
    private SDMConcurrent concurrent;

    /**
     * Match ids in the order addMatch keeps. matchIdsMap mirrors this list for membership tests by
     * containsMatch, and its values are always 1.
     */
    private List<Integer> matchIds;
    private HashMap<Integer, Integer> matchIdsMap;

    private String complementaryName;

    // *********************************************************************************************
    // Constructor Methods
    // *********************************************************************************************

    public SDMCompetition(int competitionId) {
        super(competitionId);

        this.name_en = "";
        this.name_fa = "";


        this.concurrent = new SDMConcurrent();

        this.matchIds = new ArrayList<Integer>();
        this.matchIdsMap = new HashMap<Integer, Integer>();

        this.complementaryName = "";

        firstFutureMatchIndex = -1;
    }

    public SDMCompetition(Object json) {
        super(json);
        // A payload that is not an object leaves the names unset; they start empty as above.
        if (this.name_en == null) this.name_en = "";
        if (this.name_fa == null) this.name_fa = "";
        this.concurrent = new SDMConcurrent();

        this.matchIds = new ArrayList<Integer>();
        this.matchIdsMap = new HashMap<Integer, Integer>();

        this.complementaryName = "";

        firstFutureMatchIndex = -1;
    }

    // *********************************************************************************************
    // Public Methods
    // *********************************************************************************************

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(final SDMEntity entity) {
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity entity) {
                // Builds the request from the entity's id. On HTTP 200 the "data" field is parsed
                // into a new SDMCompetition and set as the response object; any other code returns
                // the response without one.
                String url = String.format(Locale.US, "https://api.example/v1/competition?" +
                                "token=%s&competition_id=%d", "YOUR_API_TOKEN", entity.getId()
                );
                Response response = new HttpClient().request(url, null, null, 5);
                if(response.getCode() == HttpURLConnection.HTTP_OK)
                    response.setObject(new SDMCompetition(
                            new JsonHelper().parseField(response.getMessage(), "data")));
                return response;
            }
        };
    }

    @Override
    public SDMEntity copy() {
        // The copy carries only the id, so names, match list, country and standing start empty or
        // unset.
        return new SDMCompetition(getId());
    }

    @Override
    public void parse(Object data) {
        // Non-object input is ignored. An object whose country value is itself an object takes the
        // full load; anything else takes the brief one.
        if(data instanceof JSONObject) {
            if(JsonHelper.getValue(data, "country") instanceof JSONObject) loadFullFromJson((JSONObject)data);
            else loadFromJson((JSONObject)data);
        }
    }


    /**
     * Inserts newMatch's id in sorted position, or overwrites the id of a listed match equal to
     * it. It updates firstFutureMatchIndex and hasOutOfThisYear only when inserting. Any exception
     * is printed and swallowed, and unlockAll runs either way.
     */
    public synchronized void addMatch(SDMMatch newMatch) {
        try {
            SDMEntityPriority competitionPriority = SDMApp.getCompetitionPriority();

            long kickOff = newMatch.getKickOff();
            int matchId = newMatch.getId();
            int competitionPriorityLevel = competitionPriority.getPriority(newMatch.getCompetitionId());
            boolean isLive = newMatch.isLive();

            int position = -1;
            int j = 0;
            SDMMatch existing = null;
            // The scan reads through getMatchCount and getMatchId, which lock on their own, so the
            // exclusive lock is taken only afterwards, for the change. When an equal match is
            // found the loop breaks with j at its index; otherwise position keeps the first slot
            // found.
            for(int size = getMatchCount(); j < size; j++) {
                SDMMatch match = SDMApp.getMatch(getMatchId(j));
                int level = competitionPriority.getPriority(match.getCompetitionId());
                if(match.equals(newMatch)) {
                    existing = match;
                    break;
                }
                // first slot the new match sorts before: priority, then live state, then later kick-off and higher id
                if(position == -1) {
                    // A lower priority value wins. At equal priority a live new match beats a
                    // non-live listed one; unless the listed match is live and the new one is not,
                    // the later kick-off goes first, then the higher id. Example: both non-live at
                    // equal priority, with kick-off 2000 for the new match against 1000 for the
                    // listed one, so the new match takes that slot.
                    if(competitionPriorityLevel < level ||
                        competitionPriorityLevel == level && (isLive && !match.isLive() ||
                            (isLive || !match.isLive()) &&
                                (kickOff > match.getKickOff() ||
                                (kickOff == match.getKickOff() && matchId > match.getId()))))
                        position = j;
                }
            }
            concurrent.lockExclusive();
            if(existing != null) {
                // j still holds the index where the equal match was found, so that slot is
                // overwritten in place and the order stays as it was.
                this.matchIds.set(j, newMatch.getId());
                this.matchIdsMap.put(newMatch.getId(), 1);
            } else {
                // No listed match sorted after the new one, so it goes to the end.
                if(position == -1)
                    position = this.matchIds.size();

                matchIds.add(position, newMatch.getId());
                matchIdsMap.put(newMatch.getId(), 1);
                // Example: with the index at -1, a scheduled match inserted at 0 makes it 0. A
                // later insert at 0 pushes it to 1, and a non-scheduled match inserted at 2 leaves
                // it at 1.
                if(position <= firstFutureMatchIndex ||
                        position == firstFutureMatchIndex + 1 && newMatch.isScheduled()) {
                    firstFutureMatchIndex++;
                }
                // Compares the kick-off year with the current year, both taken from
                // JsonHelper.getYear with the app context. Nothing in this class clears the flag
                // once it is set.
                if(JsonHelper.getYear(newMatch.getKickOff(), SDMApp.getContext()) !=
                        JsonHelper.getYear(JsonHelper.nowSeconds(), SDMApp.getContext()))
                    hasOutOfThisYear = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        concurrent.unlockAll();
    }

    /**
     * Fills the brief fields. The country gets only its id from "cid", and the entity is marked
     * ready but not full.
     */
    public void loadFromJson(JSONObject jCompetition) {
        this.firstFutureMatchIndex = -1;
        setCountry(new SDMCountry(JsonHelper.getInt(jCompetition, "cid")));
        setId(JsonHelper.getInt(jCompetition, "coid"));
        setNameFa(JsonHelper.getString(jCompetition, "name_fa"));
        setNameEn(JsonHelper.getString(jCompetition, "name_en"));

        setCategory(JsonHelper.getInt(jCompetition, "category"));
        setTagId(JsonHelper.getInt(jCompetition, "tagid"));

        setHasTopscorers(JsonHelper.getInt(jCompetition, "has_topscorers") == 1);
        setHasAssists(JsonHelper.getInt(jCompetition, "has_assists") == 1);
        setHasDisciplinary(JsonHelper.getInt(jCompetition, "has_disciplinary") == 1);

        // The season id comes from "sid" when that value is a string, else from "last_season" when
        // that is a string, else from "current_season" whatever its type.
        if(jCompetition.get("sid") instanceof String)
            setSid(JsonHelper.getInt(jCompetition, "sid"));
        else if(jCompetition.get("last_season") instanceof String)
            setSid(JsonHelper.getInt(jCompetition, "last_season"));
        else
            setSid(JsonHelper.getInt(jCompetition, "current_season"));

        setReady(true);
        setFull(false);
    }

    public void loadFullFromJson(JSONObject data) {
        loadFromJson(data);
        // Runs the brief load first, then replaces the id-only country with one built from the
        // nested object.
        if(data.get("country") instanceof JSONObject)
            setCountry(new SDMCountry(data.get("country")));
        if(data.get("teams") instanceof JSONObject) {
            Log.d("SDMCompetition", "" + getSid());
            new SDMTeam(-1).parseMap(data.get("teams"));
        }
        // The standing is built even when "standings" is absent, and it counts as full only if its
        // own parse left it ready.
        SDMStanding standing = new SDMStanding(data.get("standings"));
        standing.setFull(standing.isReady());
        setStanding(standing);
        setReady(true);
        setFull(true);
    }


    // *********************************************************************************************
    // Implementation Methods
    // *********************************************************************************************

    @Override
    public SDMEntity create(Object json) {
        return new SDMCompetition(json);
    }

    public SDMMatch getMatch(int index) {
        return SDMApp.getMatch(getMatchId(index));
    }

    public synchronized boolean containsMatch(int matchId) {
        concurrent.lockWrite();
        boolean res = matchIdsMap.containsKey(matchId);
        concurrent.unlockWrite();
        return res;
    }

    public synchronized int getMatchId(int index) {
        int res = -1;
        concurrent.lockWrite();
        if(index >= 0 && index < matchIds.size()) {
            res = matchIds.get(index);
        }
        concurrent.unlockWrite();
        return res;
    }

    public synchronized int getMatchCount() {
        concurrent.lockWrite();
        int res = matchIds.size();
        concurrent.unlockWrite();
        return res;
    }

    // getter - setter

    public void setStanding(SDMStanding standing) {
        this.standing = standing;
    }

    public SDMStanding getStanding() {
        return standing;
    }

    public boolean hasStandings() {
        // False both for no standing and for a standing with zero ranks.
        return standing != null && standing.getRanks().size() > 0;
    }

    @Override
    public String summarize(int maxLength) {
        String name = getDisplayName();
        // Expects maxLength of at least 2, since the cut keeps maxLength - 2 characters. Example:
        // a 15-character name with maxLength 10 becomes 8 characters plus "..", 10 in total.
        if(name.length() > maxLength)
            return name.substring(0, maxLength - 2) + "..";
        return name;
    }

    public void setCountry(SDMCountry country) {
        this.country = country;
    }

    public SDMCountry getCountry() {
        return country;
    }

    public void setNameEn(String name_en) {
        this.name_en = name_en;
    }

    public void setNameFa(String name_fa) {
        this.name_fa = name_fa;
    }

    public String getDisplayName() {
        // Returns name_fa unless it is empty, in which case name_en.
        return this.name_fa.equals("") ? name_en : name_fa;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getCategory() {
        return this.category;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSid() {
        return this.sid;
    }

    public void setHasAssists(boolean hasAssists) {
        this.hasAssists = hasAssists;
    }

    public void setHasDisciplinary(boolean hasDisciplinary) {
        this.hasDisciplinary = hasDisciplinary;
    }

    public void setHasTopscorers(boolean hasTopscorers) {
        this.hasTopscorers = hasTopscorers;
    }

    public boolean hasAssists() {
        return this.hasAssists;
    }

    public boolean hasTopscorers() {
        return this.hasTopscorers;
    }

    public boolean hasDisciplinary() {
        return this.hasDisciplinary;
    }

    public boolean hasAnyStats() {
        return hasAssists() || hasTopscorers() || hasDisciplinary();
    }

    public boolean hasOutOfThisYear() {
        return this.hasOutOfThisYear;
    }

    public int getFirstFutureMatchIndex() {
        return firstFutureMatchIndex;
    }

    public void setComplementaryName(String stage) {
        // Stores the localized text, not the raw stage, so getComplementaryName returns
        // localizeStage's output.
        this.complementaryName = localizeStage(stage);
    }

    public String getComplementaryName() {
        return complementaryName != null ? complementaryName : "";
    }

    public SpannableString getStyledTitle() {
        String title = getDisplayName();
        int startIndex = 0, endIndex = 0;
        // Example: display name "Cup" with complementary "Final" gives "Cup  Final", with the 0.8
        // span from 5 to 10. With no complementary name the span covers 0 to 0, so nothing is
        // scaled.
        if(getComplementaryName().length() > 0) {
            title = title + "  " + getComplementaryName();
            startIndex = getDisplayName().length() + 2;
            endIndex = title.length();
        }

        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(new RelativeSizeSpan(0.8f), startIndex, endIndex, 0);
        return spannableString;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public int getTagId() {
        return tagId;
    }

    /**
     * Returns an empty string for a null stage or a missing app context. Branches are tried in
     * order on the lowercased label, so a label containing both "round" and "final" reads as a
     * round. "play-off" is appended after whichever branch ran.
     */
    public static synchronized String localizeStage(String stage) {
        Context context = SDMApp.getContext();
        String res = "";
        if(stage == null || context == null) return res;
        stage = stage.toLowerCase();
        if(stage.contains("week")) {
            // Appends whatever number JsonHelper.extractInt pulls from the label.
            int stageNumber = JsonHelper.extractInt(stage);
            res = context.getString(R.string.sdm_week) + " " + stageNumber;
        } else if(stage.contains("round") || stage.contains("phase")) {
            res = context.getString(R.string.sdm_round) + " ";
            // Ordinals other than 1st to 5th add nothing, which leaves the round word followed by
            // a space.
            if(stage.contains("1st")) res += context.getString(R.string.sdm_first);
            else if(stage.contains("2nd")) res += context.getString(R.string.sdm_second);
            else if(stage.contains("3rd")) res += context.getString(R.string.sdm_third);
            else if(stage.contains("4th")) res += context.getString(R.string.sdm_fourth);
            else if(stage.contains("5th")) res += context.getString(R.string.sdm_fifth);

            if(stage.contains("qualifying"))
                res += " " + context.getString(R.string.sdm_qualifying);
        } else if(stage.contains("final")) {
            res = context.getString(R.string.sdm_final);
            // The first matching marker picks the prefix. The 3rd and 5th place cases replace the
            // final word instead of prefixing it, and a label with none of the markers keeps the
            // plain final word.
            if(stage.contains("32")) {
                res = context.getString(R.string.sdm_32th) + " " + res;
            } else if(stage.contains("16")) {
                res = context.getString(R.string.sdm_16th) + " " + res;
            } else if(stage.contains("8")) {
                res = context.getString(R.string.sdm_8th) + " " + res;
            } else if(stage.contains("quarter")) {
                res = context.getString(R.string.sdm_4th) + " " + res;
            } else if(stage.contains("semi")) {
                res = context.getString(R.string.sdm_2nd) + " " + res;
            } else if(stage.contains("3rd")) {
                res = context.getString(R.string.sdm_3rd_place);
            } else if(stage.contains("5th")) {
                res = context.getString(R.string.sdm_5th_place);
            }
        } else if(stage.contains("group")) {
            res = context.getString(R.string.sdm_round) + " " +
                    context.getString(R.string.sdm_group_stage);
        }
        if(stage.contains("play-off"))
            res += " " + context.getString(R.string.sdm_play_off);

        return res;
    }

    @Override
    public String getImageAddress() {
        // Ids of zero or below have no image and yield an empty address.
        return getId() > 0 ? "http://api.example/sites/default/files/competitions/150x150/" + getId() + ".png" : "";
    }

    @Override
    public String getAltImageAddress() {
        // A competition built from its id alone has no country yet, and so no alternate image.
        return country != null ? country.getImageAddress() : "";
    }

    @Override
    public int getEmptyImage() {
        return R.drawable.shield_color;
    }

    public int getDisplayPriority() {
        // Ranks how much there is to show: 10 when full, 9 with a complementary name, 8 with only
        // a display name, otherwise 0.
        return isFull() ? 10 : getComplementaryName().length() > 0 ? 9 :
                                getDisplayName().length() > 0 ? 8 : 0;
    }
}
