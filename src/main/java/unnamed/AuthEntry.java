/*
 * Mutable holder for the one string that AuthStore saves and loads.
 */
package unnamed;

public final class AuthEntry
{
  public String value;

  public AuthEntry(String value)
  {
    this.value = value;
  }
}
