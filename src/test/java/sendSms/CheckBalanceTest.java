package sendSms;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheckBalanceTest extends MidletTest {
    private static final String BALANCE = "Your balance is:\n";

    @BeforeClass
    public static void site() throws Exception {
        startSite();
    }

    @Test
    public void balanceShowsTheAccountsBalanceAfterASend() {
        startWithAccount("secret");
        saveSettings();
        send("0612345678", "hello");
        alert("Done");
        midlet.commandAction(midlet.getBalanceCommand(), midlet.sms);
        String shown = alert("Remaining Credit").getString();
        // Only the prefix is fixed; the rest of the alert is parsed as a number and compared with
        // site.balance.
        assertEquals(BALANCE, shown.substring(0, BALANCE.length()));
        assertEquals(site.balance("demo"), Double.parseDouble(shown.substring(BALANCE.length())), 0.005);
    }

    @Test
    public void failedLoginCannotRetrieveTheBalance() {
        startWithAccount("wrong");
        saveSettings();
        midlet.commandAction(midlet.getBalanceCommand(), midlet.sms);
        assertEquals(BALANCE + "Unable to retrieve your balance at the moment, sorry!",
                alert("Remaining Credit").getString());
    }
}
