/* Stand-in for DataFixerUpper's DSL, not the real interface: the type references only. */
package com.mojang.datafixers;

public interface DSL {
    @FunctionalInterface
    interface TypeReference {
        String typeName();
    }
}
