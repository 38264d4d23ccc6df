package app.json.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import e.e_2;
import e.m;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.aa;
import okhttp3.ac;

/**
 * A {@linkplain e_2.a_2 converter factory} which uses GSON to serialize instances of
 * Java objects to and from JSON.
 */
public final class GsonConverterFactory extends e_2.a_2 {
    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static GsonConverterFactory create() {
        return create(new Gson());
    }

    private final Gson gson;

    private GsonConverterFactory(Gson gson) {
        // Rejecting null here means every converter this factory builds can use gson without
        // checking it.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    /**
     * Create an instance using {@code gson} for conversion.
     */
    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public e_2<ac, ?> a(Type type, Annotation[] annotations, m retrofit) {
        // TypeToken.get keeps the full declared type, so generic arguments such as a list's
        // element type reach Gson's adapter lookup.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);

    }

    @Override
    public e_2<?, aa> a(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                           m retrofit) {
        // Requests use the same adapter lookup as responses, so a type is written and read by one
        // adapter.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
