/*
 * Gson adapter that writes a Date as the number getTime returns, and turns a JSON number n back
 * into new Date(n).
 */
package net.taldatec.rest.client;

import com.google.gson.*;

import java.lang.reflect.Type;
import java.util.Date;

public class JsonDate implements JsonSerializer<Date>, JsonDeserializer<Date> {

  public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
    return new JsonPrimitive(date.getTime());
  }

  public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
    return new Date(json.getAsLong());
  }
}
