// Stand-in for the desugar runtime (com.google.devtools.build.android.desugar.runtime): printStackTrace as the
// desugared code calls it; on Java 8 it is the Throwable's own printStackTrace.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
