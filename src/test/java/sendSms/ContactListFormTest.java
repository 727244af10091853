/*
 * Checks the contact lookup against the stub address book read from contacts.txt. A matching hint
 * lists numbers with mobiles first, and picking one fills To without spaces or dashes. Mobile-only
 * with auto select puts a single hit straight into To. No match ends the list with a message row
 * that leads back to the SMS form.
 */
package sendSms;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class ContactListFormTest extends MidletTest {

    @BeforeClass
    public static void contacts() throws Exception {
        // The stub PIM reads the file that this property names each time the list opens, so the
        // property is set before any test runs.
        System.setProperty("pim.contacts",
                Paths.get(ContactListFormTest.class.getResource("/contacts.txt").toURI()).toString());
    }

    private static void lookup(String hint, String mobileOnly, String autoSelect) {
        start();
        saveSettings(LOOKUP, "Yes", MOBILE_ONLY, mobileOnly, AUTO_SELECT, autoSelect);
        midlet.recipient.setString(hint);
        midlet.commandAction(midlet.getContactListCommand(), midlet.sms);
    }

    private static List contacts(String ticker) {
        // The ticker tells the two outcomes apart: "pick one" when there are hits, "search failed"
        // when there are none.
        return (List) waitFor(d -> d instanceof List && d.getTicker().getString().equals(ticker));
    }

    @Test
    public void listsMatchingNumbersMobilesFirstAndPicksOne() {
        lookup("anna", "No", "No");
        List list = contacts("pick one");
        assertEquals(3, list.size());
        assertEquals("Anna de Vries: +31 6 1234 5678", list.getString(0));
        assertEquals("Anna de Vries: 020-555 1234", list.getString(1));
        assertEquals("Hanna Smit: 06-111 222", list.getString(2));
        list.setSelectedIndex(1, true);
        ((ContactListForm) list).commandAction(List.SELECT_COMMAND, list);
        form("Send an SMS");
        // "020-555 1234" arrives in To as "0205551234": the spaces and dashes of the picked number
        // are dropped.
        assertEquals("0205551234", midlet.recipient.getString());
    }

    @Test
    public void onlyMobileNumbersAndAutoSelectOfASingleHit() {
        lookup("vries", "Yes", "Yes");
        waitFor(d -> d == midlet.sms && midlet.recipient.getString().equals("+31612345678"));
    }

    @Test
    public void noMatchSaysSoAndPickingThatRowGoesBack() {
        lookup("zzz", "No", "No");
        List list = contacts("search failed");
        assertEquals("No items matching 'zzz'", list.getString(list.size() - 1));
        list.setSelectedIndex(list.size() - 1, true);
        ((ContactListForm) list).commandAction(List.SELECT_COMMAND, list);
        form("Send an SMS");
    }
}
