// Stand-in for the Mapbox map SDK (its GL renderer is a native library that cannot run on the JVM):
// only the members the app calls.
package com.mapbox.mapboxsdk.annotations;

/**
 * A marker image, named by the drawable it was made from; no bitmap is kept.
 */
public class Icon {

    private final String id;

    Icon(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Icon && id.equals(((Icon) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
