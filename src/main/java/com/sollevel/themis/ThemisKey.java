package com.sollevel.themis;

/**
 * Stores a Themis key retrieved via THEMIS.
 */

public class ThemisKey
{
  /**
   * Immutable; both the key and the uuid are fixed at construction.
   */
  private final String key;
  private final String uuid;

  public ThemisKey(String key, String uuid)
    {
        this.key=key;
        this.uuid=uuid;
    }

  public String get_key()
  {
      return key;
  }

  public String get_uuid()
  {
      return uuid;
  }
}
