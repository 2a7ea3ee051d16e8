// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.App: a value of type A under the kind F.
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
