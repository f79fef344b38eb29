// Stand-in for the host platform's kd.bos API: the type of a stored entity (a bill or base data). An unset
// field of its form reads the default of the field's kind in the form metadata.
package kd.bos.entity;

import kd.bos.mvc.FormMetadata;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** A text field reads empty text, a check box false, a bill status field A (saved). */
    @Override
    public Object getDefaultValue(String field) {
        String kind = FormMetadata.lookup(getName(), "fields", field);
        if ("text".equals(kind)) {
            return "";
        }
        if ("checkbox".equals(kind)) {
            return Boolean.FALSE;
        }
        return "billstatus".equals(kind) ? "A" : super.getDefaultValue(field);
    }
}
