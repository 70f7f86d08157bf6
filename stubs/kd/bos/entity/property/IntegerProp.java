// Stand-in for the host platform's integer property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class IntegerProp extends DynamicProperty {
    public IntegerProp(String name, String displayName) {
        super(name, displayName);
    }
}
