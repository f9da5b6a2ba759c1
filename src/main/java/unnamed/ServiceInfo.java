/*
 * Plain holder for one service's settings; CodeGenerator reads secret and kind, treating kinds 0
 * and 2 as time-based.
 */
package unnamed;

public final class ServiceInfo {
  public String name;
  public String id;
  public String secret;
  public String url;
  public int mode;
  public int level;
  public int kind;

  /**
   * Argument order differs from field order: url comes after mode and level.
   */
  public ServiceInfo(String name,
                     String id,
                     String secret,
                     int mode,
                     int level,
                     String url,
                     int kind) {
    this.name = name;
    this.id = id;
    this.secret = secret;
    this.mode = mode;
    this.level = level;
    this.url = url;
    this.kind = kind;
  }
}
