/*
 * Sends a text as one or more HTTP requests on its own thread, in 160-character parts, each
 * URL-encoded and appended to a base URL. run shows a progress form, opens one connection per
 * part, reads the whole reply into a buffer and classifies it. A connection exception or an
 * unrecognised reply shows an error alert and skips the remaining parts. The static helpers pull
 * the resultstring and description elements out of a reply by plain string search. When every part
 * passes, a short alert is shown and the parent's text is cleared.
 */
package sendSms;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.pki.CertificateException;

/**
 * This class sends an SMS.
 */
public class SendViaStream extends Thread {
    private String url;
    /**
     * Remaining unsent text; run shortens it as parts go out, so an instance sends its text only
     * once.
     */
    private String data;
    private BetamaxSMS parent;
    private Display display;
    private Form sending;
    private Ticker waitTicker;
    /**
     * 1-based index of the part now being sent, used in progress lines and alerts.
     */
    private int part;
    /**
     * Number of parts, starting at 1 and recomputed in run for text over 160 characters.
     */
    private int total;

    public SendViaStream(BetamaxSMS parentMidlet, String url, String data) {
        this.url = url;
        this.parent = parentMidlet;
        this.data = data;
        this.part = 0;
        this.total = 1;
        this.display = Display.getDisplay(this.parent);
    }

    /**
     * Runs on this thread, so the connection work stays off the caller; the form and alerts are
     * handed to the Display.
     */
    public void run() {
        HttpConnection c = null;
        InputStream s = null;
        StringBuffer b = new StringBuffer();
        boolean abort = false;

        this.sending = new Form("Sending SMS");
        this.sending.setTicker(this.getWaitTicker());
        this.display.setCurrent(this.sending);

        // Get number of total parts
        if (this.data.length() > 160) {
            // Ceiling division by 160, so any remainder counts as one more part: 161 characters
            // gives (159 + 161) / 160 = 2 parts, 320 still gives 2 and 321 gives 3. This runs only when the
            // text is longer than 160, so exactly 160 characters stays at the default of 1.
            this.total = (159 + this.data.length()) / 160;
        }

        String partToSend = "";

        // Each pass takes at most 160 characters off the front of data, so the loop ends once data
        // is empty.
        while (this.data.length() > 0) {
            // Exactly 160 characters takes the else branch, which leaves an empty remainder and
            // also ends the loop.
            if (this.data.length() < 160) {
                partToSend = BetamaxSMS.urlEncode(this.data);
                this.data = "";
            } else {
                partToSend = BetamaxSMS.urlEncode(this.data.substring(0, 160));
                this.data = this.data.substring(160);
            }

            this.part++;
            // Cleared so a reply is classified only on this part's bytes.
            b.setLength(0);

            try {
                int w = 0; // set once the first response byte has arrived
                // The encoded part is appended directly to url, so url is expected to end where
                // the text parameter's value begins.
                c = (HttpConnection) Connector.open(this.url + partToSend);
                this.sending.append("Sending part " + this.part + " of " + this.total + ".");
                // Shows only the part of the URL before the first '?', leaving out the query and
                // the text.
                this.sending.append("Contacting " + this.url.substring(0, this.url.indexOf('?')));
                s = c.openInputStream();
                this.sending.append("\nWaiting for response");
                int ch;
                // Reads one byte at a time until end of stream and casts each to a char, so
                // multi-byte characters are not decoded.
                while ((ch = s.read()) != -1) {
                    if (w == 0) {
                        this.sending.append("\nReading response");
                        w = 1;
                    }
                    b.append((char) ch);
                }
            } catch (ConnectionNotFoundException ex) {
                sendAlert("Part " + this.part + " failed", AlertType.ERROR, "Connection failed while sending SMS. Check Betamax clone on settings page.\nError: " + ex.getMessage(), Alert.FOREVER);
                abort = true;
            } catch (CertificateException ex) {
                String m = "SSL certificate error.";
                byte x = ex.getReason();
                // Only these four reason codes add the root certificate hint; the numeric code is
                // appended for all.
                if (x == CertificateException.ROOT_CA_EXPIRED || x == CertificateException.UNRECOGNIZED_ISSUER ||
                        x == CertificateException.VERIFICATION_FAILED || x == CertificateException.UNAUTHORIZED_INTERMEDIATE_CA) {
                    m = m.concat(" Please install the proper root certificte. Probably http://www.geotrust.com/resources/root_certificates/certificates/Equifax_Secure_Certificate_Authority_DER.cer");
                }
                m = m.concat("\nReason code: " + x);
                sendAlert("Sending part " + this.part + " failed", AlertType.ERROR, m, Alert.FOREVER);
                abort = true;
            } catch (SecurityException ex) {
                sendAlert("Part " + this.part + " failed", AlertType.ERROR, "Security problem: " + ex.getMessage(), Alert.FOREVER);
                abort = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                sendAlert("Part " + this.part + " failed", AlertType.ERROR, "Unknown IO error occurred while sending SMS. Please report the following line.\n" + ex.toString(), Alert.FOREVER);
                abort = true;
            } finally {
                // Runs for both success and failure, so the streams are closed before any early
                // return.
                this.sending.append("\nDone sending part " + this.part + " of " + this.total + ".\nClosing connection");
                try {
                    if (s != null) {
                        s.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                } catch (IOException ex) {
                }
                // The return sits after the close calls, so a failed part still releases its
                // connection before the thread ends.
                if (abort) {
                    return;
                }
            }

            // Case-insensitive match on "succes" accepts both "success" and "successful"; a reply
            // whose resultstring is "failure" with description "error" is also counted as sent,
            // and any other reply shows an alert and stops.
            if (b.toString().toLowerCase().indexOf("succes") >= 0) {
                this.sending.append("Part " + this.part + " succesfully sent.");
            } else if (SendViaStream.getResultstring(b.toString()).equals("failure") &&
                    SendViaStream.getDescription(b.toString()).equals("error")) {
                this.sending.append("Part " + this.part + " sent.");
            } else {
                sendAlert(SendViaStream.getResultstring(b.toString()), AlertType.ERROR,
                        SendViaStream.getDescription(b.toString()) + " in part " +
                        this.part + "/" + this.total + "!", Alert.FOREVER);
                return;
            }
        }
        // A 1000 ms timeout dismisses this alert by itself, unlike the error alerts that use
        // Alert.FOREVER.
        sendAlert("Done", null, "Sending complete.", 1000);
        this.parent.clearText();
    }

    /**
     * Wraps Thread.sleep so an interrupt is swallowed and the wait just ends early.
     */
    public void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Show an alert
     */
    public void sendAlert(String title, AlertType type, String text, int timeout) {
        Alert a = new Alert(title);

        if (type != null) {
            a.setType(type);
        }
        a.setString(text);
        a.setTimeout(timeout);
        // After the alert closes, the display moves to the parent's sms screen rather than back to
        // the progress form.
        this.display.setCurrent(a, this.parent.sms);
    }

    /**
     * Creates the ticker on first use and reuses that same instance afterwards.
     */
    public Ticker getWaitTicker() {
        if (this.waitTicker == null) {
            this.waitTicker = new Ticker("please wait");
        }
        return this.waitTicker;
    }

    /**
     * Action to be performed when command is activated
     */
    public void commandAction(Command command, Displayable displayable) {
    }

    /** *** Utility functions for parsing XML **** */
    public static String getResultstring(String response) {
        // Searching for the end tag from start pairs it with this opening tag; a missing tag on
        // either side gives "Unknown Error".
        int start = response.indexOf("<resultstring>");
        if (start < 0) {
            return "Unknown Error";
        }
        int end = response.indexOf("</resultstring>", start);
        if (end < 0) {
            return "Unknown Error";
        }
        // 14 is the length of "<resultstring>", so the substring starts just after it.
        return response.substring(start + 14, end);
    }

    /**
     * Falls back to the whole reply with tags removed, so an HTML error page still gives readable
     * text.
     */
    public static String getDescription(String response) {
        int start = response.indexOf("<description>");
        if (start < 0) {
            return SendViaStream.stripHTMLtags(response);
        }
        int end = response.indexOf("</description>", start);
        if (end < 0) {
            return SendViaStream.stripHTMLtags(response);
        }
        // 13 is the length of "<description>".
        return response.substring(start + 13, end);
    }

    /**
     * Removes each tag from the first '<' to the next '>' and stops, returning what is left, at a
     * '<' that has no closing '>'.
     */
    public static String stripHTMLtags(String source) {
        String q = source;
        int i, j;
        String c = new String();
        while ((i = q.indexOf('<')) >= 0) {
            j = q.indexOf('>', i);
            if (j < 0) {
                return q;
            }
            // Only the exact tags p and br, in any case, become a newline; other tags vanish. For
            // "a<p>b", i is 1 and j is 3, so the result is "a\nb".
            if (((j - i == 2) && q.substring(i + 1, j).toLowerCase().equals("p")) ||
                    ((j - i == 3) && q.substring(i + 1, j).toLowerCase().equals("br"))) {
                c = "\n";
            }
            ++j;
            if (j > q.length()) {
                q = q.concat(" ");
            }
            if (i > 0) {
                q = q.substring(0, i) + c + q.substring(j);
            } else {
                q = c + q.substring(j);
            }
            // Reset so the newline is used only for the tag that produced it.
            c = new String();
        }
        return q;
    }
}
