/*
 * Checks the first start. A three-character password and a mismatched retype each raise an alert,
 * and a matching seven-character password opens the CAT Menu.
 */
package unnamed;

import org.junit.Test;

public class FirstStartTest extends MidletTest {

  @Test
  public void definesThePasswordOnFirstStart() {
    start();
    tryDefine("abc", "abc");
    expectAlert("Invalid password.", "Password has to have more then 6 characters. Please try again.");
    tryDefine("abcdefg", "abcdefX");
    expectAlert("Invalid password.", "Retyped Password does not match. Please try again.");
    tryDefine("abcdefg", "abcdefg");
    waitFor("CAT Menu");
  }
}
