// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.K1: marks a kind.
package com.mojang.datafixers.kinds;

public interface K1 {
}
