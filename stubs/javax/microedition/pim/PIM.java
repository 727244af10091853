/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator lacks: one contact
 * list, "Contacts", read from the text file that the JVM property pim.contacts names. Opening it
 * takes OPEN_MILLIS, as on a phone: ContactListForm starts reading before it is shown, and an
 * instant auto-select could go back to the SMS form before the list came up.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    private static final String LIST_NAME = "Contacts";
    private static final long OPEN_MILLIS = 200;

    public static PIM getInstance() {
        return new PIM();
    }

    public String[] listPIMLists(int pimListType) {
        return pimListType == CONTACT_LIST ? new String[] {LIST_NAME} : new String[0];
    }

    /**
     * The mode is ignored here, while JSR-75 throws IllegalArgumentException for a bad type or
     * mode.
     */
    public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
        if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
            throw new PIMException("No such list: " + name);
        }
        try {
            Thread.sleep(OPEN_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new FileContactList(System.getProperty("pim.contacts"));
    }
}
