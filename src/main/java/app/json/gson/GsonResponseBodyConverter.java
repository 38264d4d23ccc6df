package app.json.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import e.e_2;

import java.io.IOException;

import okhttp3.ac;

final class GsonResponseBodyConverter<T> implements e_2<ac, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T a(ac value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.f());
        // value is closed whether the adapter returns or throws, so a parse error never leaves it
        // open.
        try {
            T result = adapter.read(jsonReader);
            return result;
        } finally {
            value.close();
        }
    }
}
