/*
 * Holds one query for matches and the competitions loaded for it. The query is either a time
 * window (no parent) or is scoped by a parent team, competition or match. createLoader turns those
 * settings into a request address, and on HTTP 200 it builds a fresh SDMMatches from the body,
 * carrying over the query settings. merge folds a fresh load into an existing one, flagging live
 * matches that disappeared. countWinsByTeam and countAllMatches walk the same competition map to
 * report totals.
 */
package com.soldelin.sdm.match.model;

import android.util.Log;
import android.util.SparseIntArray;

import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.net.HttpURLConnection;
import java.util.Locale;

public class SDMMatches extends SDMEntity {
	private static final long serialVersionUID				= 3344988441162817436L;

	private long startTime;
	private long endTime;
	private int count;
	/**
	 * Maps competition id to competition; parse fills it, merge extends it, and the counters read
	 * it. It has no field initializer, so the map set by parse inside super(json) is kept; with a
	 * null json it stays null, which isEmpty and hasCompetitions allow for.
	 */
	private SerializableSparseArray<SDMEntity> competitions;
	private SDMEntity parentEntity;

	public SDMMatches() {
		super();
		this.competitions = new SerializableSparseArray<SDMEntity>();
	}

	public SDMMatches(Object json) {
		super(json);
	}

	public SDMMatches(long[] timeRange) {
		super();
		this.setTimeRange(timeRange);
		this.competitions = new SerializableSparseArray<SDMEntity>();
	}

	public SDMMatches(SDMEntity parentEntity, int count) {
		super();
		this.setParent(parentEntity);
		this.setCount(count);
		this.competitions = new SerializableSparseArray<SDMEntity>();
	}

	public SDMMatches(SDMEntity parentEntity, long[] timeRange) {
		super();
		this.setParent(parentEntity);
		this.setTimeRange(timeRange);
		this.competitions = new SerializableSparseArray<SDMEntity>();
	}

	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		return new SDMFunction<SDMEntity, Response>(entity) {

			@Override
			public synchronized Response compute(SDMEntity entity) {
				Response response = null;
				// Stays {-1, -1} for competition and match parents, so results loaded for them
				// carry that time range.
				long[] limits = { -1, -1 };
				SDMMatches matches = (SDMMatches) entity;
				SDMEntity parentEntity = matches.getParent();
				String address = null;
				if (parentEntity == null) {
					limits = new long[] { matches.getStartTime(),
							matches.getEndTime() };
					// When isFull is false the address gains a status=1 parameter; a full query
					// sends no status filter.
					address = String
							.format(Locale.US,
									matches.isFull() ? "https://api.scores.example/v1/matches?token=%s&start=%d&end=%d"
											: "https://api.scores.example/v1/matches?token=%s&start=%d&end=%d&status=1",
									"YOUR_API_TOKEN",
									limits[0],
									limits[1]);
				} else if (parentEntity instanceof SDMTeam) {
					// A team query sends only a start bound, so the end slot of limits stays -1.
					limits = new long[] { matches.getStartTime(), -1 };
					address = String.format(Locale.US, 
							matches.isFull() ? "https://api.scores.example/v1/matches?token=%s&team_id=%d&start=%d"
							: "https://api.scores.example/v1/matches?token=%s&team_id=%d&start=%d&status=1",
							"YOUR_API_TOKEN",
							parentEntity.getId(),
							limits[0]);
				} else if (parentEntity instanceof SDMCompetition) {
					address = String.format(Locale.US, matches.isFull() ? "https://api.scores.example/v1/matches?token=%s&competition_id=%d&count=%d"
							: "https://api.scores.example/v1/matches?token=%s&competition_id=%d&count=%d&status=1", 
							"YOUR_API_TOKEN", 
							parentEntity.getId(),
							matches.getCount());
				} else if (parentEntity instanceof SDMMatch) {
					SDMMatch match = (SDMMatch) parentEntity;
					// A head-to-head query needs both team ids above zero; the end bound is the
					// kickoff minus one, e.g. kickoff 5000 gives end=4999.
					if (match.getHomeTid() > 0 && match.getAwayTid() > 0) {
						address = String.format(Locale.US, "https://api.scores.example/v1/matches?token=%s&team_id=%d&team2_id=%d&end=%d&count=%d&status=2", "YOUR_API_TOKEN", match.getHomeTid(), match.getAwayTid(), match.getKickOff()-1, matches.getCount());
					} else {
						address = null;
					}
				}
				// The address is null for unknown parent types and for match parents lacking two
				// team ids.
				if(address != null) {
					response = new HttpClient().request(address, null, SDMApp.getUser().getToken(), 5);
					if(response.getCode() == HttpURLConnection.HTTP_OK) {
						// The body goes through parse, then the query settings are copied over so
						// the result summarizes and copies like the request that produced it.
						SDMMatches loadedMatches = new SDMMatches(response.getMessage());
						loadedMatches.setParent(parentEntity);
						loadedMatches.setTimeRange(limits);
						loadedMatches.setCount(matches.getCount());
						loadedMatches.setFull(matches.isFull());
						matches = loadedMatches;
					} else {
						// Any code other than 200 leaves a null object on the response for the
						// caller to check.
						matches = null;
					}
					response.setObject(matches);
				} else {
					Log.e(SDMMatches.class.getSimpleName(), "Loader not implemented!");
					// No request is made here; the caller gets a 404 response with a null object.
					response = new Response(HttpURLConnection.HTTP_NOT_FOUND);
					response.setObject(null);
				}
					
				return response;
			}
		};
	}

	@Override
	public void parse(Object json) {
		// Expects the raw response body as a String; match parsing and grouping by competition
		// happen in SDMMatch.parseMatches.
		setCompetitions(new SDMMatch(-1).parseMatches((String)json));
		setReady(true);
	}

	@Override
	public boolean isEmpty() {
		return competitions == null || competitions.size() == 0;
	}

	public void setCompetitions(SerializableSparseArray<SDMEntity> competitions) {
		this.competitions = competitions;
	}

	@Override
	public String summarize(int maxLength) {
		// Builds a key from the query, not the results: with no parent, start 1000 and end 4600
		// give "1000+3600"; otherwise it is the parent's summary plus "+" and the count. maxLength
		// is not used.
		return this.getParent() == null ? this.startTime + "+"
				+ (this.endTime - this.startTime) : getParent().summarize(1000) + "+"
				+ this.count;
	}

	@Override
	public SDMEntity copy() {
		// Copies only the query settings; the copy starts with an empty competition map and is not
		// ready.
		SDMMatches matches = new SDMMatches();
		matches.setParent(this.getParent());
		matches.setTimeRange(this.getStartTime(), this.getEndTime());
		matches.setCount(this.getCount());
		matches.setFull(this.isFull());
		return matches;
	}

	public SDMEntity getParent() {
		return parentEntity;
	}

	public void setParent(SDMEntity parentEntity) {
		this.parentEntity = parentEntity;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}

	public void setTimeRange(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public void setTimeRange(long[] timeRange) {
		this.startTime = timeRange[0];
		this.endTime = timeRange[1];
	}

	public SerializableSparseArray<SDMEntity> getCompetitions() {
		return competitions;
	}
	
	public boolean hasCompetitions() {
		return competitions != null && competitions.size() > 0;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Expects both competition maps to be non-null and to hold SDMCompetition values. The first
	 * pass only flags matches; the second adds incoming ones, so a match present in both is
	 * flagged by neither pass.
	 */
	public synchronized void merge(SDMMatches matches) {
		SerializableSparseArray<SDMEntity> thisCompetitions = this.getCompetitions();
		SerializableSparseArray<SDMEntity> thatCompetitions = matches.getCompetitions();
		
		for(int i=0; i<thisCompetitions.size(); ++i) {
			int id = thisCompetitions.keyAt(i);
			SDMCompetition thisCompetition = (SDMCompetition) thisCompetitions.get(id);
			SDMCompetition thatCompetition = (SDMCompetition) thatCompetitions.get(id);
			
			// Matches are read by index until getMatch returns null.
			for(int m=0; true; ++m) {
				SDMMatch thisMatch = thisCompetition.getMatch(m);
				if(thisMatch == null) {
					break;
				}
				// A live match that the incoming data lacks, either because its competition is
				// gone or because the match is, gets status 2.
				if(thisMatch.isLive() && (thatCompetition == null || ! thatCompetition.containsMatch(thisMatch.getId()))) {
					thisMatch.setStatus(2);
				}
			}
		}
		
		for(int i=0; i<thatCompetitions.size(); ++i) {
			int id = thatCompetitions.keyAt(i);
			SDMCompetition thatCompetition = (SDMCompetition) thatCompetitions.get(id);
			SDMCompetition thisCompetition = (SDMCompetition) this.getCompetitions().get(id);
			
			if(thisCompetition != null) {
				for(int m=0; true; ++m) {
					SDMMatch thatMatch = thatCompetition.getMatch(m);
					if(thatMatch == null) {
						break;
					}
					
					// Existing competitions absorb the incoming matches one by one through
					// addMatch.
					thisCompetition.addMatch(thatMatch);
				}
			} else {
				// A competition seen only in the incoming data is put in by reference, not copied.
				this.getCompetitions().put(id, thatCompetition);
			}
		}
	}
	
	/**
	 * Returns team id to win count over all loaded matches; only a winner id above zero counts.
	 */
	public SparseIntArray countWinsByTeam() {
		SparseIntArray matchCounts = new SparseIntArray();
		if(hasCompetitions()) {
			for(int c=0; c<competitions.size(); ++c) {
				int ccode = competitions.keyAt(c);
				SDMCompetition competition = (SDMCompetition) competitions.get(ccode);
				for(int m=0; true; ++m) {
					SDMMatch match = competition.getMatch(m);
					if(match == null) {
						break;
					}
					int winnerId = match.getWinnerId();
					if(winnerId > 0) {
						// SparseIntArray.get returns 0 for a missing key, so a team's first win
						// stores 1.
						matchCounts.put(winnerId, matchCounts.get(winnerId)+ 1);
					}
				}
			}
		}
		
		return matchCounts;
	}
	
	/**
	 * Sums getMatchCount over every competition; it is 0 when no competitions are loaded.
	 */
	public int countAllMatches() {
		int count = 0;
		if(hasCompetitions()) {
			for(int c=0; c<competitions.size(); ++c) {
				int ccode = competitions.keyAt(c);
				SDMCompetition competition = (SDMCompetition) competitions.get(ccode);
				count += competition.getMatchCount();
			}
		}
		return count;
	}
}
