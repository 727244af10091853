/* Stand-in for the phone's address book (JSR-75 PIM): its error. */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
