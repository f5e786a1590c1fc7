// Stand-in for Minecraft's RegistryOps: a data format that may also name registry entries; writes through to its format.
package net.minecraft.resources;

import java.util.Map;

import com.mojang.serialization.DynamicOps;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    public RegistryOps(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T createString(String value) { return delegate.createString(value); }

    @Override
    public T createInt(int value) { return delegate.createInt(value); }

    @Override
    public T createMap(Map<String, T> entries) { return delegate.createMap(entries); }
}
