/*
 * Holds one player event, a type and an integer time, and converts it into a JSON object whose
 * time is divided by 1000.
 */
package com.wg.obvaza.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBean {
    private int currentTime;
    private EventType type;

    public enum EventType{
        Play("play"),
        Pause("pause"),
        Seek("seek"),
        Playing("playing"),
        Ended("ended"),
        Destroy("destroy");

        /**
         * Lowercase text written as the JSON "type" value, distinct from the constant's own name.
         */
        private String name;

        private EventType(String name){
            this.name = name;
        }

        public String getName(){
            return this.name;
        }
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(int currentTime) {
        this.currentTime = currentTime;
    }

    public EventType getType() {
        return type;
    }

    public void setType(EventType type) {
        this.type = type;
    }

    /**
     * Builds {"type", "currentTime"}; for example, currentTime 2500 gives 2.5, and the float cast
     * keeps the fraction. type must be set first, since only JSONException is caught.
     */
    public JSONObject getJsonObj(){
        JSONObject param = new JSONObject();
        try {
            param.put("type",this.type.getName());
            param.put("currentTime",this.currentTime / (float)1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return param;
    }
}
