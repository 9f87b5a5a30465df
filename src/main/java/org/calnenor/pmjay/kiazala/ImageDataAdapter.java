package org.calnenor.pmjay.kiazala;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

/**
 * A reply's image comes as {"name", "data": Base64 JPEG}: the data is written to a file of that name
 * in the files folder. Only the name is written back, and a name alone is read from that folder, so
 * the cached form stays small.
 */
public class ImageDataAdapter implements JsonSerializer<ImageData>, JsonDeserializer<ImageData> {
    private final Context context;

    public ImageDataAdapter(Context context) {
        this.context = context;
    }

    @Override
    public ImageData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonContext) {
        JsonObject object = json.getAsJsonObject();
        String name = new File(object.get("name").getAsString()).getName();
        File file = new File(context.getFilesDir(), name);
        if (object.has("data")) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(object.get("data").getAsString(), Base64.DEFAULT));
            } catch (IOException e) {
                throw new JsonParseException(e);
            }
        }
        return new ImageData(name, file.getAbsolutePath());
    }

    @Override
    public JsonElement serialize(ImageData imageData, Type typeOfSrc, JsonSerializationContext jsonContext) {
        JsonObject object = new JsonObject();
        object.addProperty("name", imageData.getName());
        return object;
    }
}
