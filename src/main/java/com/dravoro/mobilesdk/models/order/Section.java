/*
 * Models a menu section with an id, a name and a list of channel mods parsed from JSON, of which
 * channelMod exposes only the first. deserialize appends to the list created with the object, so a
 * second call on one instance keeps the earlier mods ahead of the new ones.
 */
package com.dravoro.mobilesdk.models.order;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.models.catalog.ChannelModBase;
import com.dravoro.mobilesdk.utilities.CCUtils;
import com.dravoro.mobilesdk.utilities.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Section extends ModelBase {

    private long id;
    private String name;
    /**
     * Starts empty rather than null so channelMod and deserialize can use it without a null check.
     */
    private List<ChannelModBase> channelModList = new ArrayList<>();

    public Section() {
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the first channel mod (display name and image), or null when there is none
     */
    public ChannelModBase channelMod() {
        if (channelModList.isEmpty()) {
            return null;
        }
        return channelModList.get(0);
    }

    @Override
    public String serialize() {
        return JSONUtil.serialize(this);
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        try {
            this.id = jsonObject.optLong("id", 0);
            this.name = jsonObject.optString("name", "");

            JSONArray jsonArray = jsonObject.optJSONArray("channelMods");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    ChannelModBase channelMod = new ChannelModBase();
                    // getJSONObject throws when an entry is not an object; the catch then logs and
                    // ends the loop, so mods parsed before the bad entry stay in the list.
                    channelMod.deserialize(jsonArray.getJSONObject(i));
                    channelModList.add(channelMod);
                }
            }
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
