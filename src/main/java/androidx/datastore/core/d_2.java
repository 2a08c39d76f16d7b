package androidx.datastore.core;

import kotlin.coroutines.Continuation;
import transform.StoreTransform;

public interface d_2 {

    Object a(StoreTransform storeTransform, Continuation continuation);

    kotlinx.coroutines.flow.c_2 getData();
}
