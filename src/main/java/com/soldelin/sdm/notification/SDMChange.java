/*
 * Holds one change record read from a JSON object whose keys are chid, ctype, eid, field, old, new
 * and created. The constructor fills every field through loadFromJson. When the change type is 20,
 * the new value is also parsed into an SDMEvent. getEntityType reports player for type 30 and
 * match for every other type.
 */
package com.soldelin.sdm.notification;

import com.soldelin.sdm.match.model.SDMEvent;
import com.soldelin.sdm.util.JsonHelper;

import java.io.Serializable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SDMChange implements Serializable {

    private int id;
    private int changeType;
    private int entityId;
    private String field;
    private String oldValue;
    private String newValue;
    private long created;
    /**
     * Set only for change type 20 after a successful parse; otherwise it stays null.
     */
    private SDMEvent event;

    public SDMChange(Object jSonChange){
        loadFromJson(jSonChange);
    }

    /**
     * Takes an untyped JSON value and reads each key through JsonHelper. Calling it again
     * overwrites every scalar field, but event is only replaced for type 20 and is never cleared.
     */
    public void loadFromJson(Object jSonChange){
        this.setId(JsonHelper.getInt(jSonChange, "chid"));
        this.setChangeType(JsonHelper.getInt(jSonChange, "ctype"));
        this.setEntityId(JsonHelper.getInt(jSonChange, "eid"));
        this.setField(JsonHelper.getString(jSonChange, "field"));
        this.setOldValue(JsonHelper.getString(jSonChange, "old"));
        this.setNewValue(JsonHelper.getString(jSonChange, "new"));
        this.setCreated(JsonHelper.getLong(jSonChange, "created"));

        // change type 20 carries an event as JSON in its new value
        if (this.getChangeType()==20){
            JSONParser parser = new JSONParser();
            try {
                // The cast assumes the new value parses to a JSON object; a ParseException is
                // caught below and only printed, which leaves event as it was.
                JSONObject obj = (JSONObject) parser.parse(this.getNewValue());
                setEvent(new SDMEvent( obj, -1 ));

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }

    /**
     * Only type 30 maps to player; every other type, including 1 and 20, reports match.
     */
    public String getEntityType(){
        return getChangeType()==30 ? "player" : "match";
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getCreated() {
        return created;
    }

    public void setEvent(SDMEvent event) {
        this.event = event;
    }

    public SDMEvent getEvent() {
        return event;
    }

    /**
     * Leaves out the old value, the new value and the event.
     */
    @Override public String toString(){
        return getId()+" "+getChangeType()+" "+getEntityId()+" "+getField()+" "+getCreated();
    }
}
