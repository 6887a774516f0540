/*
 * Fixed record of a resource's name, type, modification time and size; ClassInfoHandler keeps, per
 * name, the ResourceInfo with the largest modifiedAt.
 */
package com.zentenia.suji.clazz;

public class ResourceInfo {
    public final String name;
    public final String type;
    public final long modifiedAt;
    public final int size;

    public ResourceInfo(String name, String type, long time, int size) {
        this.name = name;
        this.type = type;
        this.modifiedAt = time;
        this.size = size;
    }

    @Override
    public String toString() {
        return "{ name = " + name + ", type = " + type + ", lastModified = " + modifiedAt + ", size = " + size + " }";
    }
}
