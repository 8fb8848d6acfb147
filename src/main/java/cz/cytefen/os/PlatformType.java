/*
 * The kinds of operating system that the library tells apart: Windows, where executables carry
 * suffixes and PATH is split on semicolons, and every other system.
 */
package cz.cytefen.os;

/**
 * Operating system family of the running JVM.
 */
public enum PlatformType {
    WINDOWS,
    OTHER
}
