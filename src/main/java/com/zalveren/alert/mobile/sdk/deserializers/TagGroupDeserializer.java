/*
 * Turns one JSON object into a TagGroup for Gson, taking each field from its long key ("Id",
 * "Name", "ParentId") or, if that is absent, its short key ("i", "n", "pi"). The id is required:
 * without a non-null id nothing is built and null is returned. Name and parent id are set only
 * when present and non-null. Any exception while reading is logged and swallowed, so callers get
 * null or a partly filled TagGroup rather than a JsonParseException.
 */
package com.zalveren.alert.mobile.sdk.deserializers;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zalveren.alert.mobile.sdk.entities.TagGroup;

import java.lang.reflect.Type;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagGroupDeserializer implements JsonDeserializer<TagGroup>
{
	
	 private static final Logger Log = LogManager.getLogger( TagGroupDeserializer.class.getName() );
	 
	@Override
	public TagGroup deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context )
	throws JsonParseException
	{
		Log.debug("->deserialize("+json+")");
		TagGroup tagGroup = null;
		
		try
		{
			JsonObject jsonObject = json.getAsJsonObject();
			// The long key wins when both exist, so {"Id":5,"i":7} gives id 5. A key holding JSON
			// null yields a JsonNull element rather than null, which is why the next check tests
			// both.
			JsonElement jsonId = jsonObject.has("Id")? jsonObject.get("Id") : jsonObject.has("i")? jsonObject.get("i") : null;
			
			if( jsonId != null && !jsonId.isJsonNull() )
			{
				tagGroup = new TagGroup(jsonId.getAsInt());
				
				JsonElement jsonName = jsonObject.has("Name")? jsonObject.get("Name") : jsonObject.has("n")? jsonObject.get("n") : null;
				if( jsonName != null && !jsonName.isJsonNull() )
					tagGroup.setName(jsonName.getAsString());
				
				JsonElement jsonParentId = jsonObject.has("ParentId")? jsonObject.get("ParentId") : jsonObject.has("pi")? jsonObject.get("pi") : null;
				if( jsonParentId != null && !jsonParentId.isJsonNull() )
					tagGroup.setParentId(jsonParentId.getAsInt());
			}
		}
		catch( Exception e )
		{
			// A JSON array, for example, makes getAsJsonObject throw IllegalStateException and
			// ends here. If the throw happens after the TagGroup was created, that half-filled
			// object is still returned.
			Log.error(e);
		}

		Log.debug("<-deserialize return"+tagGroup);
		return tagGroup;
	}

}
