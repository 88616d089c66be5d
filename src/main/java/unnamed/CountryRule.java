package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A country rule: a country id, a visibility and per-operator visibility
 * settings.
 */
public class CountryRule {

  /**
   * Null until the first non-empty setOperator call; while null, every operator follows the rule's
   * visibility.
   */
  private Hashtable operators;
  private final String id;
  private boolean visible;
  private int type;

  /**
   * Constructs a rule for the given country id and visibility.
   */
  public CountryRule(String theId, boolean show) {
    id = theId;
    operators = null;
    visible = show;
    // No shown code changes this, so getType always returns 1.
    type = 1;
  }

  /**
   * Returns the type of this rule.
   *
   * @return 1
   */
  public int getType() {
    return type;
  }

  /**
   * Returns the country id of this rule.
   */
  public String getId() {
    return id;
  }

  /**
   * Associates an operator with the visibility property of this
   * rule.
   * @param operatorName the operator name
   */
  public void setOperator(String operatorName){
    // Null or empty names are ignored, so the rule keeps applying to all operators.
    if (operatorName == null || operatorName.length() == 0) return;

    // Stored as the string "true" or "false", which isOperatorEnabled compares against.
    String showVal = "" + visible;

    if (operators == null) {
      operators = new Hashtable();
    }
    operators.put(operatorName, showVal);
  }

  /**
   * Determines if the named operator shall be shown.
   * @param operatorName the operator name
   * @return true if operator shall be shwon, otherwise false.
   */
  public boolean isOperatorEnabled(String operatorName) {
    // An operator list inverts the rule for unlisted operators. For example, with visible false
    // and setOperator("A"), A is hidden and every other operator is shown.
    if (operators == null) {
      return visible;
    }
    boolean res;
    String v = (String)operators.get(operatorName);
    if (v != null) {
      res = v.equals("true"); //$NON-NLS-1$
    }
    else {
      res = !visible;
    }
    return res;
  }


  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Id: " + id);
    sb.append("\nShow: " + visible);
    sb.append("\nType: " + this.type);
    sb.append("\nOperators:");

    if (operators == null) {
      sb.append("\n\t-");
    }
    else {
      Enumeration enu = operators.keys();
      while (enu.hasMoreElements()) {
        String key = enu.nextElement().toString();
        sb.append("\n\tOperator: " + key + "=" + operators.get(key));
      }
    }

    return sb.toString();
  }
}
