/*
 * Holds the points figures for one sale, earned and bonus counts plus a list of promo strings,
 * read from JSON by deserialize.
 */
package com.dravoro.mobilesdk.models.history;

import com.dravoro.mobilesdk.models.ModelBase;
import com.dravoro.mobilesdk.utilities.CCUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class PointsApplied extends ModelBase {
    int pointsEarned;
    /**
     * Null until a promoPoints key is seen; a value that is not an array gives an empty list.
     */
    List<String> promoPoints;
    int bonusPoints;

    public int getPointsEarned() {
        return pointsEarned;
    }

    public void setPointsEarned(int pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public List<String> getPromoPoints() {
        return promoPoints;
    }

    public void setPromoPoints(List<String> promoPoints) {
        this.promoPoints = promoPoints;
    }

    public int getBonusPoints() {
        return bonusPoints;
    }

    public void setBonusPoints(int bonusPoints) {
        this.bonusPoints = bonusPoints;
    }

    public String serialize() {
        return null;
    }

    @Override
    public void deserialize(JSONObject jsonObject) {
        try {
            if (jsonObject.has("promoPoints")) {
                List<String> promoPoints = new ArrayList<>();
                JSONArray jsonArray = jsonObject.optJSONArray("promoPoints");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        promoPoints.add(jsonArray.getString(i));
                    }
                }
                setPromoPoints(promoPoints);
            }
            // Counts default to -1 when absent, but they are set after the list, so an exception
            // while reading promoPoints leaves them at their previous values, 0 on a fresh object;
            // a null jsonObject is logged with nothing set.
            setPointsEarned(jsonObject.optInt("pointsEarned", -1));
            setBonusPoints(jsonObject.optInt("bonusPoints", -1));
        } catch (Exception ex) {
            CCUtils.logClientException(null, "Deserialization Error in -> " + getClass().getSimpleName(), ex);
        }
    }
}
