// Stand-in for the host platform's decimal property of an entity, with its scale.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {
    private final int scale;

    public DecimalProp(String name, String displayName, int scale) {
        super(name, displayName);
        this.scale = scale;
    }

    public int getScale() {
        return scale;
    }
}
