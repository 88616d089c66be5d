/* Stand-in for the phone's JSR-205 MMS: MicroEmulator's Connector loads this class for "mms://..." URLs;
 * it behaves like the SMS stand-in (multipart messages go to the same outbox). */
package org.microemu.cldc.mms;

public class Connection extends org.microemu.cldc.sms.Connection {
}
