package sendSms;

import static org.junit.Assert.fail;

import java.util.function.Predicate;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import site.BetamaxSite;

/** Runs BetamaxSMS in MicroEmulator's Headless host, as a phone would, and reads its screens. */
abstract class MidletTest {
    /**
     * These are indexes into the Settings form, so they must follow its item order.
     */
    static final int USER = 0, PASS = 1, CLONE = 3, HTTPS = 4, COUNTRY = 5, COUNTER = 6, MULTIPLE = 7;
    static final int LOOKUP = 11, MOBILE_ONLY = 12, AUTO_SELECT = 13;
    static BetamaxSMS midlet;
    static BetamaxSite site;
    static int httpPort;
    static int httpsPort;

    /** The website stand-in, on free loopback ports, with the accounts of stubs/accounts.txt. */
    static void startSite() throws Exception {
        // The site is started once per JVM, and port 0 takes a free port, whose number is kept for
        // the CLONE setting.
        if (site == null) {
            site = new BetamaxSite("stubs/accounts.txt");
            httpPort = site.listenHttp(0);
            httpsPort = site.listenHttps(0, "target/test-site.p12");
        }
    }

    /** A first start with the stand-in's account typed in Settings, not saved yet. */
    static void startWithAccount(String password) {
        start();
        Form settings = form("Settings");
        set(settings, USER, "demo");
        set(settings, PASS, password);
        set(settings, CLONE, "betamax.test:" + httpPort);
    }

    /** A first start: an empty record store, past the splash. */
    static void start() {
        // This ends the previous test's midlet before a new Headless run.
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
        Headless.main(new String[] {"--usesystemclassloader", "sendSms.BetamaxSMS"});
        passSplash();
    }

    /** A next start, on the record store that the last run left. */
    static void restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        passSplash();
    }

    private static void passSplash() {
        midlet = (BetamaxSMS) MIDletBridge.getCurrentMIDlet();
        ((ShowSplash) waitFor(d -> d instanceof ShowSplash)).keyPressed(0);
    }

    static Displayable waitFor(Predicate<Displayable> wanted) {
        // Screens change on other threads, so this polls every 20 ms for up to 10 s and then
        // fails.
        long end = System.currentTimeMillis() + 10000;
        Displayable shown;
        while (!wanted.test(shown = Display.getDisplay(midlet).getCurrent())) {
            if (System.currentTimeMillis() > end) {
                fail("not shown; shown is " + (shown == null ? null : shown.getTitle()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return shown;
    }

    static Form form(String title) {
        return (Form) waitFor(d -> d instanceof Form && title.equals(d.getTitle()));
    }

    static Alert alert(String title) {
        return (Alert) waitFor(d -> d instanceof Alert && title.equals(d.getTitle()));
    }

    /** Types in a text field, or picks a choice by its text, on a form. */
    static void set(Form form, int item, String value) {
        Item field = form.get(item);
        if (field instanceof TextField) {
            ((TextField) field).setString(value);
        } else {
            // Anything not a TextField is taken for a ChoiceGroup, and the cast throws otherwise.
            ChoiceGroup choice = (ChoiceGroup) field;
            for (int i = 0; i < choice.size(); i++) {
                choice.setSelectedIndex(i, choice.getString(i).equals(value));
            }
        }
    }

    /** The Settings form shown, saved with these values, leaving the "Send an SMS" form. */
    static Form saveSettings(Object... itemsAndValues) {
        Form settings = form("Settings");
        // Arguments go in pairs, item index then value, and an odd count throws on the missing
        // value.
        for (int i = 0; i < itemsAndValues.length; i += 2) {
            set(settings, (Integer) itemsAndValues[i], (String) itemsAndValues[i + 1]);
        }
        midlet.commandAction(midlet.getSaveCommand(), settings);
        return form("Send an SMS");
    }

    /** The "Send an SMS" form's text, typed as a user would, so its listener hears of it. */
    static TextField typeText(String text) {
        // The message field is the SMS form's last item.
        TextField message = (TextField) midlet.sms.get(midlet.sms.size() - 1);
        message.setString(text);
        // setString alone does not tell the form's listener, so this is called to make the counter
        // update.
        message.notifyStateChanged();
        return message;
    }

    static TextField send(String to, String text) {
        midlet.recipient.setString(to);
        TextField message = typeText(text);
        midlet.commandAction(midlet.getSendCommand(), midlet.sms);
        return message;
    }
}
