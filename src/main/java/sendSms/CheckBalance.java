/*
 * Fetches the account's remaining credit over HTTP on a background thread and shows it in an
 * alert. run() logs in with the transformed credentials, and a refresh tag in the reply counts as
 * success. It then loads the menu page and cuts the balance out of that HTML. htmlReq() keeps the
 * session cookie from the first response in mSession and sends it on each later request, so the
 * login request must come before the menu request. Every request replaces the progress form, and
 * any failure ends in an error alert.
 */
package sendSms;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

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

public class CheckBalance extends Thread {
    
    /**
     * Owning MIDlet; it supplies the Display and the screen (parent.sms) that alerts return to.
     */
    private BetamaxSMS parent;
    private String   url;
    /**
     * Username and password as rewritten by encr(); the login URL carries these rewritten values,
     * not the typed text.
     */
    private String   user;
    private String   pass;
    private Display  display;
    private Form sending;
    private Ticker waitTicker;
    
    private String   zerothUrl = "/clx/index.php?part=logoff";
    private String   firstUrl = "/clx/index.php?part=plogin&username=";
    private String   secondUrl = "/clx/index.php?part=menu&justloggedin=true";
    /**
     * Default message shown unless a balance is parsed; run() overwrites it only on a successful
     * parse.
     */
    private String balanceString = "Unable to retrieve your balance at the moment, sorry!";
    /**
     * Session cookies as "name=value" strings, with the attributes after the first ';' dropped;
     * filled once from the first response that sets them.
     */
    private Vector mSession;
    
    /**
     * Builds all three absolute URLs here. The login URL gets the url-encoded transformed
     * credentials, so the caller must not reuse these fields as relative paths.
     */
    public CheckBalance(BetamaxSMS parent, String url, String username, String password) {
        this.parent = parent;
        this.url = url;
        this.user = encr(username);
        this.pass = encr(password);
        zerothUrl = (url + zerothUrl);
        firstUrl = (url + firstUrl + BetamaxSMS.urlEncode(user) + "&password=" + BetamaxSMS.urlEncode(pass));
        secondUrl = (url + secondUrl);
        mSession = new Vector();
        display = Display.getDisplay(this.parent);
        System.out.println("\nBalanceThread Created!\n" + secondUrl);
    }
    
    /**
     * Shifts digits and ASCII letters while leaving every other character unchanged, e.g. 'a'
     * becomes 'n' and '7' becomes '2'. Applying it twice returns the input.
     */
    public String encr(String input){
        // not real encryption: rot5 on digits, rot13 on letters
        String output = "";
        for (int i = 0; i < input.length(); i++) {
            char temp = input.charAt(i);
            // The bounds '/'..':' , '@'..'[' and '`'..'{' are exclusive, so they select exactly
            // '0'-'9', 'A'-'Z' and 'a'-'z'.
            if ((temp > '/') && (temp < ':') ) {
                temp = (char) (temp-'0');
                temp = (char) ((temp + 5) % 10);
                temp = (char) (temp + '0');
            } else if ((temp > '@') && (temp < '[')) {
                temp = (char) (temp-'A');
                temp = (char) ((temp + 13) % 26);
                temp = (char) (temp + 'A');
            } else if ((temp > '`') && (temp < '{') ) {
                temp = (char) (temp-'a');
                temp = (char) ((temp + 13) % 26);
                temp = (char) (temp + 'a');
            }
            output = output + temp;
        }
        return output;
    }
    
    public void run() {
       // A null reply means htmlReq already showed an error alert. The balance alert still
       // follows, carrying the default message.
       String logIn = htmlReq(firstUrl);
       String loggedIn = "";
       if (logIn != null) {
           // The server answers a good login with a meta refresh page, so the presence of that
           // attribute is the only success test used.
           if (logIn.toLowerCase().indexOf("http-equiv=\"refresh\"") >= 0) {
               // sending here is the form created by the login request; the next htmlReq call
               // replaces it.
               sending.append("Logged in!");
               loggedIn = htmlReq(secondUrl);
               loggedIn = getBalanceFromReply(loggedIn);
               if (loggedIn != null) {
                   balanceString = loggedIn;
               }
           }
       }
       // Runs on every path, so the user always gets one final alert, with either the parsed
       // number or the default text.
       sendAlert("Remaining Credit", null, "Your balance is:\n" + balanceString, Alert.FOREVER);
        
    }
    
    //rather than doing xml parsing all over the place 
    //just use a simple heuristic and read the number at the end of the balanceid element
    public String getBalanceFromReply(String reply) {
        // Any exception, including a null reply or a match fewer than 40 characters from the end,
        // is caught and yields null.
        String balance = null;
        try {
            int balancefound = reply.indexOf("balanceid");
            if (balancefound > 0) {
                reply = reply.substring(balancefound, balancefound+40);
                reply = reply.substring(0, reply.indexOf("</"));
                // Starts four characters from the end, skipping the assumed ".dd" fraction, then
                // walks back over integer digits. Example: "balanceid\">12.50" has length 16;
                // index 12 '2' and 11 '1' are digits, 10 '>' stops with i=6, i-- gives 5, and
                // substring(11) is "12.50", returned as "12.5".
                int i = 4;
                char read = reply.charAt(reply.length()-i);
                while (read > '/' && read < ':' && (i < reply.length())) {
                    i++;
                    read = reply.charAt(reply.length()-i);
                }
                i--;
                reply = reply.substring(reply.length()-i);
                balance = Double.parseDouble(reply) + "";
            }
        } catch (Exception e) {
            balance = null;
            e.printStackTrace();
        }
        return balance;
    }
    
  public String htmlReq(String loc) {
     HttpConnection c = null;
     InputStream s = null;
     StringBuffer b= new StringBuffer();
     boolean abort = false;
    
    // A fresh progress form is shown for every request, with the shared wait ticker.
    sending = new Form("Remaining Credit");
    sending.setTicker(getWaitTicker());
    display.setCurrent(sending);
    try
    {
        int w=0;
        c = (HttpConnection)Connector.open(loc);
        // The logoff URL is requested with no cookie handling at all.
        if (!loc.equals(zerothUrl)) {
            if (mSession.size() > 0) {
                for (int i = 0; i < mSession.size(); i++) {
                    c.setRequestProperty("cookie",(String) mSession.elementAt(i));
                }
            } else {
                // Reading header fields makes the HttpConnection send the request. The cookie from
                // this first response is kept and then sent on later calls.
                for (int k = 0; (c.getHeaderField(k) != null); k++) {
                    if (c.getHeaderFieldKey(k).toLowerCase().equals("set-cookie")) {
                        if (  c.getHeaderField(k).toLowerCase().indexOf("phpsessid") >= 0) {
                            String cookie = c.getHeaderField(k);
                            int semicolon = 0;
                            semicolon = cookie.indexOf(';');
                            // Keeps only "PHPSESSID=value", dropping path and expiry attributes; a
                            // header with no ';' would throw here.
                            cookie = cookie.substring(0, semicolon);
                            mSession.addElement(cookie);
                        }
                    }
                }
            }
        }

        sending.append("Contacting "+url);

        s = c.openInputStream();
        sending.append("\nWaiting for response");

        int ch;
        // Each byte becomes one char with no charset decoding, which is enough for the ASCII
        // markers searched later.
        while ((ch=s.read())!=-1)
        {
            if (w==0) {
                sending.append("\nReading response");
                w=1;
            }
            b.append((char)ch);
        }
    }catch (ConnectionNotFoundException ex) {
        sendAlert("Checking Balance Failed", AlertType.ERROR,
                "Connection failed while checking balance. Check Betamax clone on settings page.\nError: "+ ex.getMessage(),
                Alert.FOREVER);
        abort = true;
    }catch(CertificateException ex) {
        String m="SSL certificate error.";
        byte x=ex.getReason();
        // These four reason codes mean the certificate chain could not be validated, so a hint
        // about installing a root certificate is added.
        if(x==CertificateException.ROOT_CA_EXPIRED ||
                x==CertificateException.UNRECOGNIZED_ISSUER ||
                x==CertificateException.VERIFICATION_FAILED ||
                x==CertificateException.UNAUTHORIZED_INTERMEDIATE_CA) {
            m=m.concat(" Please install the proper root certificate. Probably http://www.rapidssl.com/cps/rapidssl_01.cer");
        }
        m=m.concat("\nReason code: "+x);
        sendAlert("Checking balance failed", AlertType.ERROR,m, Alert.FOREVER);
        abort=true;
    }catch(SecurityException ex) {
        sendAlert("Checking balance failed", AlertType.ERROR,
                "Security problem: "+ex.getMessage(), Alert.FOREVER);
        abort=true;
    } catch (IOException ex) {
        ex.printStackTrace();
        sendAlert("Checking balance failed", AlertType.ERROR,
                "Unknown IO error occurred while checking balance. Please report the following line.\n"+ex.toString(),
                Alert.FOREVER);
        abort = true;
    }
    finally
    {
        sending.append("\nDone checking balance\nClosing connection");
        try {
            if (s!=null)
                s.close();
            if (c!=null)
                c.close();
        } catch (IOException ex) {}
        // Returning from finally after cleanup makes every failure yield null, which run() treats
        // as not logged in.
        if(abort)
            return null;
    }
    return b.toString();
}

  public void sleep(int i){
    try {
        Thread.sleep(i);
    } catch (InterruptedException ex){}
}
  
  public void commandAction(Command command,Displayable displayable){
}

  /**
   * Shows the alert, then returns to the parent's main screen (parent.sms) once it is dismissed;
   * with Alert.FOREVER the user must dismiss it.
   */
  public void sendAlert(String title, AlertType alertType, String message,int timeout) {
    Alert a = new Alert(title);
    if(alertType!=null)
        a.setType(alertType);
    a.setString(message);
    a.setTimeout(timeout);
    display.setCurrent(a, parent.sms);
}
  
  /**
   * Lazily creates one ticker that every progress form of this thread shares.
   */
  public Ticker getWaitTicker() {
    if(waitTicker==null) {
        waitTicker=new Ticker("please wait while checking balance");
    }
    return waitTicker;
}
  
}
