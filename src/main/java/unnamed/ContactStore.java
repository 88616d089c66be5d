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
	
	public Contact buildContact(ContactInfo contactInfo) {
		if (contactInfo == null) {
			return null;
		}
		synchronized (this) {
			Contact contact = null;
			ContactList contactList = null;
			try {
				contactList = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.WRITE_ONLY);
				contact = contactList.createContact();
				
				if (contactList.isSupportedField(Contact.ADDR)) {
					String[] address = new String[contactList.stringArraySize(Contact.ADDR)];

					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_COUNTRY)) address[Contact.ADDR_COUNTRY] = contactInfo.notes;
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_LOCALITY)) address[Contact.ADDR_LOCALITY] = contactInfo.getLabel();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POSTALCODE)) address[Contact.ADDR_POSTALCODE] = contactInfo.getCategory();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_STREET)) address[Contact.ADDR_STREET] = contactInfo.getComment();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_POBOX)) address[Contact.ADDR_POBOX] = contactInfo.getTag();
					if (contactList.isSupportedArrayElement(Contact.ADDR, Contact.ADDR_REGION)) address[Contact.ADDR_REGION] = contactInfo.getExtra();
					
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
						contact.addStringArray(Contact.ADDR, Contact.ATTR_NONE, address);
					}
				}
				
				// Fallback to the formatted address if Contact.ADDR is not supported
				else if (contactList.isSupportedField(Contact.FORMATTED_ADDR)) {
					String address = null;
					if (contactInfo.getComment() != null) {
						address = contactInfo.getComment();
					}
					if (contactInfo.getTag() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getTag();
					}
					if (contactInfo.getCategory() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getCategory();
					}
					if (contactInfo.getLabel() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getLabel();
					}
					if (contactInfo.getNotes() != null) {
						address = (address == null ? "" : address + " ") + contactInfo.getNotes();
					}
					
					if (address != null) {
						contact.addString(Contact.FORMATTED_ADDR, Contact.ATTR_NONE, address);
					}
				}
				
				if (contactList.isSupportedField(Contact.NAME)) {
					String[] name = new String[contactList.stringArraySize(Contact.NAME)];
					
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)) name[Contact.NAME_FAMILY] = contactInfo.getStreet();
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)) name[Contact.NAME_GIVEN] = contactInfo.getName();
					if (contactList.isSupportedArrayElement(Contact.NAME, Contact.NAME_PREFIX)) name[Contact.NAME_PREFIX] = contactInfo.getCity();
					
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
					String name = null;
					if (contactInfo.getName() != null) {
						name = contactInfo.getName();
					}
					if (contactInfo.getStreet() != null) {
						name = (name == null ? "" : name + " ") + contactInfo.getStreet();
					}
					if (name != null) {
						contact.addString(Contact.FORMATTED_NAME, Contact.ATTR_NONE, name);
					}
				}
				
				if (contactList.isSupportedField(Contact.TEL)) {
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE)) {
						if (contactInfo.getFax() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_MOBILE, contactInfo.getFax());
						}
					}
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME)) {
						if (contactInfo.getMobile() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_HOME, contactInfo.getMobile());
						}
					}
					if (contactList.isSupportedAttribute(Contact.TEL, Contact.ATTR_FAX)) {
						if (contactInfo.getPhone() != null) {
							contact.addString(Contact.TEL, Contact.ATTR_FAX, contactInfo.getPhone());
						}
					}
				}
				if (contactList.isSupportedField(Contact.ORG)) {
					if (contactInfo.getCountry() != null) {
						contact.addString(Contact.ORG, Contact.ATTR_NONE, contactInfo.getCountry());
					}
				}
				if (contactList.isSupportedField(Contact.URL)) {
					if (contactInfo.getWebsite() != null) {
						contact.addString(Contact.URL, Contact.ATTR_NONE, contactInfo.getWebsite());
					}
				}
				if (contactList.isSupportedField(Contact.TITLE)) {
					if (contactInfo.getRegion() != null) {
						contact.addString(Contact.TITLE, Contact.ATTR_NONE, contactInfo.getRegion());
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
