// Stand-in for Blaze3D's desktop helpers: opening a link or folder only records and prints it.
package com.mojang.blaze3d;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Blaze3D {
    /** What was handed to the desktop to open, in order. */
    public static final List<String> opened = new ArrayList<>();

    private Blaze3D() {}

    public static void openUri(URI uri) {
        opened.add(uri.toString());
        System.out.println("[open] " + uri);
    }

    public static void openPath(Path path) {
        opened.add(path.toString());
        System.out.println("[open] " + path);
    }
}
