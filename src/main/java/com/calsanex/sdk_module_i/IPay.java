package com.calsanex.sdk_module_i;

/**
 * The pay module as the game's SDK layer sees it.
 */
public interface IPay {
  void ConsumeQuery(String[] consume);

  void Restore(String product);
}
