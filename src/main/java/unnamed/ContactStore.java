/*
 * Builds a PIM Contact from a ContactInfo and either commits it to the device contact list or
 * serializes it to bytes. buildContact opens the contact list write-only and fills only the fields
 * and attributes the list reports as supported. It leaves that list open on success, so the caller
 * must close it through contact.getPIMList(). save does this in a finally block, and
 * SearchHandler.handleVcard does it after serializing. save and buildContact both lock on this
 * instance, and save nests buildContact inside its own lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactStore {

	public ContactStore() {
		
	}

	/**
	 * Returns true once commit succeeds; any exception from building or committing is printed and
	 * yields false. If commit succeeds but closing the list throws, result is already true and
	 * stays true.
	 */
	public boolean save(ContactInfo contactInfo) {
		synchronized (this) {
			boolean result = false;
			try {
				Contact contact = buildContact(contactInfo);
				if (contact != null) {
					try {
						contact.commit();
						result = true;
					}
					finally {
						// buildContact left the list open for this contact, so it is closed here
						// whether or not commit threw.
						contact.getPIMList().close();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 * Returns null for null input or when any PIM call fails; otherwise returns an uncommitted
	 * contact whose list is still open. ContactInfo fields that are null are simply not added.
	 */
	public Contact buildContact(ContactInfo contactInfo) {
		if (contactInfo == null) {
			return null;
		}
		synchronized (this) {
			Contact contact = null;
			ContactList contactList = null;
			try {
				// Opened WRITE_ONLY because the contact is only created and committed here, never
				// read back.
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
				contact = contactList.createContact();
				
				if (contactList.isSupportedField(Contact.ADDR)) {
					// The array length comes from the list, and each slot is filled only when that
					// element is supported; unsupported slots stay null.
					String[] address = new String[contactList.stringArraySize(Contact.ADDR)];

					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_COUNTRY)) address[Contact.ADDR_COUNTRY] = contactInfo.country;
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_LOCALITY)) address[Contact.ADDR_LOCALITY] = contactInfo.getCity();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE)) address[Contact.ADDR_POSTALCODE] = contactInfo.getPostalCode();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_STREET)) address[Contact.ADDR_STREET] = contactInfo.getStreet();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POBOX)) address[Contact.ADDR_POBOX] = contactInfo.getPoBox();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_REGION)) address[Contact.ADDR_REGION] = contactInfo.getRegion();
					
					// Blank elements are cleared; check if the address is empty
					boolean empty = true;
					for (int i = 0; i < address.length; i++) {
						if (address[i] != null) {
							if (address[i].trim().equals("")) {
								address[i] = null;
							}
							else {
								empty = false;
							}
						}
					}
					if (!empty) {
						// Added only if at least one element is non-blank, so an all-null or
						// all-whitespace address adds nothing.
						contact.addStringArray(Contact.ADDR, Contact.ATTR_NONE, address);
					}
				}
				
				// Fallback to the formatted address if Contact.ADDR is not supported
				else if (contactList.isSupportedField(Contact.FORMATTED_ADDR)) {
					// Joins street, PO box, postal code, city and country with single spaces,
					// skipping nulls; for example street "Main 1" and city "Oslo" give "Main 1
					// Oslo". Region is not included here.
					String address = null;
					if (contactInfo.getStreet() != null) {
						address = contactInfo.getStreet();
					}
					if (contactInfo.getPoBox() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getPoBox();
					}
					if (contactInfo.getPostalCode() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getPostalCode();
					}
					if (contactInfo.getCity() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getCity();
					}
					if (contactInfo.getCountry() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getCountry();
					}
					
					if (address != null) {
						contact.addString(Contact.FORMATTED_ADDR, Contact.ATTR_NONE, address);
					}
				}
				
				if (contactList.isSupportedField(Contact.NAME)) {
					String[] name = new String[contactList.stringArraySize(Contact.NAME)];
					
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) name[Contact.NAME_FAMILY] = contactInfo.getFamilyName();
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) name[Contact.NAME_GIVEN] = contactInfo.getGivenName();
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_PREFIX)) name[Contact.NAME_PREFIX] = contactInfo.getNamePrefix();
					
					// Unlike the address, name elements are not trimmed, so a whitespace-only name
					// still counts as present.
					boolean empty = true;
					for (int i = 0; i < name.length; i++) {
						if (name[i] != null) {
							empty = false;
						}
					}
					
					if (!empty) {
						contact.addStringArray(Contact.NAME, Contact.ATTR_NONE, name);
					}
				}
				
				// Fallback to the formatted name if Contact.NAME is not supported
				else if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
					// Given name then family name, joined by a space; "Ann" and "Lee" give "Ann
					// Lee", and either alone is used as is.
					String name = null;
					if (contactInfo.getGivenName() != null) {
						name = contactInfo.getGivenName();
					}
					if (contactInfo.getFamilyName() != null) {
						name = (name == null ? "" : name + " ") + contactInfo.getFamilyName();
					}
					if (name != null) {
						contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);
					}
				}
				
				if (contactList.isSupportedField(Contact.TEL)) {
					// Each phone number is added only when its attribute is supported and its
					// value is non-null, so a device without fax support silently drops the fax.
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
						if (contactInfo.getMobile() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_MOBILE, contactInfo.getMobile());
						}
					}
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)) {
						if (contactInfo.getHomePhone() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_HOME, contactInfo.getHomePhone());
						}
					}
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_FAX)) {
						if (contactInfo.getFax() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_FAX, contactInfo.getFax());
						}
					}
				}
				if (contactList.isSupportedField(Contact.ORG)) {
					if (contactInfo.getOrganization() != null) {
						contact.addString(Contact.ORG, Contact.ATTR_NONE, contactInfo.getOrganization());
					}
				}
				if (contactList.isSupportedField(Contact.URL)) {
					if (contactInfo.getWebsite() != null) {
						contact.addString(Contact.URL, Contact.ATTR_NONE, contactInfo.getWebsite());
					}
				}
				if (contactList.isSupportedField(Contact.TITLE)) {
					if (contactInfo.getJobTitle() != null) {
						contact.addString(Contact.TITLE, Contact.ATTR_NONE, contactInfo.getJobTitle());
					}
				}
				if (contactList.isSupportedField(Contact.EMAIL)) {
					if (contactInfo.getEmail() != null) {
						contact.addString(Contact.EMAIL, Contact.ATTR_NONE, contactInfo.getEmail());
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// On failure the partly built contact is discarded and the list closed here, since
				// no caller will get a contact through which to close it.
				contact = null;
				if (contactList != null) {
					try {
						contactList.close();
					}
					catch (PIMException pe) {
						pe.printStackTrace();
					}
				}
			}
			return contact;
		}
	}
	
	/**
	 * Writes the contact in the first serial format the PIM reports for contact lists, encoded as
	 * UTF-8, and requires that at least one format exists. A PIMException or IOException is
	 * printed, and whatever bytes were written so far are still returned. The method returns null
	 * only for a null contact and does not close the contact's list.
	 */
	public byte[] serialize(Contact contact) {
		if (contact == null) {
			return null;
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		String[] formats = PIM.getInstance().supportedSerialFormats(PIM.CONTACT_LIST);
		try {
			PIM.getInstance().toSerialFormat(contact, dataOutputStream, "UTF-8", formats[0]);
		}
		catch (PIMException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toByteArray();
	}
}
