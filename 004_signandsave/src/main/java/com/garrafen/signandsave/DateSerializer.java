/*
 * Converts Date values for Gson. Writing emits epoch milliseconds as a JSON number. Reading
 * accepts either a string in the pattern yyyy-MM-dd HH:mm:ss or a numeric millisecond value.
 */
package com.garrafen.signandsave;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer<Date>, JsonDeserializer<Date>
{
public JsonElement serialize (Date src, Type typeOfSrc, JsonSerializationContext context)
{
	if(src == null)
		return null;
	else
		return new JsonPrimitive(src.getTime());
}

public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
{
	if(json != null && json.isJsonPrimitive() && ((JsonPrimitive) json).isString())
	{
		String dateString = json.getAsString();
		// A new formatter is made on each call and parses in the default time zone. A string that
		// fails to parse returns null instead of falling through to the numeric path.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			Date returnValue = formatter.parse(dateString);
			if(returnValue != null)
				return returnValue;
		}
		catch (ParseException e)
		{
			return null;
		}
	}
	// Non-string primitives get here and are read as epoch milliseconds, so 86400000 becomes one
	// day after the epoch.
	if(json == null)
		return null;
	else
		return new Date(json.getAsLong());
}
}
