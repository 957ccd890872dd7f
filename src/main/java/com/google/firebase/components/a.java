/*
 * Factory holding one object; create passes it and the container to a static Component helper and
 * returns that object.
 */
package com.google.firebase.components;

public final class a implements ComponentFactory {
    public final Object a;

    public a(Object obj) {
        this.a = obj;
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        Object obj = this.a;
        Component.access$500(obj, componentContainer);
        return obj;
    }
}
