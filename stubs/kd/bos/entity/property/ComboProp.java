// Stand-in for the host platform's combo (drop-down list) property of an entity, with its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String displayName, List<ValueMapItem> comboItems) {
        super(name, displayName);
        this.comboItems = comboItems == null ? new ArrayList<>() : comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
