/*
 * Builds a code string from a ServiceInfo: kinds 0 and 2 hash a minute counter together with the
 * secret, any other kind passes the secret through unchanged.
 */
package unnamed;

public final class CodeGenerator
{
  private String secret;
  public String code;

  public CodeGenerator(ServiceInfo si)
  {

    Sha1 sha1 = new Sha1();

    this.secret = si.secret;

    // kinds 0 and 2 derive a time-based code, any other kind uses the secret as is
    if (si.kind == 0 ||
        si.kind == 2) {

      int RFC3189Epoch = 946684800;
      long IntervalSize = 60;
      int ChallengeLength = 4;
      int AdditionalDelay = 180;

      long minutes;
      // Whole minutes since the epoch constant, then moved forward by 180 intervals.
      minutes = (System.currentTimeMillis() / 1000 - RFC3189Epoch)
          / IntervalSize;
      minutes = AdditionalDelay + minutes;

      sha1.reset();
      for (int i = 0; i < ChallengeLength; i++) {
        // Feeds the counter low byte first; a counter of 258 gives bytes 2, 1, 0, 0.
        sha1.updateByte((byte) (minutes % 256));
        minutes = minutes / 256;
      }
      sha1.updateString(secret);
      sha1.finish();
      // Keeps the hex digest from index 34 on, which is the last 6 characters of a 40-character
      // SHA-1 hex string.
      code = sha1.toHex().substring(17 * 2).toUpperCase();
      if (si.kind == 2) {
        int a = code.hashCode();
        // Kind 2 shows the decimal String.hashCode of that hex code instead, which can be
        // negative.
        code = "" + a;
      }
    } else {
      code = secret;
    }
  }
}
