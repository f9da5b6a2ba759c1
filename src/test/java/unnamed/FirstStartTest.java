package unnamed;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FirstStartTest extends MidletTest {

  private static void tryDefine(String password, String retyped) {
    Displayable form = waitFor("CAT Login");
    midlet.get_textPW().setString(password);
    midlet.get_textRetypePW().setString(retyped);
    command(midlet.get_okCommand2(), form);
  }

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
