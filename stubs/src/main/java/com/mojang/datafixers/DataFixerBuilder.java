/* Stand-in for DataFixerUpper's DataFixerBuilder, not the real class. */
package com.mojang.datafixers;

import java.util.Set;
import java.util.concurrent.Executor;

public class DataFixerBuilder {
    public DataFixerBuilder(int dataVersion) {
    }

    /** The fixer, with its work for each required type done ahead on the executor. */
    public DataFixer buildOptimized(Set<DSL.TypeReference> requiredTypes, Executor executor) {
        DataFixer fixer = buildUnoptimized();
        for (DSL.TypeReference type : requiredTypes) {
            executor.execute(() -> fixer.optimize(type));
        }
        return fixer;
    }

    /** The fixer, doing its work only when data is fixed. */
    public DataFixer buildUnoptimized() {
        return new DataFixer();
    }
}
