/* Stand-in for the phone's address book (JSR-75 PIM): one contact. */
package javax.microedition.pim;

public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int ATTR_MOBILE = 16;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    PIMList getPIMList();
}
