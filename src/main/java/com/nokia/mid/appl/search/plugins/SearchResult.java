/*
 * Represents one search result: a table of named fields plus a rank, a display position and an
 * enabled flag. toBytes and fromBytes use the same order: field count, key/value pairs, counter,
 * rank, position and enabled. The counter is static, shared by all results, so restoring any
 * result replaces it for every instance.
 */
package com.nokia.mid.appl.search.plugins;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.ByteReader;
import unnamed.ByteWriter;

public class SearchResult {
	public final Hashtable fields;
	private int position;
	private static int counter;
	private int rank;
	private boolean enabled;
	/**
	 * Marks rank as unassigned; SearchExecutor.appendResults gives it to results from the
	 * alternative parser.
	 */
	public static int UNSET = -678;

	// Constructor
	public SearchResult () {
		fields = new Hashtable ();
		enabled = true;
		// Rank stays -1 until SearchExecutor assigns one during parsing.
		rank = -1;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public int getPosition () {
		return position;
	}

	public void setPosition (int p) {
		position = p;
	}
	
	public static int getCounter () {
		return counter;
	}

	public static void setCounter (int count) {
		counter = count;
	}
	
	public boolean isEnabled () {
		return enabled;
	}

	public void setEnabled(boolean v) {
		enabled = v;
	}

	// Serializes to a byte array
	public byte[] toBytes () {
		ByteWriter w = new ByteWriter ();
		
		try {
			DataOutputStream dout = w.open ();
			
			// Write the field table to stream
			dout.writeInt (fields.size ());
			Enumeration e = fields.keys ();
			while (e.hasMoreElements ()) {
				Object key = e.nextElement ();
				Object value = fields.get (key);
				// Keys and values are written through toString, so after fromBytes they come back
				// as Strings.
				dout.writeUTF (key.toString ());
				dout.writeUTF (value.toString ());
			}
			
			// Write counter, rank, position and enabled state
			dout.writeInt (getCounter ());
			dout.writeInt (getRank());
			dout.writeInt (getPosition ());
			dout.writeBoolean (isEnabled ());
			
			byte[] bytes = w.toByteArray ();
			w.close ();
			return bytes;
			
		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			w.close ();
		}
		// Reached only when serialization throws, returning an empty array instead of a partial
		// one.
		return new byte[0];
	}

	// Builds from a byte array
	public void fromBytes (byte[] buf) {
		ByteReader r = new ByteReader ();
		
		try {
			DataInputStream din = r.open (buf);
			int count = din.readInt ();
			
			// Read the keys and values
			for (int i = 0; i < count; ++i) {

				String key = din.readUTF ();

				String value = din.readUTF ();
				
				// Entries are added to the existing table without clearing it, so matching keys
				// are overwritten and other keys are kept.
				fields.put (key, value);
			}

			// Read the counter, rank, position and enabled state
			setCounter (din.readInt ());
			setRank(din.readInt());
			setPosition (din.readInt ());
			setEnabled (din.readBoolean ());

		} catch (Exception e) {
			e.printStackTrace ();
		} finally {
			r.close ();
		}
	}

}
