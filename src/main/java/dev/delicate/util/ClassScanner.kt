/*
 * Finds each concrete class under a package that can be assigned to a given type, and returns one
 * instance of each, made through its no-argument constructor. scanPackage asks the class loader
 * for every location of the package path. It sends directories to scanDirectory and jars to
 * scanJar, and both pass class names to instantiateMatching, which appends to one shared list.
 */
package dev.delicate.util

import dev.delicate.DelicateMod
import java.io.File
import java.lang.reflect.Modifier
import java.net.JarURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.jar.JarEntry
import java.util.jar.JarFile

object ClassScanner {
    fun <T : Any> scanPackage(pkg: String, type: Class<T>): List<T> {
        val instances = mutableListOf<T>()
        val packagePath = pkg.replace('.', '/')
        // getResources can return several URLs, such as a directory and a jar, and each one is
        // scanned so that a package split across them is fully collected.
        val resources = ClassScanner::class.java.classLoader.getResources(packagePath)
        for (resource in resources.toList()) {
            when (resource.protocol) {
                "file" -> scanDirectory(File(resource.toURI()), pkg, type, instances)
                "jar" -> scanJar(resource, packagePath, type, instances)
                else -> DelicateMod.logger.warn("[ClassScanner] Unsupported resource protocol '${resource.protocol}' for $resource")
            }
        }
        // An empty result only logs a warning, and the caller still gets an empty list.
        if (instances.isEmpty()) {
            DelicateMod.logger.warn("[ClassScanner] Found no ${type.simpleName} classes under $pkg")
        }
        return instances
    }

    private fun <T : Any> scanDirectory(directory: File, pkg: String, type: Class<T>, instances: MutableList<T>) {
        if (!directory.exists()) return
        // walkTopDown recurses, so subpackages are included, and a/B.class found under pkg becomes
        // pkg.a.B.
        directory.walkTopDown()
            .filter { it.isClassFile() }
            .map { it.relativeTo(directory).path.replace(File.separatorChar, '.').removeSuffix(".class") }
            .forEach { instantiateMatching("$pkg.$it", type, instances) }
    }

    private fun <T : Any> scanJar(resource: URL, packagePath: String, type: Class<T>, instances: MutableList<T>) {
        try {
            openJar(resource).use { jar ->
                jar.entries().toList()
                    .filter { it.isMatchingEntry(packagePath) }
                    .forEach { entry ->
                        val className = entry.name.replace('/', '.').removeSuffix(".class")
                        instantiateMatching(className, type, instances)
                    }
            }
        } catch (throwable: Throwable) {
            // Any failure is logged and scanning stops for this jar, but instances already added
            // stay in the list.
            DelicateMod.logger.error("[ClassScanner] Failed to scan jar at $resource", throwable)
        }
    }

    private fun openJar(resource: URL): JarFile {
        val connection = resource.openConnection()
        if (connection is JarURLConnection) {
            // Request an uncached handle; it is closed after scanning.
            connection.useCaches = false
            return connection.jarFile
        }
        // A URL such as file:/mods/x.jar!/dev/delicate becomes /mods/x.jar, and decoding turns
        // escapes like %20 back into characters.
        val fileName = URLDecoder.decode(resource.path, Charsets.UTF_8)
            .removePrefix("file:")
            .substringBefore("!")
        return JarFile(fileName)
    }

    private fun <T : Any> instantiateMatching(className: String, type: Class<T>, instances: MutableList<T>) {
        try {
            // forName initializes the class, so its static initializers run even when the class
            // does not match.
            val clazz = Class.forName(className)
            if (type.isAssignableFrom(clazz) && !clazz.isInterface && !Modifier.isAbstract(clazz.modifiers)) {
                instances.add(clazz.getDeclaredConstructor().newInstance() as T)
            }
        } catch (throwable: Throwable) {
            DelicateMod.logger.warn("[ClassScanner] Failed to instantiate $className: ${throwable.message}")
        }
    }

    /**
     * Names with '$' are nested or anonymous classes and are skipped, both here and in jars.
     */
    private fun File.isClassFile() = isFile && extension == "class" && !name.contains('$')

    private fun JarEntry.isMatchingEntry(packagePath: String) =
        name.startsWith(packagePath) && name.endsWith(".class") && !name.contains('$')
}
