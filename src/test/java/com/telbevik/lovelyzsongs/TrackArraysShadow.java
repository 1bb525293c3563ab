package com.telbevik.lovelyzsongs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test-only: gives a screen's four track arrays the values a test sets (for instance a .m3u
 * entry on the test's own server), so no test URL goes into the shipped resources. Every other
 * array comes from the resources.
 */
@Implements(Resources.class)
public class TrackArraysShadow extends ShadowResources {
    private static final Map<Integer, String[]> arrays = new HashMap<>();

    @RealObject
    private Resources realResources;

    /** The screen's files, titles, descriptions and types arrays read these values. */
    static void set(String screen, String[] files, String[] titles, String[] descs,
                    String[] types) {
        arrays.put(id(screen, "files"), files);
        arrays.put(id(screen, "titles"), titles);
        arrays.put(id(screen, "descriptions"), descs);
        arrays.put(id(screen, "types"), types);
    }

    @Implementation
    protected String[] getStringArray(int id) {
        String[] array = arrays.get(id);
        return array != null ? array
                : reflector(ResourcesReflector.class, realResources).getStringArray(id);
    }

    static void clear() {
        arrays.clear();
    }

    private static int id(String screen, String kind) {
        try {
            return R.array.class.getField(screen + "_track_" + kind).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(screen, e);
        }
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
