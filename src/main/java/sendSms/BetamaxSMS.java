/*
 * Runs a phone app that composes a text message and hands it, with a query URL built from stored
 * account settings, to a sender thread that talks to a web endpoint over http or https.
 * commandAction dispatches on the current screen (main form, info form, help, settings), and most
 * paths end in saveSettings. saveSettings copies widget values into string fields and then into a
 * record store whose record IDs 1 to 17 are a fixed slot per setting. startApp opens that store,
 * loads it through getInfoFromRS, builds the main form and picks the first screen; newSettingsForm
 * and newSmsForm rebuild their forms from the string fields.
 */
package sendSms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as both the command listener for every form it builds and the item listener that drives
 * the live character counter.
 */
public class BetamaxSMS extends MIDlet implements ItemStateListener,
		CommandListener {
	private TextField message;
	private TextField user;
	private TextField pass;
	private TextField from;
	private TextField betamax;
	/**
	 * Holds the country code widget; its value drives the rewrite of numbers that start with 0
	 * into international form.
	 */
	private TextField cc;
	private TextField comment;
	public TextField recipient;
	private Form help;
	private ChoiceGroup https;
	private ChoiceGroup gsm;
	private ChoiceGroup aSelect;
	private ChoiceGroup bLookup;
	private ChoiceGroup aStrip;
	private ChoiceGroup sizeSms;
	private ChoiceGroup splashScreen;
	private ChoiceGroup charCount;
	private ChoiceGroup exitAbove;
	/**
	 * Stores the settings, one record per slot: 1 user, 2 password, 3 caller ID, 4 recipient, 5
	 * text, 6 clone domain, 7 https flag, 8 version, 9 country code, 10 to 17 the remaining yes/no
	 * flags. saveSettings and getInfoFromRS must keep this order.
	 */
	private RecordStore rs;
	private Display display;
	private Form settings;
	private Form about;
	public Form sms;
	public Form sendInfo;
	private String userString;
	private String passString;
	private String fromString;
	private String recipientString;
	private String textString;
	private String checkVersion;
	private Command exitCommand;
	private Command aboutCommand;
	private Command settingsCommand;
	private Command cancelCommand;
	private Command saveCommand;
	private Command sendOwner;
	private Command balanceCommand;
	private Command clearAllCommand;
	private Command clearTextCommand;
	private Command sendCommand;
	private Command helpCommand;
	private Command countCommand;
	private Command contactListCommand;
	/**
	 * Starts as the URL scheme and is switched to "https" when the secure flag is "yes"; the other
	 * pieces below are joined in order to form the send URL.
	 */
	private String url = "http";
	private String afterUrl = "://www.";
	private String afterDomain = "/myaccount/sendsms.php?username=";
	private String url2 = "&password=";
	private String url3 = "&from=";
	private String url4 = "&to=";
	private String ending = "&text=";
	private String ccString = "31";
	private String betamaxClone = "justvoip.com";
	private boolean started = false;
	private boolean havePIM = false;
	/**
	 * Stays true except right after the info message is sent; while false, the next clearText call
	 * leaves the message text in place.
	 */
	private boolean clearBool = true;
	/**
	 * Every flag below is stored as the string "yes" or "no", not a boolean, because it is written
	 * to the record store as text.
	 */
	private String secure = "no";
	public String mobOnly = "no";
	public String autoSelect = "no";
	private String bsmsLookup = "no";
	private String accentStrip = "yes";
	public String splash = "yes";
	private String longsms = "no";
	private String charCountSetting = "yes";
	private String exitAboveSetting = "no";
	/**
	 * Sets the maximum message length: 160 normally, 800 when multiple messages are enabled. It is
	 * used as the TextField limit and in the Count alert.
	 */
	private int smsSize = 160;
	private static final String version = "1.6.0";
	private static final String date = "10 Oct 2009";
	private static final String infoUrl = "http://www.smsapp.example/BetamaxSMS.html";
	private int chars = 0;
	private int parts = 0;
	/**
	 * Holds the form index of the counter item, so updateCharStrings can replace it in place.
	 */
	public int charItemNr = 0;
	private StringItem charItem;

	/**
	 * Handles the main form, the info form, help and settings in that order, then runs the shared
	 * Clear and About handling and ends by saving settings. Branches that end with return skip
	 * that final save.
	 */
	public void commandAction(Command c, Displayable d) {
		if (d == sms) {
			if (c == exitCommand) {
				// keep the current recipient and text so they are stored on exit
				recipientString = recipient.getString();
				textString = message.getString();
				exitMIDlet();
				return;
			} else if (c == countCommand) {
				textString = message.getString();
				// Reports length, remaining room and parts. For example, 170 characters with a
				// size of 800 gives 630 more and (159+170)/160 = 2 messages.
				sendAlert(
						"Count",

						null,
						"Your text is now "
								+ String.valueOf(textString.length())
								+ " characters, you can use "
								+ String.valueOf(smsSize - textString.length())
								+ " more. You are using "
								+ String.valueOf((159 + textString.length()) / 160)
								+ " message(s) now!", Alert.FOREVER, null);
			}
			if (c == contactListCommand) {
				recipientString = recipient.getString();
				textString = message.getString();
				display.setCurrent(new ContactListForm(this));
			}
			if (c == clearAllCommand) {
				clearText();
				recipient.setString("");
				recipientString = new String();
				textString = new String();
			}
			if (c == sendCommand) {
				// Rewrites a local number before sending. With country code "31", "0612345678"
				// becomes "+31612345678", and "0049301234" becomes "+49301234". Numbers of 2
				// characters or fewer, or not starting with 0, are left as typed.
				String temp = recipient.getString();
				if (temp.length() > 2) {
					if (temp.charAt(0) == '0') {
						if (temp.charAt(1) == '0') {
							temp = "+" + temp.substring(2);
						} else {
							temp = "+" + ccString + temp.substring(1);
						}
					}
				}
				recipientString = recipient.getString();
				textString = message.getString();
				// Checks each required setting in turn and shows the first missing one as an
				// alert, so only one problem is reported at a time.
				if (betamaxClone == null || betamaxClone.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Betamax clone undefined.\nSee setings page.", Alert.FOREVER,
							null);
					return;
				} else if (userString == null || userString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Username undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else if (passString == null || passString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Password undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else if (ccString == null || ccString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"County code undefined.\nSee setings page.", Alert.FOREVER,
							null);
					return;
				} else if (temp.trim().length() < 1) {
					sendAlert("Error", AlertType.ERROR, "To number is empty!",
							Alert.FOREVER, null);
					return;
				} else if (message.getString().trim().length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Message text is empty!", Alert.FOREVER, null);
					return;
				} else {
					// Accents are stripped only from the copy that is sent; the text shown in the
					// form keeps them.
					String sm = message.getString();
					if (accentStrip.equals("yes")) {
						sm = this.stripAccents(sm);
					}
					// The URL ends with the text parameter name, and the message is passed as a
					// separate argument instead of being appended here. Every other value goes
					// through urlEncode.
					SendViaStream s = new SendViaStream(this, ( url
							+ afterUrl + betamaxClone + afterDomain + this.urlEncode(userString)
							+ url2 + this.urlEncode(passString) + url3
							+ this.urlEncode(fromString) + url4
							+ this.urlEncode(temp) + ending ), sm);
					s.start();
					recipientString = recipient.getString();
					textString = message.getString();
				}
			} else if (c == settingsCommand) {
				newSettingsForm();
				return;
			} else if (c == sendOwner) {
				sendInfo = new Form("Send");
				// Collects the platform, profile and configuration properties. The comment field
				// is sized so this prefix plus the comment stays within 160 characters: a
				// 60-character prefix leaves 100.
				String tempData = System
						.getProperty("microedition.platform")
						+ " - "
						+ System.getProperty("microedition.profiles")
						+ " - "
						+ System.getProperty("microedition.configuration")
						+ " - ";
				sendInfo
						.append("With this option you will text the developers of this software with your brand and type of phone. We will only receive this if the software works for you! This will send one textmessage to a dutch number. This will be sent: \n"
								+ tempData);
				comment = new TextField("Any comment, max "
						+ (160 - tempData.length()) + " chars!", "",
						160 - tempData.length(), TextField.ANY);
				sendInfo.append(comment);
				sendInfo.addCommand(getCancelCommand());
				sendInfo.addCommand(getSendCommand());
				sendInfo.setCommandListener(this);
				display.setCurrent(sendInfo);
			} else if (c == balanceCommand) {
				if (betamaxClone == null || betamaxClone.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Betamax clone undefined.\nSee setings page.", Alert.FOREVER,
							null);
					return;
				} else if (userString == null || userString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Username undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else if (passString == null || passString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Password undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else {
					// Passes only the scheme and host for the balance check, with the credentials
					// as separate arguments, unlike the send path, which builds the full query
					// here.
					CheckBalance bal = new CheckBalance(this, (url + afterUrl
							+ betamaxClone), userString, passString);
					bal.start();
				}
			}
		} else if (d == sendInfo) {
			if (c == cancelCommand) {
				showMain();
			} else if (c == sendCommand) {
				if (betamaxClone == null || betamaxClone.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Betamax clone undefined.\nSee setings page.", Alert.FOREVER,
							null);
					return;
				} else if (userString == null || userString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Username undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else if (passString == null || passString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"Password undefined.\nSee setings page.", Alert.FOREVER, null);
					return;
				} else if (ccString == null || ccString.length() < 1) {
					sendAlert("Error", AlertType.ERROR,
							"County code undefined.\nSee setings page.", Alert.FOREVER,
							null);
					return;
				} else {
					// Repeats the device string and appends the user's comment, then sends it to
					// the fixed number given below instead of the recipient field.
					String tempData = System
							.getProperty("microedition.platform")
							+ " - "
							+ System.getProperty("microedition.profiles")
							+ " - "
							+ System.getProperty("microedition.configuration")
							+ " - " + comment.getString();
					SendViaStream s = new SendViaStream(this, ( url
							+ afterUrl + betamaxClone + afterDomain + this.urlEncode(userString)
							+ url2 + this.urlEncode(passString) + url3
							+ this.urlEncode(fromString) + url4
							+ this.urlEncode("+31600000000") + ending ),
							tempData);
					// Blocks the next clearText from wiping the main message, so the user's draft
					// survives this info message; clearText sets the flag back to true.
					clearBool = false;
					s.start();
				}
			}
		} else if (d == help) {
			// Any command on the help screen returns to settings.
			display.setCurrent(settings);
		} else if (d == settings) {
			if (c == saveCommand) {
				// Saves first so the new exit placement and counter flag are in place before the
				// exit command and main form are rebuilt from them.
				saveSettings();
				this.newExitCommand();
				newSmsForm();
				showMain();
				return;
			} else if (c == helpCommand) {
				String helptxt = "";
				helptxt += "Username/password: credentials for Betamax clone website.\n";
				helptxt += "Caller ID: optional sender number, must be verified by Betamax.\n";
				helptxt += "Betamax clone: VoIP site name without www.\n";
				helptxt += "Enable multiple sms: Enable sending 5 text messages at once (max 800 chars)\n"
						+ "Use SSL/HTTPS: https (http over SSL) is needed for some sites. Data per SMS goes from 2kB to 4kB when secured.\n";
				helptxt += "Country code: convert numbers starting with 0 to international notation using this code.\n";
				helptxt += "Exit high in menu: show exit right after Send in menu.\n";
				helptxt += "Character counter: show length of SMS\n";
				helptxt += "Strip accents: some phone companies cannot handle the way Betamax sends accents on letters like \u00eb\u00ec\u00f1\u00f4.\n";
				helptxt += "Show splash screen: show startup image\n";
				if (havePIM) {
					helptxt += "Override builtin lookup: override Nokia/SonyEricsson builtin contacts lookup.\n";
					helptxt += "Only mobile: only show mobile numbers during lookup (on supported devices).\n";
					helptxt += "Auto select: auto select number when lookup only returns one.\n";
				}
				help = new Form("Settings help");
				help.append(helptxt);
				help.addCommand(getCancelCommand());
				help.setCommandListener(this);
				display.setCurrent(help);
			} else if (c == cancelCommand) {
				// The main form can be missing when settings were opened at first start, before
				// any main form was built.
				if (sms == null) {
					newSmsForm();
				}
				showMain();
				return;
			}
		}
		if (c == clearTextCommand) {
			this.clearText();
		}
		if (c == aboutCommand) {
			Image logo = null;
			try {
				logo = Image.createImage("/img/about.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			sendAlert("About", AlertType.INFO, "v" + version + " / " + date
					+ "\n" + infoUrl, Alert.FOREVER, logo);
		}
		// Persists after every command that did not return early, so the recipient and text
		// survive an abrupt shutdown.
		saveSettings();
	}

	/**
	 * Reads records 1 to 17 into the fields. Any failure, including a missing record in a newly
	 * created empty store, deletes and recreates the store. Before startup has finished, it also
	 * builds the settings form, which startApp treats as a sign to show settings first.
	 */
	public void getInfoFromRS() {
		try {
			userString = getRsRecord(1);
			passString = getRsRecord(2);
			fromString = getRsRecord(3);
			recipientString = getRsRecord(4);
			textString = getRsRecord(5);
			betamaxClone = getRsRecord(6);
			secure = getRsRecord(7);
			checkVersion = getRsRecord(8);
			ccString = getRsRecord(9);
			mobOnly = getRsRecord(10);
			autoSelect = getRsRecord(11);
			bsmsLookup = getRsRecord(12);
			accentStrip = getRsRecord(13);
			longsms = getRsRecord(14);
			// Only raises the size to 800; the 160 default is otherwise kept from the field
			// initializer.
			if (longsms.equals("yes")) {
				smsSize = 800;
			}
			splash = getRsRecord(15);
			charCountSetting = getRsRecord(16);
			exitAboveSetting = getRsRecord(17);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("betamaxsmssettings");
				rs = RecordStore.openRecordStore("betamaxsmssettings", true);
			} catch (RecordStoreNotOpenException rex) {
				rex.printStackTrace();
			} catch (RecordStoreException r2ex) {
				r2ex.printStackTrace();
			}
			if (!started) {
				newSettingsForm();
			}
		}
	}

	/**
	 * Each command getter creates its command once and reuses it. The type and priority decide
	 * menu placement, with lower priority listed higher, so Send at 0 comes first.
	 */
	public Command getSendCommand() {
		if (sendCommand == null) {
			sendCommand = new Command("Send", Command.SCREEN, 0);
		}
		return sendCommand;
	}

	public Command getExitCommand() {
		if (exitCommand == null) {
			this.newExitCommand();
		}
		return exitCommand;
	}

	/**
	 * Rebuilt after a settings save so the new placement takes effect. As a SCREEN command with
	 * priority 1, Exit sits right after Send; as an EXIT command with priority 99, it sits last.
	 */
	public void newExitCommand() {
		if (exitAboveSetting.equals("yes")) {
			exitCommand = new Command("Exit", Command.SCREEN, 1);
		} else {
			exitCommand = new Command("Exit", Command.EXIT, 99);
		}
	}

	public Command getSaveCommand() {
		if (saveCommand == null) {
			saveCommand = new Command("Save", Command.SCREEN, 2);
		}
		return saveCommand;
	}

	public Command getClearAllCommand() {
		if (clearAllCommand == null) {
			clearAllCommand = new Command("Reset", Command.SCREEN, 3);
		}
		return clearAllCommand;
	}

	public Command getClearTextCommand() {
		if (clearTextCommand == null) {
			clearTextCommand = new Command("Clear", Command.SCREEN, 4);
		}
		return clearTextCommand;
	}

	public Command getContactListCommand() {
		if (contactListCommand == null) {
			contactListCommand = new Command("Lookup", Command.SCREEN, 5);
		}
		return contactListCommand;
	}

	public Command getCountTextCommand() {
		if (countCommand == null) {
			countCommand = new Command("Count", Command.SCREEN, 6);
		}
		return countCommand;
	}

	public Command getCancelCommand() {
		if (cancelCommand == null) {
			cancelCommand = new Command("Cancel", Command.OK, 7);
		}
		return cancelCommand;
	}

	public Command getSettingsCommand() {
		if (settingsCommand == null) {
			settingsCommand = new Command("Settings", Command.BACK, 8);
		}
		return settingsCommand;
	}

	public Command getHelpCommand() {
		if (helpCommand == null) {
			helpCommand = new Command("Help", Command.HELP, 9);
		}
		return helpCommand;
	}

	public Command getAboutCommand() {
		if (aboutCommand == null) {
			aboutCommand = new Command("About", Command.HELP, 10);
		}
		return aboutCommand;
	}

	public Command getBalanceCommand() {
		if (balanceCommand == null) {
			balanceCommand = new Command("Balance", Command.CANCEL, 11);
		}
		return balanceCommand;
	}

	public Command getSendOwner() {
		if (sendOwner == null) {
			sendOwner = new Command("It Works!", Command.STOP, 12);
		}
		return sendOwner;
	}

	public void exitMIDlet() {
		destroyApp(false);
	}

	/**
	 * Does the setup only once, because the platform can call startApp again after a pause. The
	 * version check and the choice of first screen run on every call.
	 */
	public void startApp() {
		boolean settingsFirst = false;
		if (!started) {
			display = Display.getDisplay(this);
			havePIM = System.getProperty("microedition.pim.version") != null;
			try {
				rs = RecordStore.openRecordStore("betamaxsmssettings", true);
				getInfoFromRS();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
				notifyDestroyed();
				return;
			}
			// The settings form exists here only if getInfoFromRS failed and built it, for example
			// on first run with an empty store.
			settingsFirst = settings != null;
			started = true;
			if (secure.equals("yes")) {
				url = "https";
			}
			newSmsForm();
			// When the splash is on, the splash screen is given the screen to show next; otherwise
			// the code at the end of this method picks it directly.
			if (splash.equals("yes")) {
				ShowSplash s;
				if (settingsFirst) {
					s = new ShowSplash(this, settings);
				} else {
					s = new ShowSplash(this, sms);
				}
				display.setCurrent(s);
			}
		}
		// After the store is recreated, saveSettings's setRecord fails on the empty store, so its
		// fallback adds records 1 to 17 afresh in slot order.
		if ((checkVersion != null) && (!checkVersion.equals(version))) {
			// settings stored by another version: recreate the store
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("betamaxsmssettings");
				rs = RecordStore.openRecordStore("betamaxsmssettings", true);
			} catch (RecordStoreNotOpenException ex) {
				ex.printStackTrace();
			} catch (RecordStoreException ex) {
				ex.printStackTrace();
			}
			saveSettings();
		}
		if (!splash.equals("yes")) {
			if (settingsFirst) {
				display.setCurrent(settings);
			} else {
				this.showMain();
			}
		}
	}

	/**
	 * Reads each widget only if its form has been built. Text fields are read only when non-empty,
	 * so clearing a field keeps the previous value. The fields are then written by slot ID, and if
	 * that fails the store is recreated and filled with addRecord. In a new store the first record
	 * ID is 1, so adding in this order restores IDs 1 to 17.
	 */
	public void saveSettings() {
		String temp;
		if (this.user != null) {
			if (this.user.size() > 0) {
				this.userString = this.user.getString().trim();
			}
		}
		if (this.userString == null)
			this.userString = new String();
		if (this.pass != null) {
			if (this.pass.size() > 0) {
				this.passString = this.pass.getString().trim();
			}
		}
		if (this.passString == null)
			this.passString = new String();
		if (this.betamax != null) {
			if (this.betamax.size() > 0) {
				this.betamaxClone = this.betamax.getString().trim();
			}
		}
		if (this.betamaxClone == null)
			this.betamaxClone = new String();
		if (this.cc != null) {
			if (this.cc.size() > 0) {
				this.ccString = this.cc.getString().trim();
			}
		}
		if (this.ccString == null)
			this.ccString = "31";

		if (this.recipientString != null && this.recipientString.length() > 0) {
			temp = this.recipientString;
		} else {
			temp = new String();
		}
		this.recipientString = temp;

		if (this.textString != null && this.textString.length() > 0) {
			temp = this.textString;
		} else {
			temp = new String();
		}
		this.textString = temp;

		if (this.from != null) {
			temp = this.from.getString();
		} else if (this.fromString != null) {
			temp = this.fromString;
		} else {
			temp = new String();
		}
		// Applies the same 0/00 rewrite as the send path. For example, "0201234567" with code "31"
		// is stored as "+31201234567".
		if (temp.length() > 2) {
			if (temp.charAt(0) == '0') {
				if (temp.charAt(1) == '0') {
					temp = "+" + temp.substring(2);
				} else {
					temp = "+" + this.ccString + temp.substring(1);
				}
			}
		}
		this.fromString = temp;
		if (this.https != null) {
			// newSettingsForm always appends "No" then "Yes", so index 1 means yes for these
			// groups.
			if (this.https.getSelectedIndex() == 1) {
				this.secure = "yes";
				url = "https";
			} else {
				this.secure = "no";
				url = "http";
			}
		}
		if (this.gsm != null) {
			if (this.gsm.getSelectedIndex() == 1) {
				this.mobOnly = "yes";
			} else {
				this.mobOnly = "no";
			}
		}
		if (this.aSelect != null) {
			if (this.aSelect.getSelectedIndex() == 1) {
				this.autoSelect = "yes";
			} else {
				this.autoSelect = "no";
			}
		}
		if (this.bLookup != null) {
			if (this.bLookup.getSelectedIndex() == 1) {
				this.bsmsLookup = "yes";
			} else {
				this.bsmsLookup = "no";
			}
		}
		if (this.aStrip != null) {
			if (this.aStrip.getSelectedIndex() == 1) {
				this.accentStrip = "yes";
			} else {
				this.accentStrip = "no";
			}
		}
		if (this.sizeSms != null) {
			// The multiple-SMS group is appended "Yes" then "No", so here index 1 means no and
			// sets the size back to 160.
			if (this.sizeSms.getSelectedIndex() == 1) {
				this.longsms = "no";
				smsSize = 160;
			} else {
				this.longsms = "yes";
				smsSize = 800;
			}
		}
		if (this.splashScreen != null) {
			if (this.splashScreen.getSelectedIndex() == 1) {
				this.splash = "yes";
			} else {
				this.splash = "no";
			}
		}
		if (this.charCount != null) {
			if (this.charCount.getSelectedIndex() == 1) {
				this.charCountSetting = "yes";
			} else {
				this.charCountSetting = "no";
			}
		}
		if (this.exitAbove != null) {
			if (this.exitAbove.getSelectedIndex() == 1) {
				this.exitAboveSetting = "yes";
			} else {
				this.exitAboveSetting = "no";
			}
		}
		try {
			rs.setRecord(1, userString.getBytes(), 0,
					userString.getBytes().length);
			rs.setRecord(2, passString.getBytes(), 0,
					passString.getBytes().length);
			rs.setRecord(3, fromString.getBytes(), 0,
					fromString.getBytes().length);
			rs.setRecord(4, recipientString.getBytes(), 0, recipientString.getBytes().length);
			rs.setRecord(5, textString.getBytes(), 0,
					textString.getBytes().length);
			rs.setRecord(6, betamaxClone.getBytes(), 0,
					betamaxClone.getBytes().length);
			rs.setRecord(7, secure.getBytes(), 0, secure.getBytes().length);
			rs.setRecord(8, version.getBytes(), 0, version.getBytes().length);
			rs.setRecord(9, ccString.getBytes(), 0, ccString.getBytes().length);
			rs.setRecord(10, mobOnly.getBytes(), 0, mobOnly.getBytes().length);
			rs.setRecord(11, autoSelect.getBytes(), 0, autoSelect.getBytes().length);
			rs.setRecord(12, bsmsLookup.getBytes(), 0, bsmsLookup.getBytes().length);
			rs.setRecord(13, accentStrip.getBytes(), 0, accentStrip.getBytes().length);
			rs.setRecord(14, longsms.getBytes(), 0, longsms.getBytes().length);
			rs.setRecord(15, splash.getBytes(), 0, splash.getBytes().length);
			rs.setRecord(16, charCountSetting.getBytes(), 0, charCountSetting.getBytes().length);
			rs.setRecord(17, exitAboveSetting.getBytes(), 0, exitAboveSetting.getBytes().length);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("betamaxsmssettings");
				rs = RecordStore.openRecordStore("betamaxsmssettings", true);
				rs.addRecord(userString.getBytes(), 0,
						userString.getBytes().length);
				rs.addRecord(passString.getBytes(), 0,
						passString.getBytes().length);
				rs.addRecord(fromString.getBytes(), 0,
						fromString.getBytes().length);
				rs.addRecord(recipientString.getBytes(), 0, recipientString.getBytes().length);
				rs.addRecord(textString.getBytes(), 0,
						textString.getBytes().length);
				rs.addRecord(betamaxClone.getBytes(), 0,
						betamaxClone.getBytes().length);
				rs.addRecord(secure.getBytes(), 0, secure.getBytes().length);
				rs.addRecord(version.getBytes(), 0, version.getBytes().length);
				rs.addRecord(ccString.getBytes(), 0, ccString.getBytes().length);
				rs.addRecord(mobOnly.getBytes(), 0, mobOnly.getBytes().length);
				rs.addRecord(autoSelect.getBytes(), 0, autoSelect.getBytes().length);
				rs.addRecord(bsmsLookup.getBytes(), 0, bsmsLookup.getBytes().length);
				rs.addRecord(accentStrip.getBytes(), 0, accentStrip.getBytes().length);
				rs.addRecord(longsms.getBytes(), 0, longsms.getBytes().length);
				rs.addRecord(splash.getBytes(), 0, splash.getBytes().length);
				rs.addRecord(charCountSetting.getBytes(), 0, charCountSetting.getBytes().length);
				rs.addRecord(exitAboveSetting.getBytes(), 0, exitAboveSetting.getBytes().length);
			} catch (Exception rex) {
				rex.printStackTrace();
				destroyApp(false);
			}
		}
	}

	/**
	 * Rebuilds the settings form from the string fields, reloading them from the store first once
	 * the app has started. It shows the form only after startup; at first start, startApp picks it
	 * up instead.
	 */
	public void newSettingsForm() {
		settings = new Form("Settings");
		int temp;
		if (started) {
			getInfoFromRS();
		}
		user = new TextField("Username: ", userString, 25, TextField.ANY);
		pass = new TextField("Password: ", passString, 25, TextField.PASSWORD);
		from = new TextField("Caller ID: ", fromString, 25, TextField.PHONENUMBER);
		betamax = new TextField("Betamax clone (without www.): ",
				betamaxClone, 40, TextField.ANY);
		cc = new TextField("Country code: ", ccString, 3, TextField.NUMERIC);
		
		sizeSms = new ChoiceGroup("Enable multiple sms?", ChoiceGroup.POPUP);
		// Both branches append the same two items in the same order; the branch only decides which
		// returned index is selected.
		if (longsms.equals("no")) {
			sizeSms.append("Yes", null);
			temp = sizeSms.append("No", null);
		} else {
			temp = sizeSms.append("Yes", null);
			sizeSms.append("No", null);
		}
		sizeSms.setSelectedIndex(temp, true);

		https = new ChoiceGroup("Use SSL/HTTPS?", ChoiceGroup.POPUP);
		if (secure.equals("yes")) {
			https.append("No", null);
			temp = https.append("Yes", null);
		} else {
			temp = https.append("No", null);
			https.append("Yes", null);
		}
		https.setSelectedIndex(temp, true);
		
		gsm = new ChoiceGroup("Lookup only mobile numbers?",
				ChoiceGroup.POPUP);
		if (mobOnly.equals("yes")) {
			gsm.append("No", null);
			temp = gsm.append("Yes", null);
		} else {
			temp = gsm.append("No", null);
			gsm.append("Yes", null);
		}
		gsm.setSelectedIndex(temp, true);

		aSelect = new ChoiceGroup("Auto select in lookup?",
				ChoiceGroup.POPUP);
		if (autoSelect.equals("yes")) {
			aSelect.append("No", null);
			temp = aSelect.append("Yes", null);
		} else {
			temp = aSelect.append("No", null);
			aSelect.append("Yes", null);
		}
		aSelect.setSelectedIndex(temp, true);
		bLookup = new ChoiceGroup("Override builtin lookup, if any?",
				ChoiceGroup.POPUP);
		if (bsmsLookup.equals("yes")) {
			bLookup.append("No", null);
			temp = bLookup.append("Yes", null);
		} else {
			temp = bLookup.append("No", null);
			bLookup.append("Yes", null);
		}
		bLookup.setSelectedIndex(temp, true);
		aStrip = new ChoiceGroup("Strip accents from letters?",
				ChoiceGroup.POPUP);
		if (accentStrip.equals("yes")) {
			aStrip.append("No", null);
			temp = aStrip.append("Yes", null);
		} else {
			temp = aStrip.append("No", null);
			aStrip.append("Yes", null);
		}
		aStrip.setSelectedIndex(temp, true);
	
		splashScreen = new ChoiceGroup("Show splash screen?",
				ChoiceGroup.POPUP);
		if (splash.equals("yes")) {
			splashScreen.append("No", null);
			temp = splashScreen.append("Yes", null);
		} else {
			temp = splashScreen.append("No", null);
			splashScreen.append("Yes", null);
		}
		splashScreen.setSelectedIndex(temp, true);
	
		charCount = new ChoiceGroup("Show character counter?",
				ChoiceGroup.POPUP);
		if (this.charCountSetting.equals("yes")) {
			charCount.append("No", null);
			temp = charCount.append("Yes", null);
		} else {
			temp = charCount.append("No", null);
			charCount.append("Yes", null);
		}
		charCount.setSelectedIndex(temp, true);
		exitAbove = new ChoiceGroup("Show exit high in menu?",
				ChoiceGroup.POPUP);
		if (this.exitAboveSetting.equals("yes")) {
			exitAbove.append("No", null);
			temp = exitAbove.append("Yes", null);
		} else {
			temp = exitAbove.append("No", null);
			exitAbove.append("Yes", null);
		}
		exitAbove.setSelectedIndex(temp, true);
		settings.append(user);
		settings.append(pass);
		settings.append(from);
		settings.append(betamax);
		settings.append(https);
		settings.append(cc);
		settings.append(charCount);
		settings.append(sizeSms);
		settings.append(exitAbove);
		settings.append(aStrip);
		settings.append(splashScreen);
		// The lookup options appear only on devices that report a PIM version.
		if (System.getProperty("microedition.pim.version") != null) {
			settings.append(bLookup);
			settings.append(gsm);
			settings.append(aSelect);
		}

		settings.addCommand(getCancelCommand());
		settings.addCommand(getSaveCommand());
		settings.addCommand(getHelpCommand());
		settings.addCommand(getAboutCommand());
		settings.setCommandListener(this);
		if (started) {
			display.setCurrent(settings);
		}
	}

	/**
	 * Computes chars and parts, where parts rounds up by 160: 0 gives 0, 160 gives 1, 161 gives 2.
	 * With insert set, it puts the new item at charItemNr, which pushes the old one to the next
	 * index, and then deletes that old one. Without insert, it only builds the item for newSmsForm
	 * to append.
	 */
	public void updateCharStrings(boolean insert) {
		if (charCountSetting.equals("yes")) {
			chars = message.getString().length();
			parts = (159 + message.getString().length()) / 160;
			charItem = new StringItem(null, "chars: " + chars + " | parts: "
					+ parts, Item.PLAIN);
			if (insert) {
				this.sms.insert(charItemNr, charItem);
				this.sms.delete(charItemNr + 1);
			}
		}
	}

	/**
	 * Replaces the main form and carries the recipient and text over from the old widgets if they
	 * exist, otherwise from the stored strings. Call it again after a settings change, because the
	 * limits, input constraints and menu depend on the settings.
	 */
	public void newSmsForm() {
		sms = new Form("Send An SMS");
		sms.deleteAll();
		sms.setTitle("Send an SMS");
		if (charCountSetting.equals("yes")) {
			sms.setItemStateListener(this);
		}
		String temp1 = new String();
		String temp2 = new String();
		if (this.recipient != null) {
			temp1 = this.recipient.getString();
		} else if (this.recipientString != null) {
			temp1 = this.recipientString;
		}
		if (this.message != null) {
			temp2 = this.message.getString();
		} else if (this.textString != null) {
			temp2 = this.textString;
		}
		// Allows any characters in the recipient field when the app's own lookup is enabled;
		// otherwise it accepts phone numbers only.
		recipient = new TextField("To: ", temp1, 40, bsmsLookup.equals("yes")?TextField.ANY:TextField.PHONENUMBER);
		message = new TextField("Message: ", temp2, smsSize, TextField.ANY);
		updateCharStrings(false);
		sms.append(recipient);
		if (charCountSetting.equals("yes")) {
			// The counter goes between the recipient and the message; append returns its index,
			// which updateCharStrings needs.
			charItemNr = sms.append(charItem);
		}
		sms.append(message);
		sms.addCommand(this.getExitCommand());
		sms.addCommand(this.getAboutCommand());
		sms.addCommand(this.getSettingsCommand());
		sms.addCommand(this.getSendCommand());
		sms.addCommand(this.getClearAllCommand());
		sms.addCommand(this.getClearTextCommand());
		// The Count command appears only when the live counter is off, since the counter already
		// shows the same numbers.
		if (charCountSetting.equals("no")) {
			sms.addCommand(this.getCountTextCommand());
		}
		sms.addCommand(this.getBalanceCommand());
		sms.addCommand(this.getSendOwner());
		if (havePIM && bsmsLookup.equals("yes")) {
			sms.addCommand(this.getContactListCommand());
		}
		sms.setCommandListener(this);
	}

	/**
	 * Shows the alert in place of the current screen, which the display restores when the alert is
	 * dismissed.
	 */
	public void sendAlert(String title, AlertType type, String text, int time,
			Image im) {
		Alert a = new Alert(title);
		a.setType(type);
		a.setString(text);
		if (im != null) {
			a.setImage(im);
		}
		a.setTimeout(time);
		display.setCurrent(a);
	}

	public void showMessage(String m, ContactListForm c) {
		sendAlert("Error", AlertType.ERROR, m, Alert.FOREVER, null);

	}

	public void itemStateChanged(Item item) {
		if (item == message) {
			updateCharStrings(true);
		}
	}

	/**
	 * When clearBool is false, this call keeps the text and only resets the flag. In both cases
	 * the counter is refreshed.
	 */
	public void clearText() {
		if (clearBool) {
			message.setString("");
			this.recipientString = this.recipient.getString();
			this.textString = new String();
		}
		clearBool = true;
		updateCharStrings(true);
	}

	public void showMain() {
		display.setCurrent(this.sms);
	}

	/**
	 * Keeps only digits and plus signs before setting the number, because the field may reject
	 * other characters with an IllegalArgumentException. Saves afterwards so the choice is kept.
	 */
	public void contactSelected(String contact) {
		try {
			this.recipient.setString(stripGarbage(contact));
			this.recipientString = this.recipient.getString();
		} catch (IllegalArgumentException e) {
			sendAlert("Set phonenumber failed", AlertType.ERROR,
					"IllegalArgumentException: " + e.getMessage(), Alert.FOREVER, null);
		}
		saveSettings();
	}

	/**
	 * A record with no data gives an empty string, not null. Bytes are decoded with the platform's
	 * default encoding, matching the getBytes calls in saveSettings.
	 */
	public String getRsRecord(int i) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		String s = new String();
		if (rs.getRecord(i) != null) {
			s = new String(rs.getRecord(i));
		}
		return s;
	}

	/**
	 * Keeps digits and '+' only, so "+31 (6) 123-45" becomes "+31612345".
	 */
	public String stripGarbage(String s) {
		String good = "+0123456789";
		String result = "";
		for (int i = 0; i < s.length(); i++) {
			if (good.indexOf(s.charAt(i)) >= 0) {
				result += s.charAt(i);
			}
		}
		return result;
	}

	public static String urlEncode(String s) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch >= '0' && ch <= '9' || // 0-9
					ch >= 'a' && ch <= 'z' || // a-z
					ch >= 'A' && ch <= 'Z' || // A-Z
					// unreserved chars
					ch == '.' || ch == '-' || ch == '*' || ch == '_') {
				result.append(ch);
			} else if (ch == ' ') {
				result.append('+');
			} else {
				byte[] x;
				try {
					x = String.valueOf(ch).getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					x = String.valueOf(ch).getBytes(); // fall back
				}
				for (int j = 0; j < x.length; j++) {
					int b = 0xFF & x[j];
					result.append('%');
					// Integer.toHexString drops the leading zero, which the two-digit %XX form
					// needs.
					if (b < 16) {
						result.append('0'); // add leading zero
					}
					result.append(Integer.toHexString(b).toUpperCase());
				}
			}
		}
		return result.toString();
	}
	/**
	 * Looks up each character and replaces it with its mapped equivalent when the lookup reports
	 * one; other characters are copied unchanged.
	 */
	public String stripAccents(String s) {
		char[] cRaw = s.toCharArray();
		StringBuffer sb = new StringBuffer();
		AccentLookup accentLookup = new AccentLookup();
		for (int i = 0; i != cRaw.length; i++) {
			String cCanon = String.valueOf(cRaw[i]);
			if (accentLookup.HasAccentEquivalence(cCanon)) {
				cCanon = accentLookup.GetAccentEquivalence(cCanon);
			}
			sb.append(cCanon);
		}
		return sb.toString();
	}
	public void pauseApp() {
	}
	/**
	 * Captures the form fields only while the main form is visible; otherwise it keeps the strings
	 * already stored. It then saves, closes the store and tells the platform the app has ended.
	 */
	public void destroyApp(boolean unconditional) {
		if (this.sms.isShown()) {
			this.recipientString = this.recipient.getString();
			this.textString = this.message.getString();
		}
		saveSettings();
		try {
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		notifyDestroyed();
	}
}
