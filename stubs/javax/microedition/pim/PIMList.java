/* Stand-in for the phone's address book (JSR-75 PIM): a list of its items. */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    String getFieldLabel(int field);

    boolean isSupportedAttribute(int field, int attribute);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close() throws PIMException;
}
