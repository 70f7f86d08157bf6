// Stand-in for the host platform's boolean property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
    public BooleanProp(String name, String displayName) {
        super(name, displayName);
    }
}
