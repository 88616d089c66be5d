/* Stand-in for JSR-75 PIM: javax.microedition.pim.PIMList (only the members the MIDlet calls). */
package javax.microedition.pim;

public interface PIMList {
    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    boolean isSupportedAttribute(int field, int attribute);

    void close() throws PIMException;
}
