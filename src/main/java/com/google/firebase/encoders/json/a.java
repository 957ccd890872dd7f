/*
 * A single shared encoder whose encode method hands each object and its context to a static
 * JsonDataEncoderBuilder helper.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class a implements ObjectEncoder<Object> {
    /**
     * The only instance, since the constructor is private.
     */
    public static final a a = new a();

    private a() {
    }

    @Override
    public final void encode(Object obj, ObjectEncoderContext objectEncoderContext) throws IOException {
        JsonDataEncoderBuilder.access$900(obj, objectEncoderContext);
        // reached only if the call above returns
        throw null;
    }
}
