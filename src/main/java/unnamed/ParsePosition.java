package unnamed;

/**
 * Where a parser stands, for the message of a ParseException.
 */
public interface ParsePosition {
   String getDescription();

   int getLine();

   int getColumn();
}
