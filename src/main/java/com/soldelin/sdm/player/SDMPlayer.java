/*
 * Models a football player entity: names in English and Farsi, height, weight, footedness,
 * position, birthday, nationality and the ids of a club and a national team, filled from JSON
 * maps. The loader from createLoader fetches one player by id over HTTP, parses the reply's "data"
 * field and hands the result to SDMApp.addPlayer; create goes through the same call. parse picks a
 * basic or a full parse, and teams met while parsing are passed to SDMApp.addTeam with only their
 * ids kept here. attachTo merges another player's known fields into this one, and getInfos,
 * summarize and buildSubtitle turn the stored fields into display text.
 */
package com.soldelin.sdm.player;

import android.content.Context;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.info.SDMInfo;
import com.soldelin.sdm.model.SDMCountry;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;
import com.soldelin.sdm.view.SDMEntityFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;

public class SDMPlayer extends SDMEntity {

    private String firstNameEN;
    private String lastNameEN;
    private String firstNameFA;
    private String lastNameFA;
    private int height;
    private int weight;
    private boolean lefti;
    private int position;
    private String pitchPosition;
    private String birthday;
    private SDMCountry country;
    private int clubTeamId;
    private int nationalTeamId;

    public SDMPlayer(Object data) {
        super(data);
    }

    /**
     * Names start as empty strings so getDisplayLastName and hasData work on a player that has not
     * been loaded yet. Other fields keep Java defaults: height, weight, position and team ids are
     * 0, and country and birthday are null.
     */
    public SDMPlayer(int id) {
        super(id);
        firstNameEN = "";
        lastNameEN = "";
        firstNameFA = "";
        lastNameFA = "";
    }

    @Override
    public SDMFunction<SDMEntity, Response> createLoader(SDMEntity initiator) {
        return new SDMFunction<SDMEntity, Response>(initiator) {
            @Override
            public Response compute(SDMEntity data) {
                // Locale.US keeps the digits of the %d player id in ASCII whatever the device
                // locale is.
                String url = String.format(Locale.US, "https://sdm.app.example/v1/player?token=%s&player_id=%d",
                        "YOUR_API_TOKEN", data.getId());
                Response response = new HttpClient().request(url, null, null, 5);
                // Only a 200 reply is parsed; for any other code the response comes back without
                // an object set here, so callers must check the code before reading the object.
                if (response.getCode() == HttpURLConnection.HTTP_OK) {
                    SDMPlayer player = new SDMPlayer(new JsonHelper().parseField(response.getMessage(), "data"));
                    // The entity returned by SDMApp.addPlayer, not the freshly parsed player, is
                    // what gets stored on the response.
                    response.setObject(SDMApp.addPlayer(player));
                }
                return response;
            }
        };
    }

    @Override
    public void parse(Object data) {
        // Null data leaves the player unchanged. A nested "country" object marks a full record;
        // any other value, such as a plain id, leads to the basic parse.
        if (data != null) {
            Object country = JsonHelper.getValue(data, "country");
            if (country instanceof JSONObject) {
                parseFull(data);
            } else {
                parseBasic(data);
            }
        }
    }

    @Override
    public SDMEntity copy() {
        // The copy carries only the id, with empty names and default fields, so attachTo is needed
        // to fill it.
        return new SDMPlayer(this.getId());
    }

    @Override
    public void attachTo(SDMEntity entity) {
        // Fields are merged one by one, and each is overwritten only when the other player's value
        // looks set. The cast throws ClassCastException if entity is not an SDMPlayer.
        if (entity != null) {
            SDMPlayer other = (SDMPlayer) entity;
            if (other.hasData()) {
                this.setFirstNameFA(other.getFirstNameFA());
                this.setFirstNameEN(other.getFirstNameEN());
                // The Farsi last name is taken through getDisplayLastName. When the other player's
                // Farsi last name is empty, its English one lands in this player's Farsi field.
                this.setLastNameFA(other.getDisplayLastName());
                this.setLastNameEN(other.getLastNameEN());
            }
            if (other.getHeight() > 0) {
                this.setHeight(other.getHeight());
            }
            if (other.getWeight() > 0) {
                this.setWeight(other.getWeight());
            }
            // A false value is never copied, so a left-footed flag already set here stays set.
            if (other.isLefti()) {
                this.setLefti(other.isLefti());
            }
            // Only -1 is skipped, so position 0, which getPositionName shows as goalkeeper, is
            // copied.
            if (other.getPosition() != -1) {
                this.setPosition(other.getPosition());
            }
            if (other.hasBirthday()) {
                this.setBirthday(other.getBirthday());
            }
            if (other.hasCountry()) {
                // A country is replaced only when this player has none or its country is not full,
                // so an existing full country is never overwritten.
                if (!this.hasCountry() || !this.getCountry().isFull()) {
                    this.setCountry(other.getCountry());
                }
            }
            if (other.getNationalTeamId() > 0) {
                this.setNationalTeamId(other.getNationalTeamId());
            }
            if (other.getClubTeamId() > 0) {
                this.setClubTeamId(other.getClubTeamId());
            }
            // Ready and full are only raised here, never lowered.
            if (entity.isReady()) {
                setReady(true);
            }
            if (entity.isFull()) {
                setFull(true);
            }
        }
    }

    @Override
    public SDMEntity create(Object data) {
        SDMPlayer player = new SDMPlayer(data);
        return SDMApp.addPlayer(player);
    }

    @Override
    public String getImageAddress() {
        // Ids of 0 or below give an empty address; for example, id 42 yields
        // ".../players/150x150/42.png".
        return this.getId() > 0 ? "https://sdm.app.example/sites/default/files/players/150x150/" + this.getId() + ".png" : "";
    }

    @Override
    public int getEmptyImage() {
        return R.drawable.sdm_no_player;
    }

    public void parseBasic(Object object) {
        this.setId(JsonHelper.getInt(object, "pid"));
        // At this point only the nationality id is known, so the country is a bare SDMCountry;
        // parseFull replaces it when a nested object is present.
        this.setCountry(new SDMCountry(JsonHelper.getInt(object, "nationality_cid")));
        this.setFirstNameEN(JsonHelper.getString(object, "firstname_en").trim());
        this.setFirstNameFA(JsonHelper.getString(object, "firstname_fa").trim());
        this.setLastNameEN(JsonHelper.getString(object, "lastname_en").trim());
        this.setLastNameFA(JsonHelper.getString(object, "lastname_fa").trim());
        this.setHeight(JsonHelper.getInt(object, "height"));
        this.setWeight(JsonHelper.getInt(object, "weight"));
        // The flag arrives as an int, and only exactly 1 counts as left-footed.
        this.setLefti(JsonHelper.getInt(object, "lefti") == 1);
        this.setPosition(JsonHelper.getInt(object, "position"));
        this.setBirthday(JsonHelper.getString(object, "birthday"));
        // Each team id is wrapped in an SDMTeam and passed to SDMApp.addTeam, and the id stored is
        // taken from the team that call returns.
        this.setClubTeamId(SDMApp.addTeam(new SDMTeam(JsonHelper.getInt(object, "club_tid"))).getId());
        this.setNationalTeamId(SDMApp.addTeam(new SDMTeam(JsonHelper.getInt(object, "national_tid"))).getId());
        this.setReady(true);
        // Full is cleared, so a basic parse always marks the record as not full, even if it was
        // full before.
        this.setFull(false);
    }

    public void parseFull(Object object) {
        // The basic fields come first. The nested objects below then override country and both
        // team ids, and when one is absent, the value parseBasic read from the flat id field
        // stays.
        parseBasic(object);
        Object country = JsonHelper.getValue(object, "country");
        if (country instanceof JSONObject) {
            this.setCountry(new SDMCountry(country));
        }

        Object lastClubTeam = JsonHelper.getValue(object, "last_club_team");
        if (lastClubTeam instanceof JSONObject) {
            SDMTeam team = new SDMTeam(lastClubTeam);
            SDMApp.addTeam(team);
            this.setClubTeamId(team.getId());
        }
        Object lastNationalTeam = JsonHelper.getValue(object, "last_national_team");
        if (lastNationalTeam instanceof JSONObject) {
            SDMTeam team = new SDMTeam(lastNationalTeam);
            SDMApp.addTeam(team);
            this.setNationalTeamId(team.getId());
        }
        this.setReady(true);
        this.setFull(true);
    }

    @Override
    public List<SDMInfo> getInfos(Context context) {
        List<SDMInfo> infos = new ArrayList();
        // Position 5 gets no row. Any other code, including -1, shows a row, and codes outside 0
        // to 4 read as unknown.
        if (this.getPosition() != 5) {
            infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_player_position), this.getPositionName(context)));
        }
        // An age of 200 or more is taken as a bad birthday, and both the age and birth date rows
        // are hidden.
        if (hasBirthday() && JsonHelper.getAge(this.getBirthday()) < 200) {
            infos.add(new SDMInfo(context.getString(R.string.sdm_player_age), ""+ JsonHelper.getAge(this.getBirthday())));
        }
        if (hasBirthday() && JsonHelper.getAge(this.getBirthday()) < 200) {
            infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_player_is_born), JsonHelper.formatDate(JsonHelper.toTimestamp(this.getBirthday()),
                    false, true, true, context)));
        }
        if (this.isLefti()) {
            infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_player_lefti), context.getResources().getString(R.string.sdm_yes)));
        }
        if (this.getHeight() != -1 && this.getHeight() > 0) {
            infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_player_height), "" + this.getHeight()));
        }
        if (this.getWeight() != -1 && this.getWeight() > 0) {
            infos.add(new SDMInfo(context.getResources().getString(R.string.sdm_player_weight), "" + this.getWeight()));
        }
        // Team rows look the team up in SDMApp by id, show its name via summarize(1000), which is
        // long enough never to be trimmed in practice, and open an SDMTeamFragment when clicked.
        if (this.clubTeamId > 0) {
            SDMTeam team = SDMApp.getTeam(clubTeamId);
            SDMInfo itemInfo = new SDMInfo(context.getResources().getString(R.string.sdm_player_club_team), team.summarize(1000), team);
            itemInfo.onClickListener = SDMEntityFragment.createOpenListener(SDMTeamFragment.class, team);
            infos.add(itemInfo);
        }

        if (this.nationalTeamId > 0) {
            SDMTeam team = SDMApp.getTeam(nationalTeamId);
            SDMInfo itemInfo = new SDMInfo(context.getResources().getString(R.string.sdm_player_national_team), team.summarize(1000), team);
            itemInfo.onClickListener = SDMEntityFragment.createOpenListener(SDMTeamFragment.class, team);
            infos.add(itemInfo);
        }
        if (infos.size() == 0) {
            infos.add(new SDMInfo("", context.getResources().getString(R.string.sdm_no_entity)));
        }
        return infos;
    }

    public void setFirstNameEN(String firstNameEN) {
        this.firstNameEN = firstNameEN;
    }

    public String getFirstNameEN() {
        return firstNameEN;
    }

    public void setFirstNameFA(String firstNameFA) {
        this.firstNameFA = firstNameFA;
    }

    public String getFirstNameFA() {
        return firstNameFA;
    }

    public String getDisplayFirstName() {
        // The Farsi first name wins when it is non-null and non-empty; otherwise the English one
        // is returned, which may itself be empty or null.
        return (firstNameFA != null && !firstNameFA.equals("")) ? firstNameFA : firstNameEN;
    }

    public void setLastNameEN(String lastNameEN) {
        this.lastNameEN = lastNameEN;
    }

    public String getLastNameEN() {
        return lastNameEN;
    }

    public void setLastNameFA(String lastNameFA) {
        this.lastNameFA = lastNameFA;
    }

    public String getDisplayLastName() {
        // lastNameFA must be non-null here; the id constructor starts it as an empty string.
        return lastNameFA.equals("") ? lastNameEN : lastNameFA;
    }


    @Override
    public String summarize(int length) {
        // For a length over 20 the full name is used; otherwise the first initial plus the last
        // name. Longer text is cut to length-2 chars plus "..". For example, first "Sam", last
        // "Rowe" and length 5 give "S. Rowe" (7 chars), which becomes "S. ..". When trimming
        // happens, length must be at least 2 or substring throws.
        if (this.hasData()) {
            String summary = length > 20 ?
                    this.getDisplayFirstName() + " " + this.getDisplayLastName() :
                    this.getDisplayFirstName().charAt(0) + ". " + this.getDisplayLastName();
            if (summary.length() > length) {
                summary = summary.substring(0, length - 2) + "..";
            }
            return summary;
        } else {
            return "";
        }
    }

    @Override
    public boolean hasData() {
        // A player has data when either first name is non-empty; last names are not checked.
        return (this.getDisplayFirstName()!= null && this.getDisplayFirstName().length() > 0);
    }

    public String getAbbreviatedName() {
        // This is the short form of summarize without any truncation, and it is empty when there
        // is no first name.
        return this.getDisplayFirstName().length() > 0 ? this.getDisplayFirstName().charAt(0) + ". " + this.getDisplayLastName() : "";
    }

    public String buildSubtitle(boolean forNotify, long timestamp, Context context) {
        String time = JsonHelper.formatDate(timestamp,
                false, true, false, context);
        // With forNotify set, a player label is prefixed and the time is dropped; otherwise the
        // time follows on a new line. The age and the aged label are appended in both cases, with
        // no hasBirthday check.
        String subtitle = (forNotify ? context.getString(R.string.sdm_player) + " " : "") +
                this.summarize(1000) +
                (forNotify ? "" : "\n" +  time) + " " + JsonHelper.getAge(this.getBirthday()) +
                " " + context.getString(R.string.sdm_aged);
        return subtitle;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public int getWeight() {
        return weight;
    }

    public void setLefti(boolean lefti) {
        this.lefti = lefti;
    }

    public boolean isLefti() {
        return lefti;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public String getPositionName(Context context) {
        String title;
        // Codes 0 to 4 map to named roles; every other code reads as unknown.
        switch (this.position) {
            case 0: title = context.getResources().getString(R.string.sdm_goalkeeper); break;
            case 1: title = context.getResources().getString(R.string.sdm_defender); break;
            case 2: title = context.getResources().getString(R.string.sdm_midfielder); break;
            case 3: title = context.getResources().getString(R.string.sdm_attacker); break;
            case 4: title = context.getResources().getString(R.string.sdm_coach); break;
            default: title = context.getResources().getString(R.string.sdm_unknown); break;
        }
        return title;
    }

    public int getPositionIcon() {
        int iconId;
        switch (this.position) {
            case 0: iconId = R.drawable.sdm_goalkeeper; break;
            case 1: iconId = R.drawable.sdm_defender; break;
            case 2: iconId = R.drawable.sdm_midfielder; break;
            case 3: iconId = R.drawable.sdm_attacker; break;
            case 4: iconId = R.drawable.sdm_coach; break;
            // Unknown codes fall back to the midfielder icon rather than a separate one.
            default: iconId = R.drawable.sdm_midfielder; break;
        }
        return iconId;
    }

    public void setPitchPosition(String pitchPosition) {
        this.pitchPosition = pitchPosition;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean hasBirthday() {
        return (birthday != null && birthday.length() > 0);
    }

    public void setCountry(SDMCountry country) {
        this.country = country;
    }

    public SDMCountry getCountry() {
        return country;
    }

    public boolean hasCountry() {
        // A country whose id is -1 counts as absent.
        return (country != null && country.getId() != -1);
    }

    public void setClubTeamId(int clubTeamId) {
        this.clubTeamId = clubTeamId;
    }

    public int getClubTeamId() {
        return clubTeamId;
    }

    public void setNationalTeamId(int nationalTeamId) {
        this.nationalTeamId = nationalTeamId;
    }

    public int getNationalTeamId() {
        return nationalTeamId;
    }
}
