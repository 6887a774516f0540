/*
 * Serves as a map key naming a class together with its class loader, holding the loader only
 * through a WeakReference. The hash is fixed at construction, and equals compares names plus
 * loader identity. A null loader is treated as the bootstrap loader and handled by its own flag.
 */
package com.zentenia.suji;

import java.lang.ref.WeakReference;

/**
 * name and classLoader info
 * use this on Map key
 */
public class NameAndLoader {
  public final String name;
  private final WeakReference<ClassLoader> loaderRef;
  public final boolean isBootClassLoader; // Bootstrap ClassLoader

  private final int hash;

  public NameAndLoader(String className, ClassLoader cl) {
    // The name is normalized by SujiUtil.toInternalName, as the static toString does, so both
    // render the same form.
    this.name = SujiUtil.toInternalName(className);
    this.loaderRef = new WeakReference<>(cl);
    this.isBootClassLoader = (cl == null);

    // The loader's hash is taken while the loader is still strongly held, so the key's hash stays
    // stable after the loader is collected.
    int h = 17;
    h = 31 * h + this.name.hashCode();
    h = 31 * h + ((cl == null) ? 0 : cl.hashCode());
    this.hash = h;
  }

  public NameAndLoader(Class<?> c) {
    this(c.getName(), c.getClassLoader());
  }

  @Override
  public int hashCode() {
    return this.hash;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof NameAndLoader) {
      final NameAndLoader o1 = (NameAndLoader) o;
      // Loaders are compared by identity, and two bootstrap keys match on the name alone.
      return this.name.equals(o1.name)
          && this.isBootClassLoader == o1.isBootClassLoader
          && (this.isBootClassLoader ||
          (this.loaderRef.get() == o1.loaderRef.get()));
    } else {
      return false;
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('(').append(this.name).append(" by ");


    if (this.isBootClassLoader) {
      sb.append("BootClassLoader");
    }
    else if (this.loaderRef == null || this.loaderRef.get() == null) {
      sb.append("null");
    } else {
      ClassLoader loader = this.loaderRef.get();
      sb.append(loader.getClass().getName())
          .append('@')
          .append(Integer.toHexString(System.identityHashCode(loader)));
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Formats a Class in the same layout as the instance toString without building a key.
   */
  public static String toString(Class<?> clazz) {
    ClassLoader loader = clazz.getClassLoader();
    StringBuilder sb = new StringBuilder();
    sb.append('(').append(SujiUtil.toInternalName(clazz.getName())).append(" by ");
    if (loader == null) {
      sb.append("BootClassLoader");
    } else {
      sb.append(loader.getClass().getName())
          .append('@')
          .append(Integer.toHexString(System.identityHashCode(loader)));
    }
    sb.append(')');
    return sb.toString();
  }

  /**
   * Returns false only when a non-bootstrap loader has been collected.
   */
  public boolean isValid() {
    if (this.isBootClassLoader || this.loaderRef == null) return true;
    return this.loaderRef.get() != null;
  }

  /**
   * Returns null both for the bootstrap loader and for a collected loader.
   */
  public ClassLoader getLoader() {
    return (this.loaderRef == null) ? null : this.loaderRef.get();
  }

}
