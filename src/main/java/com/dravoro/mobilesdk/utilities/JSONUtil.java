/*
 * Wraps Gson for JSON conversion. serialize writes Dates as ISO-8601 text through Joda-Time, while
 * deserialize uses a default Gson without these Date adapters. The token getters parse the whole
 * string into a JsonObject on each call and read one top-level member.
 */
package com.dravoro.mobilesdk.utilities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JSONUtil {

    /**
     * Prints the full ISO form with milliseconds and offset, in Joda's default time zone.
     */
    static JsonSerializer<Date> dateSerializer = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date dt, Type typeOfSrc, JsonSerializationContext context) {
            DateTimeFormatter fmt = ISODateTimeFormat.dateTime();
            if (dt != null) {
                String output = fmt.print(new DateTime(dt));
                return new JsonPrimitive(output);
            }
            return null;
        }
    };

    /**
     * dateTimeParser accepts both date-only and full date-time ISO text. A value that is not a
     * string primitive makes getAsString throw.
     */
    static JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(final JsonElement json, final Type typeOfDate, final JsonDeserializationContext context) throws JsonParseException {
            DateTimeFormatter fmt = ISODateTimeFormat.dateTimeParser();
            if (json != null) {
                DateTime d = fmt.parseDateTime(json.getAsString());
                return d.toDate();
            }
            return null;
        }
    };

    public static String serialize(final Object object) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, dateSerializer).registerTypeAdapter(Date.class, dateDeserializer).create();
        return gson.toJson(object);
    }

    /**
     * Date fields here go through Gson's default handling, not the ISO deserializer above.
     */
    public static <T> T deserialize(final String jsonStr, final Class<T> oClass) {
        Gson gson = new Gson();

        return gson.fromJson(jsonStr, oClass);
    }

    /**
     * Only top-level members are checked. Null input gives a null jsonObj, and a JSON array or
     * primitive fails to parse as an object.
     */
    public static boolean hasToken(final String jsonStr, final String tokenName) {
        Gson gson = new Gson();
        JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);
        return jsonObj.has(tokenName);
    }

    /**
     * A missing key returns null. A key whose value is JSON null throws
     * UnsupportedOperationException with message "JsonNull", which is mapped to null, and other
     * such exceptions are rethrown. A number comes back as text, so 5 gives "5".
     */
    public static String getTokenAsString(final String jsonStr, final String tokenName) {
        Gson gson = new Gson();
        try {
            JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);
            if (!jsonObj.has(tokenName)) return null;
            return jsonObj.get(tokenName).getAsString();
        } catch (UnsupportedOperationException e) {
            if(e.getMessage().equalsIgnoreCase("JsonNull")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * A non-boolean primitive is passed through Boolean.parseBoolean, so "true" gives true and
     * "yes" gives false.
     */
    public static Boolean getTokenAsBoolean(final String jsonStr, final String tokenName) {
        Gson gson = new Gson();
        try {
            JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);
            if (!jsonObj.has(tokenName)) return null;
            return jsonObj.get(tokenName).getAsBoolean();
        } catch (UnsupportedOperationException e) {
            if(e.getMessage().equalsIgnoreCase("JsonNull")) {
                return null;
            }
            throw e;
        }
    }

    /**
     * An absent key, a JSON null, "" and "null" all give null before any date parsing is tried.
     */
    public static Date getTokenAsDate(final String jsonStr, final String tokenName, String dateFormat) {
        String dateString = getTokenAsString(jsonStr, tokenName);
        if(!CCUtils.isStringEmpty(dateString)) {
            return DateTimeUtil.stringToDate(dateString, dateFormat);
        }
        return null;
    }

}
