/*
 * Drives BetamaxSMS in MidletTest's headless emulator and checks what its screens show. The tests
 * cover settings that survive an exit and restart, Cancel and Help moving between forms, the
 * character counter and Count alert, Clear versus Clear all, the About alert, and To and the text
 * being kept across an exit.
 */
package sendSms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import org.junit.Test;

public class BetamaxSMSTest extends MidletTest {

    @Test
    public void firstStartShowsSettingsAndSavedSettingsComeBack() {
        start();
        // The arguments alternate an item index and the value for that item. Saving leaves the
        // "Send an SMS" form, from which Exit is given.
        Form sms = saveSettings(USER, "demo", COUNTRY, "32");
        midlet.commandAction(midlet.getExitCommand(), sms);
        // Unlike start, restart keeps the record store that the exited run left, so the saved
        // values must reappear in Settings.
        restart();
        midlet.commandAction(midlet.getSettingsCommand(), form("Send an SMS"));
        Form settings = form("Settings");
        assertEquals("demo", ((TextField) settings.get(USER)).getString());
        assertEquals("32", ((TextField) settings.get(COUNTRY)).getString());
    }

    @Test
    public void settingsCancelHelpAndBack() {
        start();
        Form settings = form("Settings");
        assertEquals("the PIM adds the three lookup choices", 14, settings.size());
        midlet.commandAction(midlet.getCancelCommand(), settings);
        // the store is still empty: Settings must open all the same
        midlet.commandAction(midlet.getSettingsCommand(), form("Send an SMS"));
        // This reaches Settings again after a Cancel on an empty store. Help from there opens
        // "Settings help", and Cancel on the help form goes back to Settings.
        midlet.commandAction(midlet.getHelpCommand(), form("Settings"));
        Form help = form("Settings help");
        assertTrue(((StringItem) help.get(0)).getText().indexOf("Auto select:") >= 0);
        midlet.commandAction(midlet.getCancelCommand(), help);
        form("Settings");
    }

    @Test
    public void characterCounterAndCountAlert() {
        start();
        Form sms = saveSettings();
        typeText("hello");
        // Item 1 of the SMS form is the counter. typeText notifies the form's listener, so "hello"
        // shows as 5 characters in 1 part.
        assertEquals("chars: 5 | parts: 1", ((StringItem) sms.get(1)).getText());
        midlet.commandAction(midlet.getSettingsCommand(), sms);
        // With the counter set to No, the Count command reports instead. 5 characters used and 155
        // more make 160 for one message.
        saveSettings(COUNTER, "No");
        typeText("hello");
        midlet.commandAction(midlet.getCountTextCommand(), midlet.sms);
        assertEquals("Your text is now 5 characters, you can use 155 more. You are using 1 message(s) now!",
                alert("Count").getString());
    }

    @Test
    public void clearKeepsToAndResetEmptiesBoth() {
        start();
        Form sms = saveSettings();
        midlet.recipient.setString("0612345678");
        TextField message = typeText("hello");
        // Clear text empties only the message; Clear all, below, also empties To.
        midlet.commandAction(midlet.getClearTextCommand(), sms);
        assertEquals("", message.getString());
        assertEquals("0612345678", midlet.recipient.getString());
        typeText("hello");
        midlet.commandAction(midlet.getClearAllCommand(), sms);
        assertEquals("", message.getString());
        assertEquals("", midlet.recipient.getString());
    }

    @Test
    public void aboutShowsVersionAndLogo() {
        start();
        midlet.commandAction(midlet.getAboutCommand(), form("Settings"));
        Alert about = alert("About");
        // The About alert must carry both the text and an image.
        assertEquals("v1.6.0 / 10 Oct 2009\nhttp://www.smsapp.example/BetamaxSMS.html", about.getString());
        assertNotNull(about.getImage());
    }

    @Test
    public void exitStoresToAndText() {
        start();
        Form sms = saveSettings();
        midlet.recipient.setString("0612345678");
        typeText("see you");
        // Exit with To and the text filled in; after restart both must be restored on the SMS
        // form.
        midlet.commandAction(midlet.getExitCommand(), sms);
        restart();
        form("Send an SMS");
        assertEquals("0612345678", midlet.recipient.getString());
        assertEquals("see you", ((TextField) midlet.sms.get(2)).getString());
    }
}
