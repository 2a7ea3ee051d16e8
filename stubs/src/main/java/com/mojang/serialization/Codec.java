// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec, for JSON only: turns a JSON value into an A.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public interface Codec<A> {
    /** The value read from the JSON; throws IllegalArgumentException on bad input. */
    A decode(JsonElement json);

    /** This codec as the field "name" of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public A decode(JsonObject object) {
                if (!object.has(name)) {
                    throw new IllegalArgumentException("No key " + name + " in " + object);
                }
                return Codec.this.decode(object.get(name));
            }
        };
    }

    /** A field of a record. */
    abstract class MapCodec<A> {
        public abstract A decode(JsonObject object);

        public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
            return new RecordCodecBuilder<>(this::decode);
        }
    }
}
