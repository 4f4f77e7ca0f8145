/*
 * Converts AppFile objects to and from JSON with LoganSquare's streaming Jackson API. parse walks
 * one JSON object and hands each field to parseField, which fills the six matching AppFile fields
 * and ignores any other name. serialize writes those same names back. The ResolveInfo and Bitmap
 * values go through type converters that LoganSquare must have registered; each is looked up once
 * and then cached in a static field.
 */
package ralvavio.shareonwifi.network.models.files;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class AppFile$$JsonObjectMapper extends JsonMapper<AppFile> {
  private static TypeConverter<ResolveInfo> resolveInfoConverter;

  private static TypeConverter<Bitmap> bitmapConverter;

  @Override
  public AppFile parse(JsonParser jsonParser) throws IOException {
    AppFile instance = new AppFile();
    // A parser that has not been advanced yet has no current token, so it is moved to the first
    // one. A parser already inside a larger document is used where it stands.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null or an array, is skipped whole and yields
    // null rather than an empty AppFile.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // If parseField left an object or array value unread, for example under an unknown name,
      // this skips to its end so the next loop step lands on the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(AppFile instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("appInfo".equals(fieldName)) {
      instance.setAppInfo((ResolveInfo) getResolveInfoConverter().parse(jsonParser));
    }
    else if ("icon".equals(fieldName)) {
      instance.setIcon((Bitmap) getBitmapConverter().parse(jsonParser));
    }
    else if ("iconNotAvailable".equals(fieldName)) {
      instance.setIconNotAvailable(jsonParser.getValueAsBoolean());
    }
    else if ("name".equals(fieldName)) {
      instance.setName(jsonParser.getValueAsString(null));
    }
    else if ("path".equals(fieldName)) {
      instance.setPath(jsonParser.getValueAsString(null));
    }
    else if ("size".equals(fieldName)) {
      instance.setSize(jsonParser.getValueAsLong());
    }
  }

  @Override
  public void serialize(AppFile object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null object fields are left out of the output, but the boolean and the size are always
    // written. A parsed AppFile therefore keeps null for any absent object field.
    if (object.getAppInfo() != null) {
      getResolveInfoConverter().serialize(object.getAppInfo(), "appInfo", true, jsonGenerator);
    }
    if (object.getIcon() != null) {
      getBitmapConverter().serialize(object.getIcon(), "icon", true, jsonGenerator);
    }
    jsonGenerator.writeBooleanField("iconNotAvailable", object.isIconNotAvailable());
    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }
    if (object.getPath() != null) {
      jsonGenerator.writeStringField("path", object.getPath());
    }
    jsonGenerator.writeNumberField("size", object.getSize());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }

  private static final TypeConverter<Bitmap> getBitmapConverter() {
    if (bitmapConverter == null) {
      bitmapConverter = LoganSquare.typeConverterFor(Bitmap.class);
    }
    return bitmapConverter;
  }

  private static final TypeConverter<ResolveInfo> getResolveInfoConverter() {
    if (resolveInfoConverter == null) {
      resolveInfoConverter = LoganSquare.typeConverterFor(ResolveInfo.class);
    }
    return resolveInfoConverter;
  }
}
