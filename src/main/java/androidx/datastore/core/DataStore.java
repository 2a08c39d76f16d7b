/*
 * Asynchronous data holder: updateData runs a transform with a Continuation, and getData returns a
 * Flow.
 */
package androidx.datastore.core;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface DataStore {

    Object updateData(Function2 transform, Continuation continuation);

    kotlinx.coroutines.flow.Flow getData();
}
