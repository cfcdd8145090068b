package net.taldatec.rest.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// dates in JSON as ISO 8601 text with milliseconds and zone
public class JsonDate implements JsonSerializer<Date>, JsonDeserializer<Date> {

  private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
    return new JsonPrimitive(new SimpleDateFormat(FORMAT).format(date));
  }

  public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
    try {
      return new SimpleDateFormat(FORMAT).parse(json.getAsString());
    }
    catch (ParseException e) {
      throw new JsonParseException(e);
    }
  }
}
