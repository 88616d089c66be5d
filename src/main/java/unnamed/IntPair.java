/*
 * Immutable holder pairing a title identifier with a message identifier.
 */
package unnamed;

class IntPair {
    final int titleId;
    final int messageId;
    public IntPair(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }
}
