package unnamed;

public class ParseException extends Exception {
   protected Throwable cause;
   protected int line = -1;
   protected int column = -1;

   public ParseException(String s) {
      super(s);
   }

   public ParseException(String msg, ParsePosition position, Throwable th) {
      super(((msg == null) ? "" : (msg + " ")) + ((position == null)
                  ? ""
                  : ("(position:" + position.getDescription()
                     + ") ")) + ((th == null)
                  ? ""
                  : ("caused by: " + th)));
      if (position != null) {
         line = position.getLine();
         column = position.getColumn();
      }
      cause = th;
   }

   public void printStackTrace() {
      if (cause == null) {
         super.printStackTrace();
      }
      else {
         synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            cause.printStackTrace();
         }
      }
   }
}
