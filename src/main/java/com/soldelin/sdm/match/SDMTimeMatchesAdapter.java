/*
 * Expandable-list adapter whose groups are SDMCompetition entities and whose children are their
 * SDMMatch entries. getChildView fills one recycled match row with crests and names, the result
 * and day title through match.updateViews, and a win/lose strip relative to ownerTeamId. It also
 * sets an optional round header, follow, vote and broadcaster indicators, and the user's
 * prediction badge. A tap on a row opens SDMMatchFragment unless AccessHelper blocks it. A long
 * tap, or a tap on an open prediction badge, calls startPrediction, which stores the match in
 * matchToBePredicted. predictDispatched receives SDMPredict events, clears that field and redraws
 * when the prediction's id matches. setOwnerAndGrouping supplies the owner and grouping state that
 * every row reads.
 */
package com.soldelin.sdm.match;

import android.content.Context;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.competition.SDMBaseExpandableAdapter;
import com.soldelin.sdm.competition.model.SDMCompetition;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.predict.PredictVoteFragment;
import com.soldelin.sdm.predict.model.SDMPredict;
import com.soldelin.sdm.predict.model.SDMPredictInfo;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.user.SDMUserFragment;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.SerializableSparseArray;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.view.EntityImageLoader;
import com.soldelin.sdm.view.SDMEntityFragment;
import com.soldelin.sdm.view.ViewHolder;

import java.io.Serializable;

public class SDMTimeMatchesAdapter extends SDMBaseExpandableAdapter implements
		Serializable {

	/**
	 * 0 means no owner team, and in that case the win/lose strip stays hidden on every row.
	 */
	private int ownerTeamId = 0;
	/**
	 * Set by startPrediction and cleared by predictDispatched when a prediction with the same id
	 * arrives.
	 */
	private SDMMatch matchToBePredicted;
	/**
	 * When true, a row shows its round name as a header wherever shouldHideCountdown holds against
	 * the row above it.
	 */
	private boolean groupByRound;

	public SDMTimeMatchesAdapter(SerializableSparseArray<SDMEntity> groups,
			ExpandableListView expandableListView, boolean autoScroll,
			SDMEntityFragment fragment) {

		super(fragment.getContext(), groups, expandableListView);
		// Only the first group is checked. An index of 0 or less leaves the list at the top;
		// otherwise the list selects that child of group 0 through its packed position.
		if (autoScroll && groups != null && groups.size() > 0) {
			int index = ((SDMCompetition) getGroup(0)).getFirstFutureMatchIndex();
			if (index > 0) {
				expandableListView.setSelection(
						(int) ExpandableListView.getPackedPositionForChild(0, index));
			}
		}
	}

	public void setOwnerAndGrouping(int ownerTeamId, boolean groupByRound) {
		this.ownerTeamId = ownerTeamId;
		this.groupByRound = groupByRound;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		// Child views are looked up once per inflated row and cached in a ViewHolder tag; recycled
		// rows reuse the cached references.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sdm_matches_row, parent,
					false);
			viewHolder = new ViewHolder();
			View matchView = convertView.findViewById(R.id.match_row);
			View predictionView = matchView.findViewById(R.id.prediction);
			viewHolder.views.put("matchView", matchView);
			viewHolder.views.put("homeImage", matchView.findViewById(R.id.image_right));
			viewHolder.views.put("homeName", matchView.findViewById(R.id.text_right));
			viewHolder.views.put("homeImage", matchView.findViewById(R.id.image_right));
			viewHolder.views.put("homeName", matchView.findViewById(R.id.text_right));
			viewHolder.views.put("awayImage", matchView.findViewById(R.id.image_left));
			viewHolder.views.put("awayName", matchView.findViewById(R.id.text_left));
			viewHolder.views.put("result", matchView.findViewById(R.id.result));
			viewHolder.views.put("groupTitle", matchView.findViewById(R.id.group_title));
			viewHolder.views.put("groupDivider", matchView.findViewById(R.id.group_divider));
			viewHolder.views.put("dayTitle", matchView.findViewById(R.id.day_title));
			viewHolder.views.put("minute", matchView.findViewById(R.id.minute));
			viewHolder.views.put("predictionView", predictionView);
			viewHolder.views.put("predictionPoint", predictionView.findViewById(R.id.prediction_point));
			viewHolder.views.put("predictionValue", predictionView.findViewById(R.id.prediction_value));
			viewHolder.views.put("winLoseIndicator", matchView.findViewById(R.id.win_lose_indicator));
			viewHolder.views.put("broadcasterLogo", matchView.findViewById(R.id.broadcaster_logo));
			viewHolder.views.put("predictionIndicator", matchView.findViewById(R.id.prediction_indicator));
			viewHolder.views.put("followIndicator", matchView.findViewById(R.id.follow_indicator));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		SDMMatch match;
		Object object = getChild(groupPosition, childPosition);
		// A missing child is drawn as a placeholder SDMMatch(-1) instead of being passed on as
		// null.
		if (object == null) {
			match = new SDMMatch(-1);
		} else {
			match = (SDMMatch) object;
		}
		ViewGroup matchView = (ViewGroup) viewHolder.views.get("matchView");
		ImageView homeImage = (ImageView) viewHolder.views.get("homeImage");
		TextView homeName = (TextView) viewHolder.views.get("homeName");
		ImageView awayImage = (ImageView) viewHolder.views.get("awayImage");
		TextView awayName = (TextView) viewHolder.views.get("awayName");
		TextView result = (TextView) viewHolder.views.get("result");
		TextView groupTitle = (TextView) viewHolder.views.get("groupTitle");
		ImageView groupDivider = (ImageView) viewHolder.views.get("groupDivider");
		TextView dayTitle = (TextView) viewHolder.views.get("dayTitle");
		DonutProgress minuteProgress = (DonutProgress) viewHolder.views.get("minute");
		ImageView winLoseIndicator = (ImageView) viewHolder.views.get("winLoseIndicator");
		View predictionView = viewHolder.views.get("predictionView");
		TextView predictionPoint = (TextView) viewHolder.views.get("predictionPoint");
		TextView predictionValue = (TextView) viewHolder.views.get("predictionValue");
		ImageView predictionIndicator = (ImageView) viewHolder.views.get("predictionIndicator");
		ImageView followIndicator = (ImageView) viewHolder.views.get("followIndicator");
		ImageView broadcasterLogo = (ImageView) viewHolder.views.get("broadcasterLogo");

		// Configure rows based on match info
		SDMTeam homeTeam = SDMApp.getTeam(match.getHomeTid());
		SDMTeam awayTeam = SDMApp.getTeam(match.getAwayTid());

		if (match.getHomeTid() > 0) {
			EntityImageLoader.loadImage(homeTeam.setDoFadeIn(false), homeImage, false);
			homeName.setText(homeTeam.summarize(1000));
		} else {
			homeImage.setImageResource(R.drawable.sdm_shield);
			homeName.setText("");
		}
		if (match.getAwayTid() > 0) {
			EntityImageLoader.loadImage(awayTeam.setDoFadeIn(false), awayImage, false);
			awayName.setText(awayTeam.summarize(1000));
		} else {
			awayImage.setImageResource(R.drawable.sdm_shield);
			awayName.setText("");
		}

		// Setup win lose indicator
		int winnerTeamId = match.getWinnerId();
		// The strip is reset on every bind because rows are recycled. It is shown only for an
		// ended match with an owner team and both teams resolved: green if the owner won, red if
		// another team won, and grey when the winner id is 0 or less.
		winLoseIndicator.setVisibility(View.INVISIBLE);
		if (ownerTeamId > 0 && match.isEnded() && homeTeam != null && awayTeam != null) {
			if (winnerTeamId > 0) {
				winLoseIndicator.setImageResource((winnerTeamId == ownerTeamId)
						? R.color.sdm_green_400
						: R.color.sdm_red_400);
			} else {
				winLoseIndicator.setImageResource(R.color.sdm_grey_500);
			}
			winLoseIndicator.setVisibility(View.VISIBLE);
		}

		//Setup group
		SDMMatch previousMatch = childPosition == 0 ? null :
				(SDMMatch) getChild(groupPosition, childPosition - 1);
		SDMCompetition competition = (SDMCompetition) getGroup(groupPosition);
		match.updateViews(previousMatch, competition, result, dayTitle, false, minuteProgress, context);
		if (groupByRound && match.shouldHideCountdown(previousMatch, competition)) {
			groupTitle.setText(match.getRoundName());
			groupTitle.setVisibility(View.VISIBLE);
			groupDivider.setVisibility(View.VISIBLE);
		} else {
			groupTitle.setVisibility(View.GONE);
			groupDivider.setVisibility(View.GONE);
		}

		// Highlight color on goal score
		if (match.isGoalScored()) {
			new FadeAnimator().start(matchView);
			match.setGoalScored(false);
		} else {
			matchView.setBackgroundColor(Color.WHITE);
		}

		// All three indicators are hidden first and shown again only for scheduled or postponed
		// matches, so a recycled row never keeps them.
		broadcasterLogo.setVisibility(View.GONE);
		followIndicator.setVisibility(View.GONE);
		predictionIndicator.setVisibility(View.GONE);

		boolean predictable = match.getPredictionInfo() != null &&
				match.getPredictionInfo().isOpen();
		boolean isFuture = match.isScheduled() || match.isPostponed();
		if (isFuture) {
			if (match.getFollowedFrom() > 0) {//Show follow indicator
				followIndicator.setImageResource(R.drawable.sdm_bell_on);
				followIndicator.setVisibility(View.VISIBLE);
			}
			// The vote indicator appears only while predictions are open and the user has not
			// predicted yet.
			if (predictable && match.getUserPrediction() == null) {
				predictionIndicator.setImageResource(R.drawable.sdm_vote_paper_indicator_off);
				predictionIndicator.setVisibility(View.VISIBLE);
			}
			if (match.hasBroadcaster()) {
				EntityImageLoader.loadImage(match.getBroadcaster().setDoFadeIn(false), broadcasterLogo, false);
				broadcasterLogo.setVisibility(View.VISIBLE);
			}
		}

		// The badge and its listener are reset so that a recycled row does not keep the previous
		// match's prediction or click action.
		predictionView.setOnClickListener(null);
		predictionView.setVisibility(View.GONE);

		if (match.getUserPrediction() != null) {// if it has prediction
			predictionView.setVisibility(View.VISIBLE);
			predictionPoint.setVisibility(View.GONE);

			SDMPredict userPrediction = match.getUserPrediction();

			// Away goals are shown before home goals, matching the row where home is bound to the
			// right-hand views and away to the left.
			predictionValue.setText(userPrediction.getAwayGoal() + "  " +
					userPrediction.getHomeGoal());

			predictionValue.setVisibility(View.VISIBLE);
			predictionValue.setTextColor(context.getResources()
					.getColor(R.color.sdm_grey_600));
			predictionValue.setBackgroundResource(0);

			int point = userPrediction.getPoint();

			// Configuring prediction view
			if (point > 0) {
				// configuring point view
				predictionPoint.setText("" + point);
				predictionPoint.setVisibility(View.VISIBLE);
				predictionPoint
						.setBackgroundResource(R.drawable.sdm_rectangle_round_green);

			} else if (point <= 0 && !match.isPast() && !match.isCancelled()) {
				// configuring vote view
				predictionValue.setTextColor(context.getResources()
						.getColor(R.color.sdm_white));
				predictionValue
						.setBackgroundResource(R.drawable.sdm_rectangle_round_grey_dark);

			} else {
				// configuring vote view
				predictionValue.setTextColor(context.getResources()
						.getColor(R.color.sdm_grey_600));
				predictionValue
						.setBackgroundResource(R.drawable.sdm_rectangle_round_grey);

			}

			// An open prediction makes the badge reopen voting; otherwise the badge falls back to
			// the profile listener.
			if (predictable) {
				final SDMMatch matchToPredict = match;
				predictionView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startPrediction(matchToPredict);
					}
				});

			} else {
				predictionView.setOnClickListener(SDMUserFragment.createProfileListener());
			}
		}

		final SDMMatch finalMatch = match;

		matchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SDMPredictInfo predictionInfo = finalMatch.getPredictionInfo();
				// Access is checked only for a scheduled match with open predictions; every other
				// tap opens the match directly. The cast requires the context to be an
				// SDMMainActivity.
				final boolean hasPredictionOpened = finalMatch.isScheduled() &&
						predictionInfo != null &&
						predictionInfo.isOpen();
				boolean accessLimited = hasPredictionOpened &&
						AccessHelper.isAccessLimited(matchView, (SDMMainActivity) context);
				if (!accessLimited) {
					SDMMatchFragment fragment = new SDMMatchFragment();
					fragment.openEntity(finalMatch);
				}
			}
		});

		// Starting match prediction on long click
		matchView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				// startPrediction always returns true, so the long press is consumed.
				return startPrediction(finalMatch);

			}

		});

		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children come straight from the competition group, and getChildrenCount uses that
		// group's getMatchCount, so both agree on the range of valid child positions.
		SDMCompetition group = (SDMCompetition) getGroup(groupPosition);
		return group.getMatch(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		SDMCompetition group = (SDMCompetition) getGroup(groupPosition);
		return group.getMatchCount();
	}

	private boolean startPrediction(SDMMatch match) {

		// The match is remembered before any check, even when predictions turn out to be closed or
		// undefined.
		matchToBePredicted = match;
		// Feedback by short vibration
		Vibrator vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// A 30 ms vibration acknowledges the press whatever the prediction state turns out to be.
		vibrator.vibrate(30);

		SDMPredictInfo predictInfo = match.getPredictionInfo();
		// No prediction info, an open prediction, a cancelled prediction and a finished prediction
		// each lead to a different outcome; only the open case shows the vote dialog over the
		// content.
		if (predictInfo == null) {
			JsonHelper.showToast(R.string.sdm_prediction_not_defined, context);
		} else {
			if (predictInfo.isOpen()) {
				PredictVoteFragment dialog = new PredictVoteFragment();
				dialog.setMatch(match);
				((SDMMainActivity) context).showOverContent(dialog, false);
			} else if (predictInfo.isCancelled()) {
				JsonHelper.showToast(R.string.sdm_prediction_cancelled, context);
			} else {
				JsonHelper.showToast(R.string.sdm_prediction_finished, context);
			}
		}
		return true;
	}

	@SDMSubscribe(type = SDMPredict.class)
	public void predictDispatched(SDMPredict predict) {
		// A prediction whose id equals the pending match's id clears the field and redraws all
		// rows; events with other ids, or with no pending match, are ignored.
		if (matchToBePredicted != null &&
				predict.getId() == matchToBePredicted.getId()) {
			matchToBePredicted = null;
			notifyDataSetChanged();
		}
	}

}
