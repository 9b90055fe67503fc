/* Stand-in for DataFixerUpper's DataFixer, not the real one: it only records the types it was optimized for. */
package com.mojang.datafixers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataFixer {
    private final Set<String> optimizedTypes = ConcurrentHashMap.newKeySet();

    void optimize(DSL.TypeReference type) {
        optimizedTypes.add(type.typeName());
    }

    public Set<String> optimizedTypes() {
        return optimizedTypes;
    }
}
