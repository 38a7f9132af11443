// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils;

/** Only the type is used: BaseApplication declares a field of it and never assigns or calls it. */
public class BitmapUtils {
}
