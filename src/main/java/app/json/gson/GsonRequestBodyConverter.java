package app.json.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import e.e_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.aa;
import okhttp3.v;
import okio.c_2;

final class GsonRequestBodyConverter<T> implements e_2<T, aa> {
    private static final v MEDIA_TYPE = v.b("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public aa a(T value) throws IOException {
        return toRequestBody(value);
    }

    public aa toRequestBody(T value) throws IOException {
        c_2 buffer = new c_2();
        // Characters are encoded as UTF-8 to match the charset declared in MEDIA_TYPE.
        Writer writer = new OutputStreamWriter(buffer.d(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the JsonWriter and the writer beneath it; reading the buffer before this
        // could miss output still held in the writer.
        jsonWriter.close();
        return aa.create(MEDIA_TYPE, buffer.q());
    }
}
