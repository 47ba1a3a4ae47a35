package com.calsanex.sdk_module_i;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How results reach the game: each one is a message to GameObject in Unity, the method named as
 * the result and the message in JSON.
 */
public interface ICallback {
  String GameObject = "SdkCallback";

  static void OnPaySkuInfoRst(JSONArray skuInfo) {
    UnityPlayer.UnitySendMessage(GameObject, "OnPaySkuInfoRst", skuInfo.toString());
  }

  // OrderInfo and Signature are what the game hands back to ConsumeConsume.
  static void OnPayConsumeBuyRst(String productId, String orderInfo, String signature) {
    UnityPlayer.UnitySendMessage(GameObject, "OnPayConsumeBuyRst", new JSONObject(Map.of(
        "ProductId", productId, "OrderInfo", orderInfo, "Signature", signature)).toString());
  }

  static void OnPaSubsBuyRst(String productId, String orderInfo, String signature, int fromBuy) {
    UnityPlayer.UnitySendMessage(GameObject, "OnPaSubsBuyRst", new JSONObject(Map.of(
        "ProductId", productId, "OrderInfo", orderInfo, "Signature", signature, "FromBuy", fromBuy)).toString());
  }
}
