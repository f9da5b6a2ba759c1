package unnamed;

public final class ServiceInfo {
  public String name;
  public String id;
  public String url;
  public String secret;
  public int mode;
  public int level;
  public int kind;

  public ServiceInfo(String name,
                     String id,
                     String url,
                     int mode,
                     int level,
                     String secret,
                     int kind) {
    this.name = name;
    this.id = id;
    this.url = url;
    this.mode = mode;
    this.level = level;
    this.secret = secret;
    this.kind = kind;
  }
}
