/*
 * Holds a match's prediction statistics read from server JSON: the participant count, home, away
 * and draw vote counts, a chance value, and a status with timestamps. The status integer drives
 * the isOpen, isClosed, isSettled, isScored and isCancelled checks.
 */
package com.soldelin.sdm.predict.model;

import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;

public class SDMPredictInfo extends SDMEntity {

	// <editor-fold desc="Private Fields">

	private int type;
	private int participants;
	private int voteHome;
	private int voteAway;
	private int voteDraw;
	private float chance;
	/**
	 * Status codes are 1 open, 2 closed, 3 or 4 settled, 5 scored and 10 cancelled; any other
	 * value makes every check below false.
	 */
	private int status;
	private long statusChanged;
	private long statisticsUpdated;
	private long created;

	// </editor-fold>

	// <editor-fold desc="Constructors">

	public SDMPredictInfo(Object json) {
		super(json);
	}

	// </editor-fold>

	// <editor-fold desc="SDMEntity Abstracts">

	@Override
	public void parse(Object json) {
		setType(JsonHelper.getInt(json, "type"));
		setId(JsonHelper.getInt(json, "id"));
		setParticipants(JsonHelper.getInt(json, "participants"));
		setVoteHome(JsonHelper.getInt(json, "vote_home"));
		setVoteAway(JsonHelper.getInt(json, "vote_away"));
		setVoteDraw(JsonHelper.getInt(json, "vote_draw"));
		// The chance is the only value read as a float.
		setChance(JsonHelper.getFloat(json, "chance"));
		setStatus(JsonHelper.getInt(json, "status"));
		// Both timestamps are read as int and widened to long.
		setStatusChanged(JsonHelper.getInt(json, "status_changed"));
		setStatisticsUpdated(JsonHelper.getInt(json, "statistics_updated"));
	}

	@Override
	public SDMEntity create(Object json) {
		return new SDMPredictInfo(json);
	}

    @Override
    public String summarize(int type) {
        // Returns the same fixed text for every type.
        return "Prediction of X - Y";
    }

    // </editor-fold>

	// <editor-fold desc="Getters & Setters">

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}


	public void setParticipants(int participants) {
		this.participants = participants;
	}

	public int getParticipants() {
		return participants;
	}


	public void setVoteHome(int voteHome) {
		this.voteHome = voteHome;
	}

	public int getVoteHome() {
		return voteHome;
	}


	public void setVoteAway(int voteAway) {
		this.voteAway = voteAway;
	}

	public int getVoteAway() {
		return voteAway;
	}


	public void setVoteDraw(int voteDraw) {
		this.voteDraw = voteDraw;
	}

	public int getVoteDraw() {
		return voteDraw;
	}


	public void setChance(float chance) {
		this.chance = chance;
	}

	public float getChance() {
		return chance;
	}


	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}


	public void setStatusChanged(long statusChanged) {
		this.statusChanged = statusChanged;
	}

	public long getStatusChanged() {
		return statusChanged;
	}


	public void setStatisticsUpdated(long statisticsUpdated) {
		this.statisticsUpdated = statisticsUpdated;
	}

	// </editor-fold>

	// <editor-fold desc="Public Logic Methods">

	public boolean isOpen() {
		return status == 1;
	}

	public boolean isClosed() {
		return status == 2;
	}

	public boolean isSettled() {
		// Two status codes, 3 and 4, both count as settled.
		return status == 3 || status == 4;
	}

	public boolean isScored() {
		return status == 5;
	}

	public boolean isCancelled() {
		return status == 10;
	}

	// </editor-fold>

}
