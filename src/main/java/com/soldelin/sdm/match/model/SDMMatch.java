/*
 * Models one match and every way the app reads, combines and shows it. JSON enters through parse,
 * which picks the short form (parseMatch) or the full form (parseFullMatch, which runs parseMatch
 * on the nested "match" object first so homeTid is set before events and squads are split by
 * side). Copies of the same match are combined through attachTo, which calls merge and then
 * applies one keep-or-replace rule per detail field. parseMatches turns a whole list response into
 * competitions that hold their matches, plus a pseudo-competition with id 9999999 for live
 * matches. The status code, the kickOff seconds and the kickOffString derived from them drive
 * getScoreSpan, getTimeParts, getInfos and updateViews.
 */
package com.soldelin.sdm.match.model;

import android.content.Context;
import android.text.SpannableString;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.SDMCompetitionFragment;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.model.SDMConnexion;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.predict.model.SDMPredict;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.venue.SDMVenue;
import com.soldelin.sdm.venue.SDMVenueFragment;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SDMMatch extends SDMEntity {

    /**
     * rid is the key looked up in the rid2coid and rid2name maps in parseMatches; sid is filled
     * from the competition in parseFullMatch only when it is -1.
     */
    private int sid, rid, gid;
    private int homeTid, awayTid;
    /**
     * Raised by markChanged when an incoming copy has more full-time goals or penalties; it is
     * cleared only when parseMatch runs again.
     */
    private boolean isGoalScored;
    /**
     * Three score sets are kept; getScores and getScoreSpan use penalties when either side is
     * above 0, else extra time when either side is above 0, else full time.
     */
    private int homeGoalFull, awayGoalFull;
    private int homeGoalExtra, awayGoalExtra;
    private int homePenalty, awayPenalty;
    private boolean hasPenalty, hasExtra;
    /**
     * Kept as text because it may be "HT"; getMinuteNumber gives -1 for any value that is not a
     * plain integer.
     */
    private String minute;
    /**
     * Seconds since the epoch: formatDate multiplies by 1000 before building a Date.
     */
    private long kickOff;
    /**
     * Local calendar day of kickOff as "yyyy-MM-dd", rebuilt by setKickOff; hasSameKickOff and
     * toString read it.
     */
    private String kickOffString;
    /**
     * Codes read by the is* checks: 0 scheduled, 1 live, 2 ended, 3 suspended, 4 postponed, 5
     * cancelled. getStatusText also maps 7 and 8.
     */
    private int status;
    private int week;
    /**
     * Player ids of the four officials; getInfos resolves each through SDMApp.getPlayer and skips
     * ids it cannot resolve.
     */
    private int refereePid, assistOnePid, assistTwoPid, refereeFourPid;
    /**
     * -1 means not followed; otherwise a value taken from the user's follow data (the "follow"
     * field or a connexion's created value).
     */
    private long followedFrom;
    /**
     * Outer list from SDMEvent.groupByMinute, one inner list per group.
     */
    private List<List<SDMEvent>> events;
    /**
     * Groups from SDMMatchSquad.parseGroups; hasSquads counts them as present only from 4 groups
     * up.
     */
    private List<List<SDMMatchSquad>> squads;
    private SDMMatchStats stats;
    private SDMVenue venue;
    private SDMCompetition competition;
    private String roundName;
    private SDMPredictInfo predictionInfo;
    private SDMPredict userPrediction;
    private SDMBroadcaster broadcaster;

    public SDMMatch(int id) {
        super(id);
    }

    public SDMMatch(Object array) {
        super(array);
    }

    @Override
    public SDMEntity create(Object array) {
        // Registers the new instance through SDMApp.addMatch and returns whatever that call hands
        // back, so callers should use the returned entity.
        return SDMApp.addMatch(new SDMMatch(array));
    }

    @Override
    public void parse(Object array) {
        // A top-level "match" object marks the full format, whose payload nests the short match
        // record under that key.
        if (JsonHelper.getValue(array, "match") != null) {
            parseFullMatch(array);
        } else {
            parseMatch(array);
        }
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(final SDMEntity entity) {
        // The loader asks for the full payload only when this match is already full. On HTTP 200
        // it parses the "data" field into a new match, registers it, and stores it as the response
        // object. Any other code returns the response without an object.
        return new SDMFunction<SDMEntity, Response>(entity) {
            @Override
            public Response compute(SDMEntity sdmEntity) {
                SDMMatch match = (SDMMatch) sdmEntity;
                // Locale.US keeps the %d values formatted with ASCII digits whatever the device
                // locale is.
                String targetUrl = String.format(
                        Locale.US,
                        "https://api.example/v1/match?token=%s&match_id=%d&full=%d", "YOUR_API_TOKEN",
                        match.getId(), match.isFull() ? 1 : 0);
                Response response = new HttpClient().request(targetUrl, null, SDMApp.getUser().getToken(), 5);
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    response.setObject(SDMApp.addMatch(new SDMMatch(new JsonHelper().parseField(response.getMessage(), "data"))));
                }
                return response;
            }
        };
    }

    @Override
    public SDMEntity copy() {
        // Only the id carries over; scores, teams and details stay at their defaults until parsed
        // or attached.
        return new SDMMatch(getId());
    }

    /**
     * Fills the core fields from a short record and resets the detail state: empty events and
     * squads, goal flag false, followedFrom -1, empty round name. The match ends up ready but not
     * full, so re-parsing a full match this way drops it back to the short state.
     */
    public void parseMatch(Object array) {
        setId(JsonHelper.getInt(array, "mid"));

        setKickOff(JsonHelper.getLong(array, "kick_off"));
        setMinute(JsonHelper.getString(array, "minute"));
        setStatus(JsonHelper.getInt(array, "status"));

        setSid(JsonHelper.getInt(array, "sid"));
        setRid(JsonHelper.getInt(array, "rid"));
        setGid(JsonHelper.getInt(array, "gid"));
        setWeek(JsonHelper.getInt(array, "week"));
        // Broadcaster and venue start as id-only objects; parseMatches and attachTo later swap in
        // fuller instances when they have them.
        setBroadcaster(new SDMBroadcaster(JsonHelper.getInt(array, "broadcaster")));

        // Each team is registered in the shared registry by id, and the match keeps only the id
        // returned by that registration.
        setHomeTid(SDMApp.addTeam(new SDMTeam(JsonHelper.getInt(array, "home_tid"))).getId());
        setAwayTid(SDMApp.addTeam(new SDMTeam(JsonHelper.getInt(array, "away_tid"))).getId());
        setVenue(new SDMVenue(JsonHelper.getInt(array, "vid")));

        setHomeGoalFull(JsonHelper.getInt(array, "home_goal_full"));
        setAwayGoalFull(JsonHelper.getInt(array, "away_goal_full"));
        setHomeGoalExtra(JsonHelper.getInt(array, "home_goal_extra"));
        setAwayGoalExtra(JsonHelper.getInt(array, "away_goal_extra"));
        setHomePenalty(JsonHelper.getInt(array, "home_goal_penalty"));
        setAwayPenalty(JsonHelper.getInt(array, "away_goal_penalty"));

        setRefereePid(JsonHelper.getInt(array, "referee_pid"));
        setAssistOnePid(JsonHelper.getInt(array, "assistance1_pid"));
        setAssistTwoPid(JsonHelper.getInt(array, "assistance2_pid"));
        setRefereeFourPid(JsonHelper.getInt(array, "fourth_pid"));

        // Empty lists rather than null, so hasEvents and hasSquads report false without null
        // checks failing.
        setEvents(new ArrayList<List<SDMEvent>>());
        setSquads(new ArrayList<List<SDMMatchSquad>>());

        setGoalScored(false);
        setFollowedFrom(-1);
        setRoundName("");
        
        setReady(true);
        setFull(false);
    }

    /**
     * Copies the core fields from another copy of the same match. markChanged runs first so the
     * current score is compared before it is overwritten. The core fields are copied only when the
     * incoming id and kickOff are both positive, so a placeholder with id only cannot wipe the
     * scores.
     */
    public synchronized void merge(SDMMatch match) {
        markChanged(match);

        if (match.getId() > 0 && match.getKickOff() > 0) {
            setId(match.getId());
            setHomeTid(match.getHomeTid());
            setAwayTid(match.getAwayTid());

            setMinute(match.getMinute());
            setStatus(match.getStatus());
            setKickOff(match.getKickOff());

            setHomeGoalFull(match.getHomeGoalFull());
            setAwayGoalFull(match.getAwayGoalFull());
            setHomeGoalExtra(match.getHomeGoalExtra());
            setAwayGoalExtra(match.getAwayGoalExtra());
            setHomePenalty(match.getHomePenalty());
            setAwayPenalty(match.getAwayPenalty());
            setWeek(match.getWeek());
            setSid(match.getSid());
            setRid(match.getRid());
            setGid(match.getGid());
        }
        // A positive incoming followedFrom wins; otherwise the current value is kept. attachTo
        // then applies its own rule for this field.
        setFollowedFrom(match.getFollowedFrom() > 0 ? match.getFollowedFrom() : getFollowedFrom());
    }
    
    @Override
    public synchronized void attachTo(SDMEntity entity) {
        SDMMatch match = (SDMMatch) entity;

        merge(match);

        if (match.hasEvents() && !SDMEvent.sameEvents(getEvents(), match.getEvents())) {
            setEvents(match.getEvents());
        }
        if (match.hasStats() && !SDMMatchStats.areEqual(getStats(), match.getStats())) {
            setStats(match.getStats());
        }
        // Null own squads always accept incoming ones; equal sizes also replace, so the newer copy
        // wins a tie.
        if (match.hasSquads() && (getSquads() == null || getSquads().size() <= match.getSquads().size())) {
            setSquads(match.getSquads());
        }
        // An id-only venue (short format) does not replace one read with its names.
        if (match.hasVenue() && (!hasVenue() || !getVenue().isFull())
                && (match.getVenue().isReady() || !hasVenue() || !getVenue().isReady())) {
            setVenue(match.getVenue());
        }
        // Example: own priority 2 and incoming priority 5 gives a replacement, while equal
        // priorities keep the current competition.
        if (match.hasCompetition() && (!hasCompetition() || getCompetition().getDisplayPriority() < match.getCompetition().getDisplayPriority())) {
            setCompetition(match.getCompetition());
        }
        if (match.hasBroadcaster() && (!hasBroadcaster() || !getBroadcaster().isFull())) {
            setBroadcaster(match.getBroadcaster());
        }
        // The four officials are copied as a block, and only when no referee is known yet, so a
        // known crew is never partly overwritten.
        if (getRefereePid() <= 0) {
            setRefereePid(match.getRefereePid());
            setAssistOnePid(match.getAssistOnePid());
            setAssistTwoPid(match.getAssistTwoPid());
            setRefereeFourPid(match.getRefereeFourPid());
        }
        if (match.getPredictionInfo() != null) {
            setPredictionInfo(match.getPredictionInfo());
        }
        // A prediction with 0 points counts as absent in hasUserPrediction, so it can still be
        // replaced here.
        if (!hasUserPrediction() && match.getUserPrediction() != null) {
            setUserPrediction(match.getUserPrediction());
        }
        // Any value other than -1 overrides, including 0, which merge kept as the current value.
        if (match.getFollowedFrom() != -1) {
            setFollowedFrom(match.getFollowedFrom());
        }
        // Only fills an empty round name; an existing one is never replaced.
        if (match.hasRoundName() && !hasRoundName()) {
            setRoundName(match.getRoundName());
        }
        
        if (match.isFull()) {
            setFull(true);
        }
        if (match.isReady()) {
            setReady(true);
        }
    }

    /**
     * Parses the nested short record, then the full-only sections. Every section is optional and
     * is read only when it has the expected JSON type. Unlike the short form, a missing venue
     * object clears the venue to null, which removes the id-only venue that parseMatch set.
     */
    public void parseFullMatch(Object array) {
        parseMatch(JsonHelper.getValue(array, "match"));

        // Grouping needs homeTid, which is why parseMatch must run before this line.
        setEvents(new SDMEvent().groupByMinute((JSONArray) JsonHelper.getValue(array, "match_events"), getHomeTid()));
        setSquads(new SDMMatchSquad().parseGroups((JSONArray) JsonHelper.getValue(array, "match_squads"), getHomeTid()));
        if (JsonHelper.getValue(array, "match_stats") instanceof JSONObject) {
            setStats(new SDMMatchStats(JsonHelper.getValue(array, "match_stats")));
        }
        if (JsonHelper.getValue(array, "broadcaster") instanceof JSONObject) {
            setBroadcaster(new SDMBroadcaster(JsonHelper.getValue(array, "broadcaster")));
        }
        if (JsonHelper.getValue(array, "competition") instanceof JSONObject) {
            setCompetition(new SDMCompetition(JsonHelper.getValue(array, "competition")));
            // The competition's sid is used only as a fallback when the match record gave -1.
            if (getSid() == -1 && getCompetition() != null) {
                setSid(getCompetition().getSid());
            }
        }
        if (JsonHelper.getValue(array, "venue") instanceof JSONObject) {
            setVenue(new SDMVenue(JsonHelper.getValue(array, "venue")));
        } else {
            setVenue(null);
        }
        if (JsonHelper.getValue(array, "referees") instanceof JSONObject) {
            JSONObject refereesMap = (JSONObject) JsonHelper.getValue(array, "referees");

            // The parsed referees are not kept here; getInfos later finds officials by pid through
            // SDMApp.getPlayer.
            new SDMPlayer(null).parseMap(refereesMap);
        }
        if (JsonHelper.getValue(array, "teams") instanceof JSONObject) {
            new SDMTeam(null).parseMap(JsonHelper.getValue(array, "teams"));

            // Players are read only when a teams object is present. Each match_squads entry then
            // copies its pitch_position onto the parsed player with the same pid, and entries with
            // no matching player are skipped.
            if (JsonHelper.getValue(array, "players") instanceof JSONObject) {
                SerializableSparseArray<SDMEntity> players = new SDMPlayer(-1).parseMap(JsonHelper.getValue(array, "players"));
                JSONArray squads = (JSONArray) JsonHelper.getValue(array, "match_squads");

                // A missing match_squads array leaves squads null, and the null test stops the
                // loop before it runs.
                for (int i = 0; squads != null && i < squads.size(); i++) {
                    JSONObject player = (JSONObject) squads.get(i);

                    SDMPlayer currentPlayer = (SDMPlayer) players.get(JsonHelper.getInt(player, "pid"));
                    if (currentPlayer != null) {
                        currentPlayer.setPitchPosition(JsonHelper.getString(player, "pitch_position"));
                    }
                }
            }
        }
        Object predictionInfo = JsonHelper.getValue(array, "prediction_info");
        if (predictionInfo instanceof JSONObject) {
            setPredictionInfo(new SDMPredictInfo(predictionInfo));
        }

        Object user = JsonHelper.getValue(array, "user");
        if (user instanceof JSONObject) {
            // The user's "follow" value becomes followedFrom directly.
            setFollowedFrom(JsonHelper.getInt(user, "follow"));
            Object prediction = JsonHelper.getValue(user, "prediction");
            if (prediction instanceof JSONObject) {
                setUserPrediction(new SDMPredict(prediction));
            }
        }
        
        // Both flags are set last, after every section has been read.
        setReady(true);
        setFull(true);
    }

    /**
     * Builds a map from competition id to competition, with each match added to its competition.
     * When "matches" is not a JSON object the result is an empty map. Each match also gets its
     * follow time, prediction data, round name and full broadcaster, and each competition gets a
     * complementary name from its match nearest to now.
     */
    public SerializableSparseArray<SDMEntity> parseMatches(String json) {
        SerializableSparseArray<SDMEntity> mainSparseArray = new SerializableSparseArray<SDMEntity>();
        List<SDMMatch> liveMatches = new ArrayList<SDMMatch>();

        Log.d(getClass().getSimpleName(), "Parsing matches...");
        Object rootArray = new JsonHelper().parseField(json, "data");
        Log.d(getClass().getSimpleName(), "Matches parsed.");

        long now = JsonHelper.nowSeconds();
        if (JsonHelper.getValue(rootArray, "matches") instanceof JSONObject) {

            // The competitions map is both the lookup table for this loop and the returned result.
            mainSparseArray = new SDMCompetition(-1).parseMap(JsonHelper.getValue(rootArray, "competitions"));
            new SDMTeam(-1).parseMap(JsonHelper.getValue(rootArray, "teams"));
            // Round to competition concept.
            JSONObject rid2coidResult = (JSONObject) JsonHelper.getValue(rootArray, "rid2coid");
            SerializableSparseArray<Integer> rid2coid = new SerializableSparseArray<Integer>();
            Iterator keys = JsonHelper.getKeys(rid2coidResult);
            SparseIntArray displayRids = new SparseIntArray();
            if (keys != null) {
                while (keys.hasNext()) {
                    // Keys arrive as strings and the values are parsed from strings into round id
                    // to competition id pairs.
                    Integer rId = Integer.parseInt((String) keys.next());
                    // The value is read before keys.remove() runs for the same key, so the lookup
                    // must stay ahead of the removal.
                    Integer cId = Integer.parseInt((String) rid2coidResult.get("" + rId));
                    rid2coid.put(rId, cId);

                    if (rId > displayRids.get(cId)) {
                        displayRids.put(cId, rId);
                    }
                    keys.remove();
                }
            }

            // Round names.
            SparseArray<String> rid2name = new SerializableSparseArray<String>();
            JSONObject rid2nameResult = (JSONObject) JsonHelper.getValue(rootArray, "rid2name");
            keys = JsonHelper.getKeys(rid2nameResult);
            // Same drain pattern as above, but the values are used as round names unchanged.
            if (rid2nameResult != null && keys != null) {
                while (keys.hasNext()) {
                    Integer key = Integer.parseInt((String) keys.next());
                    rid2name.put(key, (String) rid2nameResult.get("" + key));
                    keys.remove();
                }
            }

            // Per competition id, the id of the match whose kickoff is closest to now.
            // SparseIntArray returns 0 for a missing key, and matchSparseArray.get(0) gives null,
            // so the first match seen always takes the slot.
            SparseIntArray playingMatches = new SparseIntArray(mainSparseArray.size());

            Object user = JsonHelper.getValue(rootArray, "user");

            SerializableSparseArray<SDMEntity> mainPredictInfo = new SDMPredictInfo(null).parseMap(JsonHelper.getValue(rootArray, "predictions_info"));
            SerializableSparseArray<SDMEntity> mainPredictions = new SDMPredict(null).parseMap(JsonHelper.getValue(user, "predictions"));
            SerializableSparseArray<SDMEntity> mainConnexions = new SDMConnexion(null).parseMap(JsonHelper.getValue(user, "follows"));

            SerializableSparseArray<SDMEntity> mainBroadcasters = new SDMBroadcaster(null).parseMap(JsonHelper.getValue(rootArray, "broadcasters"));

            Object matches = JsonHelper.getValue(rootArray, "matches");

            // Matches are keyed by match id, and that same key indexes the follows, predictions
            // and prediction info maps below.
            SerializableSparseArray<SDMEntity> matchSparseArray = new SDMMatch(null).parseMap(matches);
            for (int i = 0; i < matchSparseArray.size(); i++) {
                int key = matchSparseArray.keyAt(i);

                SDMMatch currentMatch = (SDMMatch) matchSparseArray.get(key);
                Integer cId = rid2coid.get(currentMatch.getRid());
                SDMCompetition currentCompetition = (SDMCompetition) mainSparseArray.get(cId);

                currentMatch.setCompetition(currentCompetition);

                SDMConnexion currentConnexion = (SDMConnexion) mainConnexions.get(key);
                // No connexion for the match leaves it marked as not followed (-1).
                currentMatch.setFollowedFrom(currentConnexion != null ? currentConnexion.getCreated() : -1);
                
                SDMPredictInfo predictInfo = (SDMPredictInfo) mainPredictInfo.get(key);
                currentMatch.setPredictionInfo(predictInfo);

                SDMPredict currentUserPrediction = (SDMPredict) mainPredictions.get(key);
                currentMatch.setUserPrediction(currentUserPrediction);

                // The round name comes from rid2name when it localizes to a non-empty text.
                // Otherwise week 7 becomes the localized "week 7", and week 0 keeps the empty name
                // that parseMatch set.
                String roundName = SDMCompetition.localizeStage(rid2name.get(currentMatch.getRid()));
                
                if (roundName.length() > 0) {
                    currentMatch.setRoundName(roundName);
                } else if (currentMatch.getWeek() > 0) {
                    currentMatch.setRoundName(SDMCompetition.localizeStage("week " + currentMatch.getWeek()));
                }

                if (currentMatch.hasBroadcaster()) {
                    // The id-only broadcaster from parseMatch is swapped for the full one with
                    // that id, or for null when the broadcasters map lacks it.
                    currentMatch.setBroadcaster((SDMBroadcaster) mainBroadcasters.get(currentMatch.getBroadcaster().getId()));
                }

                // A live match goes into the live pseudo-competition and also stays in its own
                // competition.
                if (currentMatch.isLive()) {
                    liveMatches.add(currentMatch);
                }
                currentCompetition.addMatch(currentMatch);

                SDMMatch matchPointer = (SDMMatch) matchSparseArray.get(playingMatches.get(cId));
                // Example: now 1000, a kept match at 900 and a new one at 1200 gives distances 100
                // and 200, so the one at 900 stays.
                if (matchPointer == null || (Math.abs(now - currentMatch.getKickOff()) < Math.abs(now - matchPointer.getKickOff()))) {
                    playingMatches.put(cId, currentMatch.getId());
                }
            }

            // Competitions without a match keep matchId 0 and are skipped. The rest take the round
            // name of their nearest match, or a plain "week N" that, unlike the match round name,
            // is not localized.
            for (int i = 0; i < mainSparseArray.size(); i++) {
                int key = mainSparseArray.keyAt(i);

                SDMCompetition currentCompetition = (SDMCompetition) mainSparseArray.get(key);
                int matchId = playingMatches.get(key);

                if (matchId > 0) {
                    SDMMatch match = (SDMMatch) matchSparseArray.get(matchId);
                    currentCompetition.setComplementaryName(rid2name.get(match.getRid()));
                    if (currentCompetition.getComplementaryName().length() == 0 && match.getWeek() > 0) {
                        currentCompetition.setComplementaryName("week " + match.getWeek());
                    }
                }
            }

            if (liveMatches.size() > 0) {
                // Pseudo-competition that groups the live matches.
                SDMCompetition liveCompetition = new SDMCompetition(9999999);
                for (int i = 0; i < liveMatches.size(); i++) {
                    liveCompetition.addMatch(liveMatches.get(i));
                }
                // Added last, so the pseudo-competition gets no complementary name and never takes
                // part in the nearest-match selection.
                mainSparseArray.put(liveCompetition.getId(), liveCompetition);
            }
        }
        return mainSparseArray;
    }

    /**
     * Only increases count, and only in full-time goals or penalties. Example: own 1-0 and
     * incoming 1-1 sets the flag, while a drop to 0-0 or a rise in extra-time goals does not.
     */
    private void markChanged(SDMMatch match) {
        if (match != null && (match.getHomeGoalFull() > getHomeGoalFull()
                || match.getAwayGoalFull() > getAwayGoalFull() || match.getHomePenalty() > getHomePenalty()
                || match.getAwayPenalty() > getAwayPenalty())) {
            setGoalScored(true);
        }
    }

    @Override
    public List<SDMInfo> getInfos(final Context context) {
        List<SDMInfo> textPairs = new ArrayList<SDMInfo>();

        if (hasBroadcaster()) {
            final SDMBroadcaster broadcaster = getBroadcaster();
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_broadcaster), broadcaster.summarize(0), broadcaster);
            // Only a broadcaster with a non-empty URL gets a click that opens it.
            textPair.onClickListener = broadcaster.getUrl().length() > 0 ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonHelper.openUrl(broadcaster.getUrl(), context);
                }
            } : null;
            
            textPairs.add(textPair);
        }
        if (getCompetition() != null && getCompetition().getDisplayName().length() > 0) {
            SDMCompetition competition = getCompetition();
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_competition),
                    competition.getDisplayName(), competition);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMCompetitionFragment.class, competition);
            textPairs.add(textPair);
        }

        // A round name hides the week number; the week row appears only when there is no round
        // name and week is above 0.
        if (hasRoundName()) {
            textPairs.add(new SDMInfo(context.getResources().getString(R.string.sdm_round), getRoundName()));
        } else if (getWeek() > 0) {
            textPairs.add(new SDMInfo(context.getResources().getString(R.string.sdm_week), getWeek() + ""));
        }

        // The venue row is always added: the named venue when its id is above 0, otherwise an
        // "unknown" value.
        if (getVenue() != null && getVenue().getId() > 0) {
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_venue),
                    getVenue().getName(), R.drawable.sdm_no_venue);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMVenueFragment.class, getVenue());

            textPairs.add(textPair);
        } else {
            textPairs.add(new SDMInfo(context.getResources().getString(R.string.sdm_venue),
                    context.getResources().getString(R.string.sdm_unknown)));
        }

        // Each official row appears only when the pid resolves to a known player; all four rows
        // follow the same pattern.
        SDMPlayer referee = SDMApp.getPlayer(getRefereePid());
        if (referee != null) {
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_match_referee),
                    referee.summarize(1000), referee);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMPlayerFragment.class, referee);
            textPairs.add(textPair);
        }

        referee = SDMApp.getPlayer(getAssistOnePid());
        if (referee != null) {
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_match_assist1),
                    referee.summarize(1000), referee);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMPlayerFragment.class, referee);
            textPairs.add(textPair);
        }

        referee = SDMApp.getPlayer(getAssistTwoPid());
        if (referee != null) {
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_match_assist2),
                    referee.summarize(1000), referee);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMPlayerFragment.class, referee);
            textPairs.add(textPair);
        }

        referee = SDMApp.getPlayer(getRefereeFourPid());
        if (referee != null) {
            SDMInfo textPair = new SDMInfo(context.getResources().getString(R.string.sdm_match_referee4),
                    referee.summarize(1000), referee);
            textPair.onClickListener = SDMEntityFragment.createOpenListener(
                    SDMPlayerFragment.class, referee);
            textPairs.add(textPair);
        }

        if (textPairs.size() == 0) {
            textPairs.add(new SDMInfo("", context.getResources().getString(R.string.sdm_no_entity)));
        }

        return textPairs;
    }

    public String getMinute() {
        return minute;
    }

    /**
     * Example: "67" gives 67, while "HT" or a null minute throws, is caught, and gives -1.
     */
    public int getMinuteNumber() {
        int minuteNumber = -1;
        try {
            minuteNumber = Integer.parseInt(getMinute());
        } catch (Exception e) {
            // Not a number: keep -1.
        }
        return minuteNumber;
    }

    /**
     * -1 stands for no competition, and shouldShowKickOff compares these ids between rows.
     */
    public int getCompetitionId() {
        return getCompetition() == null ? -1 : getCompetition().getId();
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getSid() {
        return sid;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public SDMCompetition getCompetition() {
        return competition;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public int getGid() {
        return gid;
    }

    public void setCompetition(SDMCompetition competition) {
        this.competition = competition;
    }

    /**
     * Only id -1 counts as missing, so the live pseudo-competition 9999999 still counts as a
     * competition.
     */
    public boolean hasCompetition() {
        SDMCompetition currentCompetition = getCompetition();
        return currentCompetition != null && currentCompetition.getId() != -1;
    }

    public boolean hasBroadcaster() {
        return getBroadcaster() != null && getBroadcaster().getId() > 0;
    }

    public void setHomeTid(int homeTid) {
        this.homeTid = homeTid;
    }

    public int getHomeTid() {
        return homeTid;
    }

    public void setAwayTid(int awayTid) {
        this.awayTid = awayTid;
    }

    public int getAwayTid() {
        return awayTid;
    }

    /**
     * True when both team ids are set and at least one registered team has a tagId above 0;
     * SDMApp.getTeam must return a team for both ids.
     */
    public boolean hasTeamsLoaded() {
        boolean result = false;
        if (getHomeTid() > 0 && getAwayTid() > 0) {
            SDMTeam homeTeam = SDMApp.getTeam(getHomeTid());
            SDMTeam awayTeam = SDMApp.getTeam(getAwayTid());
            result = homeTeam.getTagId() > 0 || awayTeam.getTagId() > 0;
        }
        return result;
    }

    public void setVenue(SDMVenue venue) {
        this.venue = venue;
    }

    public SDMVenue getVenue() {
        return this.venue;
    }

    /**
     * An id-only venue with id 0 or less counts as no venue.
     */
    public boolean hasVenue() {
        return getVenue() != null && getVenue().getId() > 0;
    }

    public int getHomeGoalFull() {
        return homeGoalFull;
    }

    public void setHomeGoalFull(int homeGoalFull) {
        this.homeGoalFull = homeGoalFull;
    }

    public int getAwayGoalFull() {
        return awayGoalFull;
    }

    public void setAwayGoalFull(int awayGoalFull) {
        this.awayGoalFull = awayGoalFull;
    }

    public int getHomeGoalExtra() {
        return homeGoalExtra;
    }

    public void setHomeGoalExtra(int homeGoalExtra) {
        this.homeGoalExtra = homeGoalExtra;
    }

    public int getAwayGoalExtra() {
        return awayGoalExtra;
    }

    public void setAwayGoalExtra(int awayGoalExtra) {
        this.awayGoalExtra = awayGoalExtra;
    }

    public void setGoalScored(boolean isGoalScored) {
        this.isGoalScored = isGoalScored;
    }

    public boolean isGoalScored() {
        return isGoalScored;
    }

    /**
     * Keeps kickOffString in step with kickOff, so kickOff should only be changed through this
     * setter.
     */
    public void setKickOff(long kickOff) {
        this.kickOff = kickOff;
        setKickOffString(formatDate("yyyy-MM-dd"));
    }

    /**
     * Formats in the device's default time zone, so the same kickOff can give a different day or
     * hour on devices in other zones.
     */
    public String formatDate(String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(kickOff * 1000));
    }

    public long getKickOff() {
        return kickOff;
    }

    /**
     * Compares local calendar days only. Example: two matches at 13:00 and 21:00 on the same local
     * date count as the same kickoff.
     */
    public boolean hasSameKickOff(SDMMatch match) {
        return match != null && getKickOffString().equals(match.getKickOffString());
    }

    /**
     * Equal when both round names are empty, or both are set and equal as text.
     */
    public boolean hasSameRound(SDMMatch match) {
        return match != null && ((!hasRoundName() && !match.hasRoundName()) 
                || (hasRoundName() && getRoundName().equals(match.getRoundName())));
    }

    private void setKickOffString(String kickOffString) {
        this.kickOffString = kickOffString;
    }

    private String getKickOffString() {
        return this.kickOffString;
    }

    public int getHomePenalty() {
        return homePenalty;
    }

    public void setHomePenalty(int homePenalty) {
        this.homePenalty = homePenalty;
    }

    public int getAwayPenalty() {
        return awayPenalty;
    }

    public void setAwayPenalty(int awayPenalty) {
        this.awayPenalty = awayPenalty;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(int week) {
        this.week = week;
    }

    public void setMinute(String minute) {
        this.minute = minute;
    }

    public boolean isScheduled() {
        return status == 0;
    }

    public boolean isLive() {
        return status == 1;
    }

    /**
     * Depends only on time, not status, so a postponed match whose kickoff has passed still counts
     * as past.
     */
    public boolean isPast() {
        return (this.getKickOff() < JsonHelper.nowSeconds());
    }

    /**
     * Covers codes 0, 1, 3 and 4; ended (2), cancelled (5) and any other code count as finished.
     */
    public boolean isNotFinished() {
        return isScheduled() || isLive() || isSuspended() || isPostponed();
    }

    public boolean isEnded() {
        return status == 2;
    }

    public boolean isSuspended() {
        return status == 3;
    }

    public boolean isPostponed() {
        return status == 4;
    }

    public boolean isCancelled() {
        return status == 5;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Scheduled matches show the kickoff as HH:mm, codes 3 to 5 show a status label, and every
     * other code shows the score. The team whose id is passed gets its score in brackets. The span
     * from start to end marks the winner's score, with start 0 and end 0 on a draw.
     */
    public SpannableString getScoreSpan(int id, boolean shouldLeftHome, Context context) {
        SpannableString result;

        if (isScheduled()) {
            result = new SpannableString(formatDate("HH:mm"));
        } else if (isSuspended()) {
            result = new SpannableString(context.getResources().getString(R.string.sdm_match_suspended));
        } else if (isPostponed()) {
            result = new SpannableString(context.getResources().getString(R.string.sdm_match_postponed));
        } else if (isCancelled()) {
            result = new SpannableString(context.getResources().getString(R.string.sdm_match_cancelled));
        } else {
            int start = 0, end = 0;
            int winnerId = getWinnerId();
            String homeScoreText, awayScoreText;
            String separator;
            // The same stage order as getScores, and the separator shows the stage: " p " for
            // penalties, " e " for extra time, three spaces for full time.
            if (getHomePenalty() > 0 || getAwayPenalty() > 0) {

                homeScoreText = getHomePenalty() + "";
                awayScoreText = getAwayPenalty() + "";

                separator = " p ";
            } else if (getHomeGoalExtra() > 0 || getAwayGoalExtra() > 0) {

                homeScoreText = getHomeGoalExtra() + "";
                awayScoreText = getAwayGoalExtra() + "";
                separator = " e ";
            } else {

                homeScoreText = getHomeGoalFull() + "";
                awayScoreText = getAwayGoalFull() + "";
                separator = "   ";
            }

            if (id == getHomeTid()) {
                homeScoreText = wrapBrackets(homeScoreText);
            }
            if (id == getAwayTid()) {
                awayScoreText = wrapBrackets(awayScoreText);
            }
            // Example: home 2-1, shouldLeftHome false, id -1 gives content "1   2"; start is 1
            // plus 3 = 4 and end is 5, so only "2" is marked.
            if (winnerId == getHomeTid()) {
                if (!shouldLeftHome) {
                    start = awayScoreText.length() + separator.length();
                }
                end = start + homeScoreText.length();
            } else if (winnerId == getAwayTid()) {
                if (shouldLeftHome) {
                    start = homeScoreText.length() + separator.length();
                }
                end = start + awayScoreText.length();
            }

            String content = shouldLeftHome ? homeScoreText + separator + awayScoreText
                    : awayScoreText + separator + homeScoreText;

            result = HeaderLayoutHelper.createSpannable(content, start, end);
        }
        return result;
    }

    private String wrapBrackets(String text) {
        return "[" + text + "]";
    }

    /**
     * Returns home then away for one stage only. Example: full time 1-1 with penalties 4-3 gives
     * [4, 3], which getWinnerId reads as a home win.
     */
    public int[] getScores() {
        int[] result = new int[2];
        if (getHomePenalty() > 0 || getAwayPenalty() > 0) {
            result[0] = getHomePenalty();
            result[1] = getAwayPenalty();
        } else if (getHomeGoalExtra() > 0 || getAwayGoalExtra() > 0) {
            result[0] = getHomeGoalExtra();
            result[1] = getAwayGoalExtra();
        } else {
            result[0] = getHomeGoalFull();
            result[1] = getAwayGoalFull();
        }

        return result;
    }

    /**
     * -1 on a level score.
     */
    public int getWinnerId() {

        int[] result = getScores();
        if (result[0] > result[1]) {
            return getHomeTid();
        } else if (result[0] < result[1]) {
            return getAwayTid();
        } else {
            return -1;
        }
    }

    /**
     * Live and ended matches give home score, away score and "". Other matches give the kickoff's
     * minutes, then its hours, then ":". Example: 18:45 gives ["45", "18", ":"].
     */
    public String[] getTimeParts() {
        String[] timeParts = new String[3];
        if (this.isLive() || this.isEnded()) {
            int[] score = getScores();
            timeParts[0] = Integer.toString(score[0]);
            timeParts[1] = Integer.toString(score[1]);
            timeParts[2] = "";
        } else {
            String formattedDate = this.formatDate("HH:mm");
            timeParts[0] = formattedDate.substring(3, 5);
            timeParts[1] = formattedDate.substring(0, 2);
            timeParts[2] = ":";
        }
        return timeParts;
    }

    /**
     * Reads the code passed in, not the field. Code 0 gives the reschedule text, and 6 or any
     * unlisted code gives an empty string.
     */
    public String getStatusText(int status, Context context) {
        switch (status) {
            case 0:
                return context.getString(R.string.sdm_match_reschedule);
            case 1:
                return context.getString(R.string.sdm_start);
            case 2:
                return context.getString(R.string.sdm_end);
            case 3:
                return context.getString(R.string.sdm_match_suspended);
            case 4:
                return context.getString(R.string.sdm_match_postponed);
            case 5:
                return context.getString(R.string.sdm_match_cancelled);
            case 7:
                return context.getString(R.string.sdm_match_halftime);
            case 8:
                return context.getString(R.string.sdm_match_second_half);
            default:
                return "";
        }
    }

    public void setEvents(List<List<SDMEvent>> events) {
        this.events = events;
    }

    public List<List<SDMEvent>> getEvents() {
        return this.events;
    }

    public boolean hasEvents() {
        return this.getEvents() != null && this.getEvents().size() > 0;
    }

    public void setStats(SDMMatchStats stats) {
        this.stats = stats;
    }

    public SDMMatchStats getStats() {
        return this.stats;
    }

    public boolean hasStats() {
        return this.getStats() != null && this.getStats().hasStats();
    }

    public void setSquads(List<List<SDMMatchSquad>> squads) {
        this.squads = squads;
    }

    public List<List<SDMMatchSquad>> getSquads() {
        return this.squads;
    }

    public boolean hasSquads() {
        return this.getSquads() != null && this.getSquads().size() >= 4;
    }

    @Override
    public String summarize(int max) {
        // Reads away first, as "away-home" with the registered display names; empty when either
        // team id is 0 or less.
        return getAwayTid() > 0 && getHomeTid() > 0 ? SDMApp.getTeam(getAwayTid()).getDisplayName() + "-" + SDMApp.getTeam(getHomeTid()).getDisplayName() : "";
    }

    public void setRefereePid(int refereePid) {
        this.refereePid = refereePid;
    }

    public int getRefereePid() {
        return this.refereePid;
    }

    public void setAssistOnePid(int assistOnePid) {
        this.assistOnePid = assistOnePid;
    }

    public int getAssistOnePid() {
        return this.assistOnePid;
    }

    public void setAssistTwoPid(int assistTwoPid) {
        this.assistTwoPid = assistTwoPid;
    }

    public int getAssistTwoPid() {
        return this.assistTwoPid;
    }

    public void setRefereeFourPid(int refereeFourPid) {
        this.refereeFourPid = refereeFourPid;
    }

    public int getRefereeFourPid() {
        return this.refereeFourPid;
    }

    public void setFollowedFrom(long followedFrom) {
        this.followedFrom = followedFrom;
    }

    public long getFollowedFrom() {
        return followedFrom;
    }

    public void setRoundName(String roundName) {
        this.roundName = roundName;
    }

    public String getRoundName() {
        return roundName;
    }

    public boolean hasRoundName() {
        return getRoundName() != null && getRoundName().length() > 0;
    }

    public void setPredictionInfo(SDMPredictInfo predictionInfo) {
        this.predictionInfo = predictionInfo;
    }

    public SDMPredictInfo getPredictionInfo() {
        return predictionInfo;
    }

    public void setBroadcaster(SDMBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    public SDMBroadcaster getBroadcaster() {
        return broadcaster;
    }

    public boolean hasPredictionInfo() {
        return getPredictionInfo() != null && getPredictionInfo().getStatus() != -1;
    }

    public void setUserPrediction(SDMPredict userPrediction) {
        this.userPrediction = userPrediction;
    }

    /**
     * Creates a prediction keyed by this match id when none exists, then sets both goal counts on
     * it.
     */
    public void setPrediction(int homeGoal, int awayGoal) {
        if (userPrediction == null) {
            setUserPrediction(new SDMPredict(getId()));
        }

        getUserPrediction().setHomeGoal(homeGoal);
        getUserPrediction().setAwayGoal(awayGoal);
    }

    public SDMPredict getUserPrediction() {
        return userPrediction;
    }

    public boolean hasUserPrediction() {
        return getUserPrediction() != null && getUserPrediction().getPoint() > 0;
    }

    /**
     * Shows the minute progress only for live matches, then the central score and the right-hand
     * text. The right-hand text appears only when there is a competition and shouldShowKickOff
     * agrees: the competition name for a live match, the formatted kickoff date otherwise.
     */
    public void updateViews(SDMMatch previousMatch, SDMCompetition groupingCompetition,
            TextView central, TextView right, boolean isSDMLeague, View minuteView, final Context context) {
        if (isLive()) {
            int maximumProgressValue = 90;
            String progressSuffix = "";
            // Minute rules: "HT" shows 45 of 90 with suffix HT, above 120 shows 120 of 120 with
            // "+", 96 to 120 shows the minute of 120, and 91 to 95 is clamped to 90 of 90 with
            // "+". Example: "93" shows 90 with "+", while "105" shows 105 of 120.
            int progressValue = getMinuteNumber();
            if (getMinute().equals("HT")) {
                progressValue = 45;
                progressSuffix = "HT";
            } else if (getMinuteNumber() > 120) {
                maximumProgressValue = 120;
                progressValue = 120;
                progressSuffix = "+";
            } else if (getMinuteNumber() > 95) {
                maximumProgressValue = 120;
            } else if (getMinuteNumber() > 90) {
                progressValue = 90;
                progressSuffix = "+";
            }

            if (minuteView instanceof DonutProgress) {
                DonutProgress donutProgress = (DonutProgress) minuteView;
                donutProgress.setMax(maximumProgressValue);
                donutProgress.setProgress(progressValue);
                donutProgress.setSuffixText(progressSuffix);
            } else {
                // Any view other than DonutProgress must contain progress_bar and progress_text
                // children. Its text shows the value only, without the suffix.
                ProgressBar progressBar = (ProgressBar) minuteView.findViewById(R.id.progress_bar);
                TextView progressText = (TextView) minuteView.findViewById(R.id.progress_text);

                progressBar.setMax(maximumProgressValue);
                progressBar.setProgress(progressValue);
                progressText.setText(progressValue + "");
            }
            minuteView.setVisibility(View.VISIBLE);
        } else {
            minuteView.setVisibility(View.GONE);
        }

        if (central != null) {
            // id -1 puts brackets on neither score, and false puts the away score first.
            central.setText(getScoreSpan(-1, false, context));
        }

        if (hasCompetition() && shouldShowKickOff(previousMatch, groupingCompetition)) {
            if (isLive()) {
                right.setText(isSDMLeague ? getCompetition().getDisplayName() : getCompetition().getStyledTitle());
            } else {

                // The year is shown only outside the SDM league view and when the competition
                // reports hasOutOfThisYear.
                boolean withYear = !isSDMLeague && getCompetition().hasOutOfThisYear();
                right.setText(JsonHelper.formatDate(getKickOff(), isSDMLeague, true, withYear, context));
            }
            right.setVisibility(View.VISIBLE);
        } else {
            right.setVisibility(View.GONE);
        }
    }

    /**
     * With no grouping, or under the live pseudo-competition, the time is shown whenever the
     * competition differs from the previous row. Inside a real competition it is shown only for
     * non-live matches that are first, follow a live match, or fall on a different local day.
     */
    private boolean shouldShowKickOff(SDMMatch previousMatch, SDMCompetition groupingCompetition) {
        boolean shouldShowTime;

        if (groupingCompetition == null || groupingCompetition.getId() == 9999999) {
            shouldShowTime = previousMatch == null || previousMatch.getCompetitionId() != getCompetitionId();
        } else {
            shouldShowTime = !isLive() && (previousMatch == null || previousMatch.isLive() || !hasSameKickOff(previousMatch));
        }

        return shouldShowTime;
    }

    /**
     * groupingCompetition must not be null. Returns true only inside a real competition, for
     * non-live matches that are first, follow a live match, or start a different round.
     */
    public boolean shouldHideCountdown(SDMMatch previousMatch, SDMCompetition groupingCompetition) {
        return groupingCompetition.getId() != 9999999
                && !isLive() && (previousMatch == null || previousMatch.isLive() || !hasSameRound(previousMatch));
    }

    @Override
    public String toString() {
        String[] infos = getTimeParts();
        // Away first, as the rows show it: away team, away score (or hours), home score (or
        // minutes), home team.
        return getAwayTid() + " " + infos[1] + "-" + infos[0] + " " + getHomeTid()
                + " @ " + getKickOffString();
    }
}
