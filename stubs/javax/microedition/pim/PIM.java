/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator lacks: one contact
 * list, "Contacts", read from the text file that the JVM property pim.contacts names.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    private static final String LIST_NAME = "Contacts";

    public static PIM getInstance() {
        return new PIM();
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        return new FileContactList(System.getProperty("pim.contacts"));
    }
}
