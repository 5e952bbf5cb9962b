/*
 * Lists device kinds with numeric ids and maps an id back to its constant through a SparseArray
 * that the static initializer fills once, after all constants exist.
 */
package camera.protocol;

import android.util.SparseArray;

import java.util.EnumSet;

public enum DeviceType {
    None(0),
    Smartware(1);
    
    private static SparseArray<DeviceType> idMap;
    int id;

    public int getId() {
        return this.id;
    }

    private DeviceType(int i) {
        this.id = i;
    }

    static {
        idMap = new SparseArray<>();
        for (DeviceType deviceType : EnumSet.allOf(DeviceType.class)) {
            idMap.put(deviceType.getId(), deviceType);
        }
    }

    /**
     * Returns null for an id that has no constant, such as 2.
     */
    public static DeviceType fromId(int id) {
        return idMap.get(id);
    }
}
