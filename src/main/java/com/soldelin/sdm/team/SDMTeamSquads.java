/*
 * Loads a team's players and groups them into one list per position. The loader asks for the
 * team's id with season -1 and sends no user token, then parses "data" into a new instance. parse
 * builds the squads only when "players" is a JSON object, but any non-null reply still marks the
 * instance ready and full. setSquadsFromArray keeps each position's players sorted by id and
 * orders the position lists themselves.
 */
package com.soldelin.sdm.team;

import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMTeamSquads extends SDMEntity {
	private SDMTeam team;
	private List<List<SDMPlayer>> squads;
	
	public SDMTeamSquads(SDMTeam team) {
		super(-1);
		setTeam(team);
	}
	
	public SDMTeamSquads(Object json) {
		super(json);
	}
	
	public List<List<SDMPlayer>> getSquads() {
		return squads;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public SDMFunction<SDMEntity, Response> createLoader(SDMEntity entity) {
		return new SDMFunction<SDMEntity, Response>(entity) {
			@Override
			public Response compute(SDMEntity entity) {
				int teamId = ((SDMTeamSquads) entity).getTeam().getId();
				String address = String.format(Locale.US,
						"http://api.example/v1/team/squads?token=%s&team_id=%d&season_id=%d",
						"API_TOKEN", teamId, -1);
				Response response = (new HttpClient()).request(address, null, null, 5);
				if(response.getCode() == HttpURLConnection.HTTP_OK) {
					Object json = (new JsonHelper()).parseField(response.getMessage(), "data");
					response.setObject(new SDMTeamSquads(json));
				}
				return response;
			}
		};
	}
	
	@Override
	public void parse(Object json) {
		if(json != null) {
			// When "players" is not an object, squads stays as it was and isEmpty reports true
			// while it is null.
			if(((JSONObject) json).get("players") instanceof JSONObject) {
				setSquadsFromArray(new SDMPlayer(-1).parseMap(((JSONObject) json).get("players")));
			}
			setReady(true);
			setFull(true);
		}
	}
	
	@Override
	public SDMEntity copy() {
		// The copy keeps only the team id, wrapped in a new bare team.
		SDMTeam team = new SDMTeam((getTeam() == null) ? -1 : getTeam().getId());
		return new SDMTeamSquads(team);
	}
	
	@Override
	public boolean isEmpty() {
		// The squads also count as empty when the first kept list is empty.
		return (squads == null) || (squads.size() == 0) ||
				(squads.get(0).size() == 0);
	}
	
	@Override
	public String summarize(int length) {
		// The length argument is ignored, and the team must be set before this is called.
		return team.getDisplayName() + " Squad";
	}
	
	public void setTeam(SDMTeam newTeam) {
		team = newTeam;
	}
	
	public SDMTeam getTeam() {
		return team;
	}
	
	@SuppressWarnings("unchecked")
	public void setSquadsFromArray(SerializableSparseArray<SDMEntity> entities) {
		List<List<SDMPlayer>> allSquads = new ArrayList<List<SDMPlayer>>();
		// There are ten buckets indexed by getPosition, so a position outside 0 to 9 makes the
		// lookup below throw.
		for(int i = 0; i < 10; i++) {
			allSquads.add(new ArrayList<SDMPlayer>());
		}
		// Group players by position, each list ordered by player id
		for(int i = 0; i < entities.size(); i++) {
			SDMPlayer player = (SDMPlayer) entities.get(entities.keyAt(i));
			List<SDMPlayer> squad = allSquads.get(player.getPosition());
			// The scan walks forward while the new id is larger, giving ascending ids. Example:
			// with ids [4,9], id 6 stops at idx 1 and gives [4,6,9].
			int idx = 0;
			while(idx < squad.size() && player.getId() > squad.get(idx).getId()) {
				idx++;
			}
			if(idx < squad.size()) {
				squad.add(idx, player);
			} else {
				squad.add(player);
			}
		}
		
		// The existing list object is cleared and reused, so a list obtained earlier from
		// getSquads sees the new content.
		if(squads != null) {
			squads.clear();
		} else {
			squads = new ArrayList<List<SDMPlayer>>();
		}
		// Keep non-empty lists; position 5 goes to the end, the others are put in front
		for(List<SDMPlayer> list : allSquads) {
			if(list.size() > 0) {
				if(list.get(0).getPosition() != 5) {
					squads.add(0, list);
				} else {
					squads.add(list);
				}
			}
		}
	}
}
