/*
 * Converts a request value into a JSON RequestBody using the Gson type adapter chosen by the
 * factory.
 */
package com.dortaria.backhome.common.network.token;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

/**
 * retrofit 转换器，处理接口携带的全局token逻辑
 */
final class ResponseGsonRequestBodyConverter<T> implements Converter<T, RequestBody> {
    /**
     * Sent as the Content-Type of every body created here.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;

    @Override
    public RequestBody convert(@NonNull T value) throws IOException {
        return toRequestBody(value);
    }

    ResponseGsonRequestBodyConverter(Gson gson, TypeAdapter<T> typeAdapter) {
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    public RequestBody toRequestBody(@NonNull T value) throws IOException {
        // create a new buffer
        Buffer buffer = new Buffer();
        OutputStreamWriter writer = new OutputStreamWriter(buffer.outputStream(), CHARSET);
        // Created through gson, so the writer follows that Gson's settings such as null
        // serialization and HTML escaping.
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        typeAdapter.write(jsonWriter, value);
        // Closing flushes the buffered OutputStreamWriter into the okio Buffer; reading the bytes
        // before this would miss data.
        jsonWriter.close();
        // readByteString drains the buffer into an immutable byte string, so the body can be
        // written more than once.
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
    }
}
