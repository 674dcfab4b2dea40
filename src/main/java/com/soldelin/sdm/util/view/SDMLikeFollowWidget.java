/*
 * Shows a like button and a follow button for one entity, turns each click into a create or delete
 * request, and updates the buttons from the server's reply. setup must run first, because it
 * supplies the entity type and id sent with each request and the receiver told of every change. A
 * click disables both buttons and records in liking which one was pressed. onResponse reads that
 * flag to know which value to update, and refresh re-enables both, so one request runs at a time.
 * When no user is logged in, the widget passes itself to the login screen, and onFollowChanged
 * then retries or restores the buttons.
 */
package com.soldelin.sdm.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.LikeFollowRequest;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.Tracker;

public class SDMLikeFollowWidget extends LinearLayout implements FollowCallback, ResponseListener {
	/**
	 * Told of each change as text such as "like 0". setup substitutes a logging callback when
	 * given null, so it is never null after setup.
	 */
	private FollowCallback	receiver;
	private SDMFourStateButton	likeButton, followButton;
	/**
	 * Negative means passive, zero means off and positive means on, as in setLikedFrom. The
	 * starting value of -1 leaves the buttons passive until setup.
	 */
	private long			likedFrom = -1, followedFrom = -1;
	/**
	 * Records which button started the pending request. onResponse and onFollowChanged both rely
	 * on it, so it must stay unchanged until the reply arrives.
	 */
	private boolean			liking;
	private boolean			ready = false;
	private String			entityType;
	private int				entityId;

	public SDMLikeFollowWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.sdm_like_follow, this);
		likeButton = (SDMFourStateButton) findViewById(R.id.like_button);
		followButton = (SDMFourStateButton) findViewById(R.id.follow_button);
		likeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestToggle(true);
			}
		});
		followButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestToggle(false);
			}
		});
	}

	/**
	 * The action follows the current value: a positive liked-from or followed-from sends delete,
	 * and anything else sends create. Likes are sent with 2 and follows with 1. Both buttons stay
	 * unclickable until refresh runs from onResponse or onFollowChanged.
	 */
	private synchronized void requestToggle(boolean isLiking) {
		setBothClickable(false);
		this.liking = isLiking;
		if (SDMApp.isLogin()) {
			String method, token = SDMApp.getUser().getToken();
			if (isLiking) {
				likeButton.setState("busy");
				method = likedFrom > 0 ? "delete"
						: "create";
				new LikeFollowRequest().send(method, 2,
						entityType, entityId, token, this);
			} else {
				followButton.setState("busy");
				method = followedFrom > 0 ? "delete"
						: "create";
				new LikeFollowRequest().send(method, 1,
						entityType, entityId, token, this);
			}
		} else
			SDMApp.showLogin(this);
	}

	public void setup(String entityType, int entityId, int likeVisibility, long likedFrom, int followVisibility, long followedFrom, FollowCallback receiver) {
		this.entityType = entityType;
		this.entityId = entityId;
		likeButton.setVisibility(likeVisibility);
		followButton.setVisibility(followVisibility);
		setLikedFrom(likedFrom);
		setFollowedFrom(followedFrom);
		// A null receiver is replaced by one that only logs, so onResponse can call receiver
		// without a null check.
		this.receiver = receiver != null ? receiver :new FollowCallback() {
			@Override
			public void onFollowChanged(Object o) {
				Log.d("SDMLikeFollowWidget", "No one to receive: " + o);
			}
		};
		ready = true;
		// Clicks are enabled here, once the entity and receiver are in place.
		setBothClickable(true);
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * Sets the liked-from value, 0 for off and positive for on. A negative value sets the button passive.
	 * 
	 * @param likedFrom
	 *            The liked-from value to set
	 */
	public void setLikedFrom(long likedFrom) {
		this.likedFrom = likedFrom;
		if (likedFrom < 0)
			likeButton.setState("passive");
		else likeButton.setState(likedFrom > 0 ? "on" : "off");
	}

	/**
	 * Sets the followed-from value, 0 for off and positive for on. A negative value sets the button passive.
	 * 
	 * @param followedFrom
	 *            The followed-from value to set
	 */
	public void setFollowedFrom(long followedFrom) {
		this.followedFrom = followedFrom;
		if (followedFrom < 0)
			followButton.setState("passive");
		else followButton.setState(followedFrom > 0 ? "on" : "off");
	}

	public View getFollowButton() {
		return followButton;
	}

	public View getLikeButton() {
		return likeButton;
	}

	/**
	 * @return the followedFrom
	 */
	public long getFollowedFrom() {
		return followedFrom;
	}

	/**
	 * @return the likedFrom
	 */
	public long getLikedFrom() {
		return likedFrom;
	}

	/**
	 * Redraws both buttons from the stored values, which also replaces the busy state, and then
	 * re-enables clicks.
	 */
	private synchronized void refresh() {
		setLikedFrom(likedFrom);
		setFollowedFrom(followedFrom);
		setBothClickable(true);
	}

	private synchronized  void setBothClickable(boolean clickable) {
		likeButton.setClickable(clickable);
		followButton.setClickable(clickable);
	}
	
	@Override
	public void onPreExecute() {		
	};

	@Override
	public synchronized void onResponse(Object response) {
		// Returns early when there is no context, before any button or receiver is touched.
		if(getContext() == null) return;
		Response httpResponse = (Response) response;
		String respone = httpResponse.getObject().toString();
		// HTTP 200 with internal code 20 or 21 means the action took effect, and the reply body,
		// parsed as a long, becomes the new value. For example, a body of 0 leaves the button off.
		// Internal code 22 resets the value to 0.
		if (httpResponse.getCode() == 200) {
			if (httpResponse.getCodeInternal() == 20 || httpResponse.getCodeInternal() == 21) {
				if (liking) {
					setLikedFrom(JsonHelper.toLong(respone));
					receiver.onFollowChanged("like " + getLikedFrom());
					// A like also starts a follow when not already following. The click is posted,
					// so it runs after this like is tracked and refresh() has run; its
					// requestToggle(false) then keeps both buttons off until the follow's reply.
					if (followedFrom <= 0) followButton.post(followButton::performClick);
				}
				else {
					setFollowedFrom(JsonHelper.toLong(respone));
					receiver.onFollowChanged("follow " + getFollowedFrom());
					
				}
				// Only the 20 and 21 branch is tracked: under SDMMatch for match entities and
				// under SDMTeam for any other type.
				String likeFollow = liking ? "like" : "follow";				
				Tracker.trackEvent("match".equals(entityType) ? "SDMMatch" : "SDMTeam", likeFollow);
			} else if (httpResponse.getCodeInternal() == 22) {
				if (liking) {
					setLikedFrom(0);
					receiver.onFollowChanged("like " + getLikedFrom());
				} else {
					setFollowedFrom(0);
					receiver.onFollowChanged("follow " + getFollowedFrom());
				}				
			}
			// Runs for every 200 reply, including internal codes other than 20, 21 and 22, so a
			// 200 reply always clears the busy state.
			refresh();
		} else if (httpResponse.getCodeInternal()==3) {
			// log out and retry, which asks for a new login
			SDMApp.logout();
			requestToggle(liking);
		} else {
			// Internal code 14 reports a limit. The integer JsonHelper extracts from the body is
			// shown as the maximum, and a body containing "team" or "match" adds the matching
			// label, giving for example the maximum-reached text followed by "(50 team)".
			if(httpResponse.getCodeInternal()==14){
				int max = JsonHelper.extractInt(respone);
				String type = "";
				if(respone.contains("team")){
					type = " " + getContext().getString(R.string.sdm_team);
				}
				else if(respone.contains("match")){
					type = " " + getContext().getString(R.string.sdm_match);
				}
				JsonHelper.showToast(getContext().getString(R.string.sdm_maximum_reached) + " (" + max + type + ")");
			}
			// Any other failure only restores the buttons to their previous values.
			refresh();
		}
	}

	@Override
	public synchronized void onFollowChanged(Object o) {
		// Called back from the login flow. A non-null result clicks the pressed button again,
		// which retries the request; null restores the buttons without sending anything.
		if (o!=null && liking) likeButton.performClick();
		else if (o!=null) followButton.performClick();
		else refresh();
	}
}
