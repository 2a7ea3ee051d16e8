// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.Products: grouped record fields, turned into the record by apply.
package com.mojang.datafixers;

import java.util.function.Function;

import com.mojang.datafixers.kinds.App;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public interface Products {
    final class P1<F, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) {
            this.t1 = t1;
        }

        /** The record made from the one field. */
        @SuppressWarnings("unchecked")
        public <O, R> App<RecordCodecBuilder.Mu<O>, R> apply(RecordCodecBuilder.Instance<O> instance, Function<T1, R> function) {
            RecordCodecBuilder<O, T1> field = (RecordCodecBuilder<O, T1>) (Object) t1;
            return field.map(function);
        }
    }
}
