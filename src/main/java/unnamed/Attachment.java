package unnamed;

/**
 * The (unused) attachment slot of a ContentItem.
 */
class Attachment {
}
