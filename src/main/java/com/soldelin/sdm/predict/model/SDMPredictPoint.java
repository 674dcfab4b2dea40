/*
 * Holds one user's prediction score for one ranking period: points, rank, and counts of all and of
 * correct predictions, read from server JSON. type says which kind of period the row covers and
 * typeId which one it is, and getTypeLabel turns the two into display text.
 */
package com.soldelin.sdm.predict.model;

import android.content.Context;

import com.soldelin.sdm.R;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.JsonHelper;

public class SDMPredictPoint extends SDMEntity {

	// <editor-fold desc="Constants">

	public static int TYPE_MATCH = 1;
	public static int TYPE_SEASON = 2;
	public static int TYPE_YEARLY = 3;
	public static int TYPE_HALF_YEAR = 4;

	// </editor-fold>

	// <editor-fold desc="Private Fields">

	private int typeId;
	private int type;
	private int point;
	private int rank;
	private int predictions;
	private int correctPredictions;
	private long updatedAt;

	// </editor-fold>

	// <editor-fold desc="Constructors">

	public SDMPredictPoint(int id) {
		super(id);
	}

	public SDMPredictPoint(Object json) {
		super(json);
	}

	// </editor-fold>

	// <editor-fold desc="SDMEntity Abstracts">

	@Override
	public void parse(Object json) {
		// The entity id is the user id from "uid"; the "id" key goes to typeId instead.
		setId(JsonHelper.getInt(json, "uid"));
		setType(JsonHelper.getInt(json, "type"));
		setTypeId(JsonHelper.getInt(json, "id"));
		setPoint(JsonHelper.getInt(json, "point"));
		setRank(JsonHelper.getInt(json, "rank"));
		setPredictions(JsonHelper.getInt(json, "predictions"));
		setCorrectPredictions(JsonHelper.getInt(json, "predictions_correct"));
		// "updated" is read as an int and widened to long.
		setUpdatedAt(JsonHelper.getInt(json, "updated"));
		setReady(true);
		setFull(true);
	}

	@Override
	public SDMEntity create(Object json) {
		return new SDMPredictPoint(json);
	}

	// </editor-fold>

	// <editor-fold desc="Getters and Setters">

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public int getPoint() {
		return point;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public void setPredictions(int predictions) {
		this.predictions = predictions;
	}

	public int getPredictions() {
		return predictions;
	}

	public void setCorrectPredictions(int correctPredictions) {
		this.correctPredictions = correctPredictions;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public int getCorrectPredictions() {
		return correctPredictions;
	}

	// </editor-fold>

	// <editor-fold desc="Public Logic Methods">

	public String getTypeLabel(Context context, SDMCompetition competition) {
		String typeLabel = "";
		if (getType() == TYPE_HALF_YEAR) {
			// The parity of typeId picks the half: odd means the first half and even the second,
			// so typeId 7 gives the first-half label and 8 the second.
			boolean first_half_year = (getTypeId() % 2 == 1);
			typeLabel = first_half_year ? context.getString(R.string.sdm_prediction_first_half_year) : context.getString(R.string.sdm_prediction_second_half_year);
		} else if (getType() == TYPE_YEARLY) {
			typeLabel = context.getString(R.string.sdm_prediction_yearly);
		} else {
			// Match, season and any unknown type use the competition's display name, or an empty
			// string when no competition is given.
			if (competition != null) {
				typeLabel = competition.getDisplayName();
			}
		}
		return typeLabel;
	}

	// </editor-fold>
}
