package sendSms;

import static org.junit.Assert.assertEquals;

import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;

public class SendViaStreamTest extends MidletTest {

    @BeforeClass
    public static void site() throws Exception {
        startSite();
    }

    /**
     * The site and its delivered list are shared by all tests, so each test compares only the
     * entries added after its own starting count.
     */
    private static List<String> newlyDelivered(int before) {
        return site.delivered.subList(before, site.delivered.size());
    }

    @Test
    public void sendAddsCountryCodeStripsAccentsAndClearsText() {
        startWithAccount("secret");
        saveSettings();
        int before = site.delivered.size();
        // "0612345678" must arrive as "+31612345678", with the leading 0 replaced by the country
        // code. The accented é, ï and Ë must arrive as e, i and E.
        TextField message = send("0612345678", "Caf\u00e9 na\u00efve \u00cbl");
        alert("Done");
        assertEquals(" -> +31612345678: Cafe naive El", newlyDelivered(before).get(0));
        // After a successful send the text field is emptied; the test waits until it is.
        waitFor(d -> message.getString().isEmpty());
    }

    @Test
    public void longTextGoesInPartsOverHttps() {
        startWithAccount("secret");
        saveSettings(MULTIPLE, "Yes", HTTPS, "Yes", CLONE, "betamax.test:" + httpsPort);
        int before = site.delivered.size();
        // 160 'a' plus "bbb" make 163 characters. With multiple parts on, the first part holds
        // exactly 160 and the second the remaining 3.
        String first = new String(new char[160]).replace('\0', 'a');
        send("+31612345678", first + "bbb");
        alert("Done");
        assertEquals(2, newlyDelivered(before).size());
        assertEquals(" -> +31612345678: " + first, newlyDelivered(before).get(0));
        assertEquals(" -> +31612345678: bbb", newlyDelivered(before).get(1));
    }

    @Test
    public void reservedCharactersInUsernameAndPasswordReachTheSite() {
        // The password holds '+', '&' and a space, all of which carry meaning in a query string.
        // The delivery below shows that they reached the site intact for user "jo".
        startWithAccount("a+b&c d");
        set(form("Settings"), USER, "jo");
        saveSettings();
        int before = site.delivered.size();
        send("0612345678", "hello");
        alert("Done");
        assertEquals(" -> +31612345678: hello", newlyDelivered(before).get(0));
    }

    @Test
    public void refusedSendShowsDescriptionAndKeepsText() {
        startWithAccount("wrong");
        saveSettings();
        TextField message = send("0612345678", "hello");
        // The site's description is shown with the part number, here 1 of 1, and the typed text is
        // kept for another try.
        assertEquals("Wrong username or password in part 1/1!", alert("failure").getString());
        assertEquals("hello", message.getString());
    }

    @Test
    public void checksShowTheirAlertAndSendNothing() {
        int before = site.delivered.size();
        start();
        // Cancelling Settings on a first start leaves no username, so this send stops at the
        // username check.
        midlet.commandAction(midlet.getCancelCommand(), form("Settings"));
        send("0612345678", "hello");
        error("Username undefined.\nSee setings page.");
        startWithAccount("secret");
        saveSettings();
        send("", "hello");
        error("To number is empty!");
        send("0612345678", " ");
        error("Message text is empty!");
        // None of the three refused sends reached the site.
        assertEquals(before, site.delivered.size());
    }

    private static void error(String text) {
        waitFor(d -> d instanceof Alert && text.equals(((Alert) d).getString()));
    }

    @Test
    public void itWorksSendsPlatformAndCommentAndKeepsText() {
        startWithAccount("secret");
        saveSettings();
        int before = site.delivered.size();
        TextField message = typeText("my own text");
        midlet.commandAction(midlet.getSendOwner(), midlet.sms);
        // getSendOwner opens a "Send" form whose item 1 takes the user's comment.
        Form info = form("Send");
        set(info, 1, "works");
        midlet.commandAction(midlet.getSendCommand(), info);
        alert("Done");
        waitFor(d -> d == midlet.sms);
        // The message goes to a fixed number and holds the platform property, two null values and
        // the comment. The user's own text on the SMS form is left as it was.
        assertEquals(" -> +31600000000: " + System.getProperty("microedition.platform") + " - null - null - works",
                newlyDelivered(before).get(0));
        assertEquals("my own text", message.getString());
    }
}
