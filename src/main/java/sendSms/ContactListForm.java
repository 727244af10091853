/*
 * Lists contact phone numbers that match the text already typed as recipient, so one can be picked
 * for the SMS. The constructor sets up commands and starts a LoadContacts thread. That thread
 * reads every PIM contact list through loadNames(), which appends "name: number" rows. Matching
 * numbers go into allTelNumbers in the same order, so a selected row index is also the index of
 * its number. The done flag stops loading once a number has been chosen, and available decides
 * whether commands act on the list or just return to the main screen.
 */
package sendSms;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

class ContactListForm extends List implements CommandListener{
    private final Command exitCommand;
    private final Command selectCommand;
    private final Command backCommand;
    private final Ticker ticker;
    private final BetamaxSMS parent;
    /**
     * True once any contact has been enumerated, false after errors or empty results; while false
     * every command returns to the main screen.
     */
    private boolean available;
    /**
     * Set when a number has been chosen; the loading loops check it to stop early.
     */
    private boolean done;
    private boolean mobOnly;
    private String hint;
    /**
     * Numbers parallel to the list rows: entry i belongs to row i.
     */
    private Vector allTelNumbers = new Vector();
    
    public ContactListForm (BetamaxSMS parent) {
        super("Contacts", Choice.IMPLICIT);
        this.parent = parent;
        this.mobOnly = parent.mobOnly.equals("yes");
        // Lowercased substring filter on names; an empty recipient matches every contact, since
        // indexOf("") is 0.
        this.hint = parent.recipient.getString().toLowerCase();
        this.done = false;
        selectCommand =  new Command("Select", Command.OK, 0);
        backCommand =  new Command("Back", Command.BACK, 1);
        exitCommand =  new Command("Exit", Command.EXIT, 1);
        ticker =  new Ticker("searching");
        addCommand(backCommand);
        addCommand(selectCommand);
        setTicker(ticker);
        setCommandListener(this);
        setFitPolicy(Choice.TEXT_WRAP_ON);
        LoadContacts c = new LoadContacts(this);
        // Loading runs off the UI thread, so rows appear while the form is already shown.
        c.start();
    }
    
    
    
    public void commandAction(Command cmd, Displayable displayable) {
        if (!available) {
            parent.showMain();
        } else if (cmd==backCommand) {
            parent.showMain();
        } else if (cmd==exitCommand) {
            parent.notifyDestroyed();
        } else {
            int selected = getSelectedIndex();
            if (selected >= 0) {
                // Row index maps straight into allTelNumbers because both are appended together in
                // loadNames().
                parent.contactSelected((String)this.allTelNumbers.elementAt(selected));
                done = true;
                parent.showMain();
            } else {
                parent.showMessage("Nothing selected!", this);
            }
        }
    }
    
    private void loadNames(String name) throws PIMException, SecurityException {
        ContactList contactList = null;
        try{
            int nameField =  -1;
            contactList = (ContactList) PIM.getInstance().openPIMList(
                    PIM.CONTACT_LIST, PIM.READ_ONLY, name);
            // FORMATTED_NAME is checked second, so it wins when both name fields are supported.
            if (contactList.isSupportedField(Contact.NAME)) {
                nameField = Contact.NAME;
            }
            if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                nameField = Contact.FORMATTED_NAME;
            }
            if ((nameField >= 0) &&
                    (contactList.isSupportedField(nameField)) &&
                    (contactList.isSupportedField(Contact.TEL))) {
                setTitle("Contacts");
                int readingIndex = append("Reading contacts...", null);
                Enumeration items = contactList.items();
                // The placeholder row is removed before any contact row is appended, which keeps
                // row indices aligned with allTelNumbers.
                delete(readingIndex);
                setTitle(contactList.getFieldLabel(nameField) + ": " +
                        contactList.getFieldLabel(Contact.TEL));
                Vector telNumbers = new Vector();
                while ((!done) && (items.hasMoreElements())) {
                    Contact contact = (Contact) items.nextElement();
                    int telCount = contact.countValues(Contact.TEL);
                    int nameCount = contact.countValues(nameField);
                    available = true;
                    String contactName;
                    if ( (telCount > 0) && (nameCount > 0) &&
                            ((contactName=getName(contact, nameField)) != null) &&
                            (contactName.toLowerCase().indexOf(hint) >=  0)) {
                        // Mobile numbers go to the front of this contact's list and other numbers
                        // to the end, unless mobOnly drops them. If the list cannot mark numbers
                        // as mobile, every number is kept even in mobOnly mode.
                        for (int i =  0; (!done) && (i < telCount); i++) {
                            int telAttributes = contact.getAttributes(Contact.TEL, i);
                            String telNumber = contact.getString(Contact.TEL, i);
                            if (contactList.isSupportedAttribute(
                                    Contact.TEL, Contact.ATTR_MOBILE)) {
                                if ((telAttributes &
                                        Contact.ATTR_MOBILE) !=  0) {
                                    telNumbers.insertElementAt(telNumber, 0);
                                } else if (!mobOnly) {
                                    telNumbers.addElement(telNumber);
                                }
                            } else{
                                telNumbers.addElement(telNumber);
                            }
                        }
                        // Caps the shown name at 30 characters: a 35-character name becomes its
                        // first 27 plus "...".
                        if (contactName.length() > 30) {
                            contactName = contactName.substring(0, 27) + "...";
                        }
                        for (int i=0; i < telNumbers.size(); i++ ) {
                            append(contactName + ": " + telNumbers.elementAt(i), null);
                            this.allTelNumbers.addElement(telNumbers.elementAt(i));
                        }
                        // The temporary vector is reused for the next contact, so it is cleared
                        // here.
                        telNumbers.removeAllElements();
                    }
                }
            } else{
                append("Contact list required items not supported", null);
                available = false;
            }
        } finally {
            // Closes the PIM list on every exit, including exceptions passed up to LoadContacts.
            if (contactList !=  null) {
                contactList.close();
            }
        }
    }
    
    /**
     * Returns null when the chosen field yields no usable name, and the caller then skips the
     * contact.
     */
    public String getName(Contact c,int nameField) {
        if( nameField == Contact.FORMATTED_NAME ){
            String rname=c.getString(Contact.FORMATTED_NAME, 0);
            if(rname.length() > 0)
                return rname;
        }
        if( nameField == Contact.NAME ){
            String name[] = c.getStringArray(Contact.NAME,0);
            String first = null;
            String last = null;
            if(c.getPIMList().isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY))
                last=name[Contact.NAME_FAMILY];
            if(c.getPIMList().isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN))
                first=name[Contact.NAME_GIVEN];
            // Encodes which parts exist, given as 2 and family as 1: both give 3 "first last",
            // given alone 2, family alone 1, neither 0 and so null.
            int sum=2*(first==null ? 0 : 1)+(last==null ? 0 : 1);
            switch(sum){
                case 3:
                    return first+" "+last;
                case 2:
                    return first;
                case 1:
                    return last;
            }
        }
        return null;
    } 
    
    
    /**
     * Background loader that walks all contact lists and then sets the final state of the form.
     */
    private static class LoadContacts extends Thread {
        private final ContactListForm contactForm;
        
        private LoadContacts(ContactListForm form) {
            this.contactForm =  form;
        }
        
        public void run(){
            try {
                String [] pimList = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
                if (pimList.length !=  0) {
                    // Stops early if the user picked a number while later lists were still
                    // loading.
                    for (int i =  0; (!contactForm.done) && (i < pimList.length); i++) {
                        String name = pimList[i];
                        contactForm.loadNames(name);
                    }
                    // With no matches, Select is removed and available is cleared, so any key
                    // returns to the main screen.
                    if (contactForm.allTelNumbers.isEmpty()) {
                        contactForm.removeCommand(contactForm.selectCommand);
                        contactForm.getTicker().setString("search failed");
                        contactForm.append("No items matching '" +  contactForm.hint + "'", null);
                        contactForm.available = false;
                    } else if ((contactForm.parent.autoSelect.equals("yes")) && (contactForm.allTelNumbers.size() ==  1)) {
                        contactForm.parent.contactSelected((String)contactForm.allTelNumbers.elementAt(0));
                        contactForm.done = true;
                        contactForm.parent.showMain();
                    } else {
                        contactForm.getTicker().setString("pick one");
                    }
                } else {
                    contactForm.append("No Contact lists available", null);
                    contactForm.available = false;
                }
            } catch (PIMException e) {
                // PIM and permission errors both show the message and leave the form in the
                // "return on any key" state.
                contactForm.parent.showMessage(e.getMessage(), contactForm);
                contactForm.available = false;
                contactForm.append("Press a key to return", null);
            } catch (SecurityException e) {
                contactForm.parent.showMessage(e.getMessage(), contactForm);
                contactForm.available = false;
                contactForm.append("Press a key to return", null);
            }
        }
    }
    
}
