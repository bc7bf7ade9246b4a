package unnamed;

/**
 * The name BluetoothChat gives the settings: Config.store.get(key, default) reads
 * AppEnvironment.settingsStore as the type of the default (Boolean, Integer or String).
 */
public final class Config
{
  public static Config store = new Config();

  public final Object get(String key, Object defaultValue)
  {
    if (defaultValue instanceof Boolean) {
      return AppEnvironment.settingsStore.getBoolean(key, (Boolean) defaultValue);
    }
    if (defaultValue instanceof Integer) {
      return AppEnvironment.settingsStore.getInteger(key, (Integer) defaultValue);
    }
    return AppEnvironment.settingsStore.getString(key, (String) defaultValue);
  }
}
