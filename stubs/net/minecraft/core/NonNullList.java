// Stand-in for Minecraft's NonNullList (a list that refuses null entries).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Objects;

public class NonNullList<E> extends java.util.AbstractList<E> {
    private final ArrayList<E> list = new ArrayList<>();

    public static <E> NonNullList<E> create() { return new NonNullList<>(); }

    @Override
    public E get(int index) { return list.get(index); }

    @Override
    public E set(int index, E element) { return list.set(index, Objects.requireNonNull(element)); }

    @Override
    public void add(int index, E element) { list.add(index, Objects.requireNonNull(element)); }

    @Override
    public E remove(int index) { return list.remove(index); }

    @Override
    public int size() { return list.size(); }
}
