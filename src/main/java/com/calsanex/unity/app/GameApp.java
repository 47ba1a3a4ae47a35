package com.calsanex.unity.app;

import android.app.Application;

/**
 * The game's Application. Ins() returns the running instance.
 */
public class GameApp extends Application {
  private static GameApp ins;

  public static GameApp Ins() {
    return ins;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ins = this;
  }
}
