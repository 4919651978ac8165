/*
 * Turns one JSON object into a UserStatus for Gson, reading the id from "Id" or else "i", and the
 * name from "Name" or else "n". Without a non-null id the result is null. The name is set only
 * when present and non-null. Exceptions are logged and swallowed instead of surfacing as
 * JsonParseException.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.UserStatus;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserStatusDeserializer implements JsonDeserializer<UserStatus> {

	private static final Logger Log = LogManager.getLogger(UserStatusDeserializer.class.getName());

	@Override
	public UserStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		Log.debug("->deserialize(" + json + ")");
		UserStatus userStatus = null;

		try {
			JsonObject jsonObject = json.getAsJsonObject();
			// With both keys present the long one is used, so {"Id":3,"i":9} gives id 3.
			JsonElement jsonId = jsonObject.has("Id") ? jsonObject.get("Id") : jsonObject.has("i") ? jsonObject.get("i") : null;

			if (jsonId != null && !jsonId.isJsonNull()) {
				userStatus = new UserStatus(jsonId.getAsInt());
                JsonElement jsonName = jsonObject.has("Name") ? jsonObject.get("Name") : jsonObject.has("n") ? jsonObject.get("n") : null;
                if (jsonName != null && !jsonName.isJsonNull())
                    userStatus.setName(jsonName.getAsString());
			}
		} catch (Exception e) {
			// For a non-object element or a non-numeric id this returns null. A failure while
			// reading the name returns the UserStatus already built with its id.
			Log.error(e);
		}

		Log.debug("<-deserialize return" + userStatus);
		return userStatus;
	}

}
