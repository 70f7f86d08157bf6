// Stand-in for the host platform's date-time property of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String displayName) {
        super(name, displayName);
    }
}
