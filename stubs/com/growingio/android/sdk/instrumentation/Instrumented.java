// Stand-in for GrowingIO's analytics SDK (not served): the marker its bytecode instrumentation
// leaves on instrumented classes and methods. It carries no behaviour.
package com.growingio.android.sdk.instrumentation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Instrumented {
}
