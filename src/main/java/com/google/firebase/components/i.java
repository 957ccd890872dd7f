/*
 * Provider holding one registrar; get passes it to a static ComponentRuntime.Builder helper and
 * then returns that same registrar.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

public final class i implements Provider {
    public final ComponentRegistrar a;

    public i(ComponentRegistrar componentRegistrar) {
        this.a = componentRegistrar;
    }

    @Override
    public final Object get() {
        ComponentRegistrar registrar = this.a;
        ComponentRuntime.Builder.access$500(registrar);
        return registrar;
    }
}
