/*
 * Stand-in for the phone's address book (JSR-75 PIM): the contacts of a text file, one a line,
 * "name;number;number...", where a mobile number starts with "mobile:". Only the formatted name
 * and the phone numbers, with their mobile attribute, are supported.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Vector;

class FileContactList implements ContactList {
    private static final String MOBILE = "mobile:";
    private final Vector<Contact> contacts = new Vector<>();

    FileContactList(String path) throws PIMException {
        if (path == null) {
            throw new PIMException("No contacts file: set -Dpim.contacts");
        }
        try {
            for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) {
                    contacts.addElement(new FileContact(line.split(";")));
                }
            }
        } catch (IOException e) {
            throw new PIMException("Cannot read contacts: " + e.getMessage());
        }
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public String getFieldLabel(int field) {
        return field == Contact.TEL ? "Tel" : "Name";
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return field == Contact.TEL && attribute == Contact.ATTR_MOBILE;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    /**
     * Empty in this stub. In JSR-75, close ends access to the list and later calls on it throw
     * PIMException, while this list keeps working.
     */
    public void close() {
    }

    private class FileContact implements Contact {
        private final String[] fields;

        FileContact(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            return field == FORMATTED_NAME ? 1 : field == TEL ? fields.length - 1 : 0;
        }

        public String getString(int field, int index) {
            if (field == FORMATTED_NAME) {
                return fields[0].trim();
            }
            String number = fields[index + 1].trim();
            return number.startsWith(MOBILE) ? number.substring(MOBILE.length()).trim() : number;
        }

        public String[] getStringArray(int field, int index) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        public int getAttributes(int field, int index) {
            return fields[index + 1].trim().startsWith(MOBILE) ? ATTR_MOBILE : 0;
        }

        public PIMList getPIMList() {
            return FileContactList.this;
        }
    }
}
